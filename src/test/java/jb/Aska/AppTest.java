/*
 * Base for the app's Robolectric tests: it builds the launch intent from the package manager,
 * starts activities through controllers it remembers, and closes each remembered controller after
 * the test. idle() runs the work queued on the main looper, which the tests need before reading
 * answers posted there.
 */
package jb.Aska;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.prilevia.mistgears.EMActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity as the device does, and destroys what a test started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every controller passed to start, in order; destroy closes each.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    public static Intent launchIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    }

    public EMActivity start(Intent intent) {
        return start(Robolectric.buildActivity(EMActivity.class, intent));
    }

    public <T extends android.app.Activity> T start(ActivityController<T> controller) {
        // Added before setup, so a controller whose setup throws is still closed after the test.
        started.add(controller);
        return controller.setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroy() {
        for (ActivityController<?> controller : started) {
            controller.close();
        }
    }
}
