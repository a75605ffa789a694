/*
 * Robolectric tests that start the launcher EMActivity, and a second activity of the same name in
 * another package, then call their bridge methods and check the answers against device state set
 * up through Robolectric shadows. Each test starts an activity with start(launchIntent()), sets
 * settings, battery, network, package features or permissions on the shadows, and asserts the
 * bridge's return values. Analytics checks read ShadowLog by tag, so they depend on the exact
 * messages the stub Adjust and SmartBeat classes write.
 */
package jp.co.prilevia.mistgears;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.List;

import jb.Aska.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends AppTest {
    /**
     * Gives the message of the newest log entry for a tag, or null if the tag has none, so a check
     * compares only the last call's output; after start the newest "Adjust" entry is "onResume".
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launcherStartsAndAnswersThroughItsBridges() {
        EMActivity activity = start(launchIntent());
        idle();
        assertEquals("1.0.7", activity.GetApplicationVersion());
        assertEquals(1, activity.GetStoreType());
    }

    @Test
    public void startInitialisesTheServicesAndDestroyDisposesTheBridges() {
        ActivityController<EMActivity> controller = Robolectric.buildActivity(EMActivity.class, launchIntent());
        EMActivity activity = start(controller);
        assertEquals(EMActivity.getDefaultUIVisibility(), activity.getWindow().getDecorView().getSystemUiVisibility());
        // The newest Adjust line is the one Adjust.onResume writes, so start has taken the
        // activity through resume and its resume reached Adjust.
        assertEquals("onResume", lastLog("Adjust"));
        assertTrue(ShadowLog.getLogsForTag("SmartBeat").get(0).msg.startsWith("initAndStartSession"));
        assertTrue(activity.SetSharedPreferences("p", "k", new byte[] { 1 }));
        // After destroy, the test expects the failure values -1 from HttpRequest and null from
        // GetSharedPreferences, even though the store at the line above succeeded.
        controller.pause().stop().destroy();
        assertEquals(-1, activity.HttpRequest("http://game.test/", 0, null, false));
        assertNull(activity.GetSharedPreferences("p", "k"));
    }

    @Test
    public void deviceFacts() {
        EMActivity activity = start(launchIntent());
        // ANDROID_ID is written after the activity has started, so GetAndroidID is expected to
        // read it when called and not at start.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", activity.GetAndroidID());
        assertTrue(activity.IsDebugMode());
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // Each battery property goes into the shadow BatteryManager and is expected back
        // unchanged, including the negative currents (-300 and -250).
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2500);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -300);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, 9000L);
        assertEquals(2500, activity.GetBatteryChargeCounter());
        assertEquals(-300, activity.GetBatteryCurrentAverage());
        assertEquals(-250, activity.GetBatteryCurrentNow());
        assertEquals(9000L, activity.GetBatteryEnergyCounter());
        // No battery level is set up in this test, and both GetBattery and GetBattery_State are
        // expected to give 0.
        assertEquals(0f, activity.GetBattery(), 0f);
        assertEquals(0, activity.GetBattery_State());
        activity.KillProcess();
        // ShadowProcess records the kill of this pid rather than ending the test JVM, so the test
        // can check it afterwards.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void audioLatencyFollowsTheAudioFeatures() {
        EMActivity activity = start(launchIntent());
        // With no audio features the latency is 100. Low-latency alone gives 45. Adding pro audio
        // while low-latency stays set gives 20, so pro audio wins when both are present.
        assertEquals(100f, activity.GetAudioLatency(), 0f);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        assertEquals(45f, activity.GetAudioLatency(), 0f);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_PRO, true);
        assertEquals(20f, activity.GetAudioLatency(), 0f);
    }

    @Test
    public void appAndDeviceInfo() {
        EMActivity activity = start(launchIntent());
        assertEquals("jp.co.prilevia.mistgears", activity.GetApplicationID());
        assertEquals(android.os.Build.MODEL, activity.GetDeviceName());
        assertTrue(activity.GetExternalFilesDir().endsWith("/Download"));
        // Robolectric's default active network, a connected mobile one, is expected to give 2.
        // Wi-Fi gives 1, and no active network gives 0.
        assertEquals(2, activity.GetNetworkStatus());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, activity.GetNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.GetNetworkStatus());
        // A fixed address is expected here, not one read from a network interface.
        assertEquals("02:00:00:00:00:00", activity.GetMacAddress());
        assertTrue(activity.GetDeviceFreeSize() > 0);
        assertTrue(activity.GetSDCardFreeSize() > 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void displaySizesAndBars() {
        EMActivity activity = start(launchIntent());
        // The qualifiers give 360x640 dp at xhdpi, a density of 2, so the real size is 360*2 = 720
        // by 640*2 = 1280 pixels.
        assertEquals(720, activity.GetRealWidth());
        assertEquals(1280, activity.GetRealHeight());
        assertEquals(activity.GetDisplayHeight(), activity.GetDisplayHeight2());
        // The usable height may be smaller than the real 1280 but must be positive.
        assertTrue(activity.GetDisplayHeight() > 0 && activity.GetDisplayHeight() <= 1280);
        // Under this configuration no status bar or navigation bar is reported, so the three bar
        // queries are all expected to answer 0.
        assertEquals(0, activity.GetStatusBarHeight());
        assertEquals(0, activity.IsPossibleShowNavitationBar());
        assertEquals(0, activity.GetNavigationBarHeight());
        assertEquals(1, activity.IsMaterialDesign());
        assertEquals(0, activity.IsTablet());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUnderSw600dp() {
        // The sw600dp qualifier makes IsTablet answer 1, where the default configuration in the
        // test above gives 0.
        assertEquals(1, start(launchIntent()).IsTablet());
    }

    @Test
    public void lockSleepKeepsTheScreenOn() {
        EMActivity activity = start(launchIntent());
        activity.LockSleep(1);
        // The looper is idled before the flags are read, so the flag change is expected only after
        // queued main-thread work has run.
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.LockSleep(0);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void storagePermissionIsAskedForWhenWriteIsNotGranted() {
        EMActivity activity = start(launchIntent());
        // Write access is not granted, so the call answers 1 and asks for read and write storage
        // permission together, in that order.
        assertEquals(1, activity.RequestWriteExternalStoragePermission());
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.RequestWriteExternalStoragePermission();
        // Once write access is granted, the last recorded request is still the same object, so the
        // second call made no new request; its return value is not checked.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void analyticsCallsReachTheServices() {
        EMActivity activity = start(launchIntent());
        // "120:abc" is split at the colon into revenue 120 and token "abc", with currency JPY. The
        // stub logs the revenue as a double, "120.0".
        activity.AdjustRevenueTrack("120:abc");
        assertEquals("trackEvent token=abc revenue=120.0 currency=JPY", lastLog("Adjust"));
        int tracked = ShadowLog.getLogsForTag("Adjust").size();
        // A string with no colon tracks nothing, so the count of Adjust log lines stays the same.
        activity.AdjustRevenueTrack("nocolon");
        assertEquals(tracked, ShadowLog.getLogsForTag("Adjust").size());
        activity.AdjustEventTrack("login");
        // A plain event has no currency, so the stub logs only its token.
        assertEquals("trackEvent token=login", lastLog("Adjust"));
        // SmartBeatSetUserID has no assertion; only the breadcrumb line after it is checked.
        activity.SmartBeatSetUserID("player7");
        activity.SmarBeatLeaveBreadcrumbs("title");
        assertEquals("leaveBreadcrumbs title", lastLog("SmartBeat"));
    }

    @Test
    public void secondActivityStartsAndAnswers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), jp.co.solleren.em.EMActivity.class);
        // resolveActivity giving non-null shows the second activity is declared in the test
        // manifest, so it can be built from an explicit intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        jp.co.solleren.em.EMActivity activity = start(Robolectric.buildActivity(jp.co.solleren.em.EMActivity.class, intent));
        // Starting the activity sets its static mInstance to that activity.
        assertEquals(activity, jp.co.solleren.em.EMActivity.mInstance);
        assertEquals(2, activity.GetNetworkStatus());
        assertEquals(1, activity.RequestWriteExternalStoragePermission());
        // This activity's storage permission request uses request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, activity.IsMaterialDesign());
        assertTrue(activity.GetRealHeight() > 0);
    }
}
