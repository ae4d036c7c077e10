/*
 * Static wrappers that pass tag and message straight to android.util.Log at debug, warn or error
 * level.
 */
package logging;

import android.util.Log;

/**
 * The app's logger, on android.util.Log.
 */
public final class AppLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Also logs the throwable's stack trace.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
