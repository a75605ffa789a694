/*
 * The start: a Robolectric run of the app as a device would launch it. The Play Store stand-in is
 * installed, the activity named by the package's launch intent starts, asks for frames as the
 * engine does, and gets one second of them; then it pauses, stops and is destroyed.
 * Run it with: mvn test -Dtest=Launch
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import host.PlayStore;
import host.ShadowAskaActivity;
import java.time.Duration;
import jb.Aska.AskaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        // Frames come with the clock, as a display's refresh does.
        ShadowChoreographer.setPaused(true);
        // Installed before setup, which runs create, start and resume, so those steps already find
        // it.
        PlayStore.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the package's launch intent, so the run starts whatever activity
        // the manifest marks as launcher. The cast below fails if that activity is not an
        // AskaActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        AskaActivity activity = (AskaActivity) controller.get();

        activity.postFrameCallback();
        Duration frame = ShadowChoreographer.getFrameDelay();
        // One frame delay per step until a full second has passed. With 16 ms, 63 steps run (62 ×
        // 16 = 992 is still under 1000). A zero delay would never end the loop.
        for (Duration run = Duration.ZERO; run.compareTo(Duration.ofSeconds(1)) < 0; run = run.plus(frame)) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
        ShadowAskaActivity engine = Shadow.extract(activity);
        System.out.println("Launch: " + type.getName() + " got " + engine.getFrames() + " frames in one second");

        // Runs the remaining lifecycle, so the teardown paths run as well.
        controller.pause().stop().destroy();
    }
}
