/*
 * Writes Android log lines in the form "[sdkName] message" under one fixed tag through static
 * error, debug, info and warn methods. The instance methods have empty bodies, and warn and error
 * call two of them, so nothing logs through an instance.
 */
package com.cyretro.unity;

import android.util.Log;

/**
 * Logクラス
 */

public class SdkLogger {

    /**
     * Every static method logs under this tag, so filtering on it collects all of this class's
     * output.
     */
    private static final String TAG = "AxxxinSdk";

    public static void logError(String sdkName, String message, Throwable exception) {
        // Log.e appends the throwable's stack trace after the message; with a null throwable only
        // the message line appears.
        Log.e(TAG, "[" + sdkName + "] " + message, exception);
    }

    /**
     * The first argument becomes the bracketed name and no throwable is passed, so the output is
     * "[sdkName] message".
     */
    public static void logError(String sdkName, String message) {
        logError(sdkName, message, null);
    }

    public static void logDebug(String sdkName, String message) {
        Log.d(TAG, "[" + sdkName + "] " + message);
    }

    public static void logInfo(String sdkName, String message) {
        Log.i(TAG, "[" + sdkName + "] " + message);
    }

    public static void logWarn(String sdkName, String message) {
        Log.w(TAG, "[" + sdkName + "] " + message);
    }

    private void logPrivate(String level, String message) {

    }

    public void verbose(String sdkName, String message)
    {
    }

    public void verbose(String sdkName, String message, Throwable throwable)
    {
    }

    public void debug(String sdkName, String message) {
    }

    public void debug(String sdkName, String message, Throwable throwable) {
    }

    public void info(String sdkName, String message) {
    }

    public void warn(String sdkName, String message) {
        // The three-argument verbose has an empty body, so this logs nothing.
        verbose(sdkName, message, null);
    }

    public void error(String sdkName, String message) {
        // The three-argument debug has an empty body, so this logs nothing.
        debug(sdkName, message, null);
    }
}
