package com.cyretro.unity;

import android.util.Log;

/**
 * Logクラス
 */

public class SdkLogger {

    /**
     * All levels share this one tag. The sdk name goes in brackets before the text, e.g. "[Max]
     * loaded".
     */
    private static final String TAG = "AxxxinSdk";

    public static void logError(String sdkName, String tag, Throwable exception) {
        Log.e(TAG, "[" + sdkName + "] " + tag, exception);
    }

    /**
     * The first argument becomes the bracketed name and no throwable is passed, so the output is
     * "[tag] message".
     */
    public static void logError(String tag, String message) {
        logError(tag, message, null);
    }

    public static void logDebug(String sdkName, String tag) {
        Log.d(TAG, "[" + sdkName + "] " + tag);
    }

    public static void logInfo(String sdkName, String tag) {
        Log.i(TAG, "[" + sdkName + "] " + tag);
    }

    public static void logWarn(String sdkName, String tag) {
        Log.w(TAG, "[" + sdkName + "] " + tag);
    }

    private void logPrivate(String level, String message) {

    }

    public void verbose(String sdkName, String s)
    {
    }

    public void verbose(String sdkName, String s, Throwable throwable)
    {
    }

    public void debug(String sdkName, String s) {
    }

    public void debug(String sdkName, String s, Throwable throwable) {
    }

    public void info(String sdkName, String s) {
    }

    /**
     * The instance methods never log. warn and error only forward to the verbose and debug
     * overloads, which are empty.
     */
    public void warn(String sdkName, String s) {
        verbose(sdkName, s, null);
    }

    public void error(String sdkName, String s) {
        debug(sdkName, s, null);
    }
}
