/*
 * Tests the calls between the activity and the engine, seen through ShadowEMActivity, which counts
 * frames, records the A2DP playing state and collects the deep links delivered. Frames are driven
 * by pausing the choreographer and advancing the main looper one frame delay at a time. Deep links
 * arrive off the test thread, so that test sleeps and polls.
 */
package jp.co.prilevia.mistgears;

import static org.junit.Assert.assertEquals;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.ShadowEMActivity;

import jb.Aska.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

/** What passes between the activity and the native engine. */
public class EngineTest extends AppTest {
    @Test
    public void framesKeepComingWhileTheEngineAsksForThem() {
        // Paused, so frames only come as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        EMActivity activity = start(launchIntent());
        ShadowEMActivity engine = Shadow.extract(activity);
        activity.postFrameCallback();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        // One frame per advance, so the callback is posted again each frame while the engine asks.
        assertEquals(3, engine.getFrames());
    }

    @Test
    public void a2dpPlayingStateReachesTheEngine() {
        EMActivity activity = start(launchIntent());
        ShadowEMActivity engine = Shadow.extract(activity);
        Intent playing = new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        // The same intent is reused; putExtra replaces the state before the second broadcast.
        activity.sendBroadcast(playing.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
        idle();
        assertEquals(true, engine.isA2dpPlaying());
        activity.sendBroadcast(playing.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING));
        idle();
        assertEquals(false, engine.isA2dpPlaying());
    }

    @Test
    public void deepLinksReachTheEngineOnceAndOnlyOnceItIsReady() throws InterruptedException {
        Uri uri = Uri.parse("jp.co.prilevia.mistgears://open?link=https://game.test/event");
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        ActivityController<EMActivity> controller = Robolectric.buildActivity(EMActivity.class, view);
        EMActivity activity = start(controller);
        idle();
        ShadowEMActivity engine = Shadow.extract(activity);
        // Gives a link that arrived too early time to show up before the check.
        Thread.sleep(300);
        assertTrue(engine.getDeepLinks().isEmpty());
        activity.EnableDynamicLinksCallback();
        // Polls up to 50 × 100 ms until both the link parameter and the full URI have arrived.
        for (int i = 0; i < 50 && engine.getDeepLinks().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(engine.getDeepLinks().contains("https://game.test/event"));
        assertTrue(engine.getDeepLinks().contains(uri.toString()));
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        Thread.sleep(300);
        // Pause, resume and focus must not deliver the URI again, so it is counted once.
        assertEquals(1, frequency(engine.getDeepLinks(), uri.toString()));
    }
}
