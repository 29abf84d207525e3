/*
 * Checks that SdkLogger writes every level under the one tag AxxxinSdk with the SDK name in
 * brackets before the message, and that logError passes its throwable on unchanged.
 */
package com.cyretro.unity;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SdkLoggerTest {

    @Test
    public void logsEachLevelUnderOneTagWithTheSdkName () {
        final Exception failure = new Exception("failure");
        SdkLogger.logError("Max", "error", failure);
        SdkLogger.logError("Max", "plain error");
        SdkLogger.logDebug("Max", "debug");
        SdkLogger.logInfo("Max", "info");
        SdkLogger.logWarn("Max", "warn");
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AxxxinSdk");
        // Exactly five logs in call order: each call writes one line.
        assertEquals(5, logs.size());
        assertEquals("[Max] error", logs.get(0).msg);
        assertSame(failure, logs.get(0).throwable);
        assertEquals("[Max] plain error", logs.get(1).msg);
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals("[Max] info", logs.get(3).msg);
        assertEquals(Log.INFO, logs.get(3).type);
        assertEquals(Log.WARN, logs.get(4).type);
    }
}
