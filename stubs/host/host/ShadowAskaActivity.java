/*
 * Host stand-in for the native game engine's side of AskaActivity: it implements the native
 * methods the activity calls. VSyncCallback counts the frames and answers true, so the engine keeps
 * asking for them; the Bluetooth A2DP calls record whether audio is playing.
 */
package host;

import jb.Aska.AskaActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AskaActivity.class)
public class ShadowAskaActivity extends ShadowNativeActivity {
    private int frames;
    private Boolean a2dpPlaying;

    @Implementation
    protected boolean VSyncCallback() {
        frames++;
        return true;
    }

    @Implementation
    public void BluetoothA2dpPlaying() {
        a2dpPlaying = true;
    }

    @Implementation
    public void BluetoothA2dpNotPlaying() {
        a2dpPlaying = false;
    }

    public int getFrames() {
        return frames;
    }

    /** Null until the engine hears of a playing state. */
    public Boolean isA2dpPlaying() {
        return a2dpPlaying;
    }
}
