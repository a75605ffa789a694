/*
 * Stand-in for the SmartBeat crash-reporting SDK: a reporting service, not rebuilt here. Each call
 * the app makes is written, with its argument, to android.util.Log under the tag "SmartBeat".
 */
package com.smrtbeat;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Each call only writes a log line: the API key is ignored, the enabled flag changes nothing, and
 * nothing is kept or sent, unlike the SDK, which reports crashes.
 */
public final class SmartBeat {
    private static final String TAG = "SmartBeat";

    private SmartBeat() {
    }

    public static void initAndStartSession(Application application, String apiKey, boolean enabled) {
        Log.i(TAG, "initAndStartSession " + application.getPackageName() + " enabled=" + enabled);
    }

    public static void enable() {
        Log.i(TAG, "enable");
    }

    public static void enableLogCat() {
        Log.i(TAG, "enableLogCat");
    }

    public static void enableAutoScreenCapture() {
        Log.i(TAG, "enableAutoScreenCapture");
    }

    public static void notifyOnResume(Activity activity) {
        Log.i(TAG, "notifyOnResume " + activity.getClass().getName());
    }

    public static void notifyOnPause(Activity activity) {
        Log.i(TAG, "notifyOnPause " + activity.getClass().getName());
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public static void beginOnDrawFrame() {
        Log.i(TAG, "beginOnDrawFrame");
    }

    public static void endOnDrawFrame() {
        Log.i(TAG, "endOnDrawFrame");
    }

    public static void leaveBreadcrumbs(String breadcrumb) {
        Log.i(TAG, "leaveBreadcrumbs " + breadcrumb);
    }
}
