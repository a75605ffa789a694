package jp.co.prilevia.mistgears;

import static org.junit.Assert.assertEquals;

import jb.Aska.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherStartsAndAnswersThroughItsBridges() {
        EMActivity activity = start(launchIntent());
        idle();
        assertEquals("1.0.7", activity.GetApplicationVersion());
        assertEquals(1, activity.GetStoreType());
    }
}
