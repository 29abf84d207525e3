/*
 * Checks that a CameraCallback built with a handler id and a context id passes preview frames,
 * pictures and errors to the native side. Each call appears as a log line under the native
 * library's tag, giving the byte count or error code together with both ids.
 */
package ai.evvador.natdevice;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraCallbackTest {

    @Test
    public void forwardsFramesPhotosAndErrorsToTheNativeHandler () {
        // The native library is loaded before it creates a callback.
        System.loadLibrary("NatDevice");
        final CameraCallback callback = new CameraCallback(11, 22);
        final Camera camera = Camera.open();
        camera.setPreviewCallback(callback);
        // Drives the preview callback through the Robolectric shadow, since no real preview is
        // running.
        shadowOf(camera).invokePreviewCallback(new byte[12]);
        callback.onPictureTaken(new byte[5], camera);
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        // There is one entry per call, in call order. The picture is reported the same way as a
        // preview frame, and the error line carries the value of CAMERA_ERROR_SERVER_DIED, which
        // is 100.
        assertEquals(3, ShadowLog.getLogsForTag("NatDevice").size());
        assertEquals("pixel buffer of 12 bytes for handler 11 context 22", ShadowLog.getLogsForTag("NatDevice").get(0).msg);
        assertEquals("pixel buffer of 5 bytes for handler 11 context 22", ShadowLog.getLogsForTag("NatDevice").get(1).msg);
        assertEquals("camera error 100 for handler 11 context 22", ShadowLog.getLogsForTag("NatDevice").get(2).msg);
    }
}
