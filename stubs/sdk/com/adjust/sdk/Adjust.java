/*
 * Stand-in for the Adjust attribution SDK: an ad-attribution service, not rebuilt here. It writes
 * what the app gives it to android.util.Log under the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate environment=" + config.environment + " logLevel=" + config.logLevel
                + " eventBuffering=" + config.eventBufferingEnabled);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent token=" + event.eventToken
                + (event.currency == null ? "" : " revenue=" + event.revenue + " currency=" + event.currency));
    }
}
