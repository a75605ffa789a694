package jp.co.prilevia.mistgears;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under the caller's tag.
 */
public final class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * The throwable's stack trace is logged with the message at error level.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
