/*
 * Checks the activity's byte-array preferences: values round-trip under a file name and key,
 * including bytes 0 and 0xff; a missing key gives an empty array rather than null; removing
 * affects only its key; clearing empties the whole file.
 */
package jb.Aska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.prilevia.mistgears.EMActivity;

import org.junit.Test;

public class SharedPreferencesTest extends AppTest {
    @Test
    public void bytesRoundTripAndAreRemovedAndCleared() {
        EMActivity activity = start(launchIntent());
        byte[] save = { 0, 1, (byte) 0xff, 42 };
        assertTrue(activity.SetSharedPreferences("save", "slot1", save));
        // A second key shows that remove touches one key while clear empties the file.
        activity.SetSharedPreferences("save", "slot2", save);
        assertArrayEquals(save, activity.GetSharedPreferences("save", "slot1"));
        assertEquals(0, activity.GetSharedPreferences("save", "absent").length);

        assertTrue(activity.RemoveSharedPreferences("save", "slot1"));
        assertEquals(0, activity.GetSharedPreferences("save", "slot1").length);
        assertArrayEquals(save, activity.GetSharedPreferences("save", "slot2"));
        assertTrue(activity.ClearSharedPreferences("save"));
        assertEquals(0, activity.GetSharedPreferences("save", "slot2").length);
    }
}
