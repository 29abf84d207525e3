/*
 * Exercises CameraDevice and CameraImage on Robolectric's camera2 shadows. It covers listing and
 * capability flags, format choice, preview streaming, photo capture, exposure, focus, torch and
 * zoom controls, per-frame metadata, and the release of the camera after a failed session. Frames
 * and photos are delivered through the main looper, so each test advances that looper's clock with
 * idle() instead of sleeping. The Stream helper starts a camera and records each frame's ISO,
 * which lets a test see when a setting reaches the running session.
 */
package api.natsuite.natdevice;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.cyretro.stubs.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    private static void idle (long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Reads one metadata value of a frame, or null where the frame has none.
    private static Float metadata (CameraImage image, int type) {
        // 36 bytes hold nine floats, enough for the largest value, the intrinsic matrix. Scalar
        // values are read as one native-order float at offset 0.
        final ByteBuffer buffer = ByteBuffer.allocate(36);
        return image.metadata(type, buffer) ? buffer.order(ByteOrder.nativeOrder()).getFloat(0) : null;
    }

    // Streams from the camera; the handler keeps each frame's ISO and the photos it gets.
    private static final class Stream {
        final List<Float> isos = new ArrayList<>();
        final List<String> photos = new ArrayList<>();
        final CameraDevice camera;

        /**
         * The 10 ms idle lets the session open, so running() is already true when the constructor
         * returns.
         */
        Stream (CameraDevice camera) {
            this.camera = camera;
            camera.startRunning(sampleBuffer -> isos.add(metadata((CameraImage)sampleBuffer, CameraImage.ISO)));
            idle(10);
            assertTrue(camera.running());
        }

        void capturePhoto () {
            camera.capturePhoto(sampleBuffer -> {
                final CameraImage photo = (CameraImage)sampleBuffer;
                photos.add(photo.width() + "x" + photo.height() + " iso " + metadata(photo, CameraImage.ISO));
            });
        }

        Float lastIso () {
            // Clearing first means the result comes from a frame produced after the latest
            // setting. The 100 ms idle yields about three frames at 30 fps, and an empty list
            // would throw.
            isos.clear();
            idle(100);
            return isos.get(isos.size() - 1);
        }
    }

    @Test
    public void listsYuvCamerasWithTheirCapabilities () {
        final CameraDevice[] cameras = CameraDevice.devices();
        assertEquals(2, cameras.length);
        final CameraDevice back = cameras[0], front = cameras[1];
        assertEquals("0", back.uniqueID());
        assertEquals("1", front.name());
        // The back camera reports flash, torch, exposure and focus points, the locks and manual
        // exposure. The front camera reports only front-facing, exposure point, and the exposure
        // and white-balance locks. Both have 0x1 set.
        assertEquals(0x1 | CameraDevice.FLASH_SUPPORTED | CameraDevice.TORCH_SUPPORTED | CameraDevice.EXPOSURE_POINT_SUPPORTED
            | CameraDevice.FOCUS_POINT_SUPPORTED | CameraDevice.LOCKED_EXPOSURE_SUPPORTED | CameraDevice.FOCUS_LOCK_SUPPORTED
            | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED | CameraDevice.MANUAL_EXPOSURE_SUPPORTED, back.flags());
        assertEquals(0x1 | CameraDevice.FRONT_FACING | CameraDevice.EXPOSURE_POINT_SUPPORTED | CameraDevice.LOCKED_EXPOSURE_SUPPORTED
            | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED, front.flags());
        assertEquals(67.38f, back.horizontalFOV(), 0.01f);
        assertEquals(53.13f, back.verticalFOV(), 0.01f);
        assertEquals(-2f, back.minExposureBias(), 1e-5f);
        assertEquals(2f, back.maxExposureBias(), 1e-5f);
        assertEquals(0.5f, back.maxExposureDuration(), 1e-9f);
        assertEquals(3200f, back.maxISO(), 0f);
        // The front camera, which lacks MANUAL_EXPOSURE_SUPPORTED, reports a maximum ISO of 0.
        assertEquals(0f, front.maxISO(), 0f);
    }

    @Test
    public void choosesTheClosestFormats () {
        final CameraDevice camera = CameraDevice.devices()[0];
        assertEquals(new Size(1280, 720), camera.previewResolution());
        assertEquals(new Size(4000, 3000), camera.photoResolution());
        assertEquals(30, camera.frameRate());
        // The smallest size at least as large as asked, else the first size.
        camera.setPreviewResolution(1300, 600);
        // 1280 is narrower than 1300, so 1920x1080 is the smallest size that covers both sides.
        assertEquals(new Size(1920, 1080), camera.previewResolution());
        camera.setPreviewResolution(4001, 100);
        // No size is 4001 wide, so the first listed size comes back.
        assertEquals(new Size(4000, 3000), camera.previewResolution());
        camera.setPhotoResolution(640, 480);
        assertEquals(new Size(640, 480), camera.photoResolution());
        camera.setFrameRate(60);
        assertEquals(60, camera.frameRate());
    }

    @Test
    public void frameRatePrefersTheWidestRangeNearTheTarget () {
        final CameraDevice camera = CameraDevice.devices()[0];
        camera.setFrameRate(30);
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EvvaDor");
        // For a target of 30, the chosen range is the wider [15, 30], read from the last log line
        // under the library's tag.
        assertEquals("CameraDevice 0 framerate set to [15, 30]", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void streamsPreviewFramesUntilStopped () {
        final CameraDevice camera = CameraDevice.devices()[0];
        final List<CameraImage> frames = new ArrayList<>();
        final List<Long> timestamps = new ArrayList<>();
        camera.startRunning(sampleBuffer -> {
            final CameraImage image = (CameraImage)sampleBuffer;
            assertEquals(1280, image.width());
            assertEquals(720, image.height());
            assertEquals(3, image.planeCount());
            // Plane 0 is the full-resolution luma plane at one byte per pixel, which gives 1280 *
            // 720 bytes.
            assertEquals(1280 * 720, image.plane(0).getBuffer().capacity());
            // The chroma plane is subsampled, so plane 2's row stride is 640, half of 1280.
            assertEquals(640, image.plane(2).getRowStride());
            assertTrue(image.verticallyMirrored());
            assertEquals(100f, metadata(image, CameraImage.ISO), 0f);
            frames.add(image);
            timestamps.add(image.timestamp());
        });
        // 100 ms at 30 fps spans three frame intervals, hence at least three frames.
        idle(100);
        assertTrue(camera.running());
        assertTrue(frames.size() >= 3);
        assertTrue(timestamps.get(1) > timestamps.get(0));
        camera.stopRunning();
        assertFalse(camera.running());
        final int count = frames.size();
        // Frames must not keep arriving after stopRunning, so the count is compared across another
        // 100 ms of idling.
        idle(100);
        assertEquals(count, frames.size());
    }

    @Test
    public void capturesAPhotoAndResumesThePreview () {
        final CameraDevice camera = CameraDevice.devices()[0];
        // This is set before the stream starts, and the photo then comes back at that size with
        // the preview's ISO of 100.
        camera.setPhotoResolution(1920, 1080);
        final Stream stream = new Stream(camera);
        stream.capturePhoto();
        idle(10);
        assertEquals(Arrays.asList("1920x1080 iso 100.0"), stream.photos);
        stream.isos.clear();
        // At least three frames after the photo show that the preview is repeating again.
        idle(100);
        assertTrue(stream.isos.size() >= 3);
    }

    @Test
    public void photoWaitsOutPreCaptureWhenExposureHasNotConverged () {
        final Stream stream = new Stream(CameraDevice.devices()[0]);
        // With exposure locked, the photo is still missing after one second but present after
        // four, so capture waits out pre-capture instead of failing.
        stream.camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        stream.capturePhoto();
        idle(1000);
        assertTrue(stream.photos.isEmpty());
        idle(3000);
        assertEquals(1, stream.photos.size());
    }

    @Test
    public void controlsTheRunningCamera () {
        final CameraDevice camera = CameraDevice.devices()[0];
        final CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The torch is set before any stream starts and shows up in the camera manager's torch
        // mode for id 0.
        camera.setTorchEnabled(true);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        final Stream stream = new Stream(camera);
        assertEquals(0f, camera.exposureBias(), 0f);
        camera.setExposureBias(0.5f);
        // The bias read back is 1/3, not the 0.5 that was set, so callers must read exposureBias()
        // rather than rely on the value they passed.
        assertEquals(1 / 3f, camera.exposureBias(), 1e-5f);
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        assertEquals(CameraDevice.EXPOSURE_MODE_LOCKED, camera.exposureMode());
        camera.setExposureDuration(0.01f, 400);
        // Setting a duration and an ISO switches the mode to manual, and the frames then report
        // ISO 400.
        assertEquals(CameraDevice.EXPOSURE_MODE_MANUAL, camera.exposureMode());
        assertEquals(400f, stream.lastIso(), 0f);
        camera.setExposurePoint(0.5f, 0.5f);
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        assertEquals(CameraDevice.FLASH_AUTO, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_ON, camera.flashMode());
        camera.setFocusLock(true);
        assertTrue(camera.focusLock());
        camera.setFocusLock(false);
        assertFalse(camera.focusLock());
        // A focus point scans in AUTO mode, then the chosen focus mode resumes.
        camera.setFocusPoint(0.5f, 0.5f);
        assertTrue(camera.focusLock());
        // The 10 ms idle lets the focus scan finish, which releases the lock again.
        idle(10);
        assertFalse(camera.focusLock());
        camera.setTorchEnabled(false);
        assertFalse(camera.torchEnabled());
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.whiteBalanceLock());
    }

    @Test
    public void exposureModeReachesTheRunningCameraAndContinuousUnlocks () {
        final Stream stream = new Stream(CameraDevice.devices()[0]);
        stream.camera.setExposureDuration(0.01f, 400);
        assertEquals(400f, stream.lastIso(), 0f);
        stream.camera.setExposureMode(CameraDevice.EXPOSURE_MODE_CONTINUOUS);
        // Returning to continuous restores the automatic ISO of 100 in the frames.
        assertEquals(100f, stream.lastIso(), 0f);
        stream.camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        // Locked followed by continuous must end in continuous, so continuous also clears the
        // lock.
        stream.camera.setExposureMode(CameraDevice.EXPOSURE_MODE_CONTINUOUS);
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, stream.camera.exposureMode());
    }

    @Test
    public void zoomCropsTheCentreAndReadsBack () {
        final CameraDevice camera = CameraDevice.devices()[0];
        assertEquals(1f, camera.zoomRatio(), 0f);
        final Stream stream = new Stream(camera);
        stream.camera.setZoomRatio(3);
        // The zoom read back need not be exactly 3, hence the 1e-3 tolerance.
        assertEquals(3f, stream.camera.zoomRatio(), 1e-3f);
        stream.camera.setZoomRatio(1);
        assertEquals(1f, stream.camera.zoomRatio(), 0f);
    }

    // The metadata of the camera's last frame: the scalar types, then the intrinsic matrix.
    private static List<float[]> lastFrameMetadata (int index) {
        final int[] types = { CameraImage.EXPOSURE_BIAS, CameraImage.EXPOSURE_DURATION, CameraImage.FOCAL_LENGTH,
            CameraImage.F_NUMBER, CameraImage.ISO, CameraImage.BRIGHTNESS };
        final List<float[]> metadata = new ArrayList<>();
        final CameraDevice camera = CameraDevice.devices()[index];
        camera.startRunning(sampleBuffer -> {
            final CameraImage image = (CameraImage)sampleBuffer;
            final float[] values = new float[types.length];
            for (int i = 0; i < types.length; ++i) {
                final Float value = metadata(image, types[i]);
                // A type that the frame lacks is stored as -1.
                values[i] = value != null ? value : -1;
            }
            // Written at the buffer's position, which stays.
            final ByteBuffer buffer = ByteBuffer.allocate(40);
            // Starting at byte 4 tests that metadata writes at the current position and leaves it
            // there; the 36 bytes after that position hold the nine floats.
            buffer.position(4);
            final float[] matrix = new float[9];
            final boolean written = image.metadata(CameraImage.INTRINSIC_MATRIX, buffer);
            assertEquals(4, buffer.position());
            // asFloatBuffer starts at the byte position, so the matrix is read from byte 4 onward.
            buffer.asFloatBuffer().get(matrix);
            // Only the latest frame's values are kept.
            metadata.clear();
            metadata.add(values);
            metadata.add(written ? matrix : null);
        });
        idle(10);
        // Bias 1 is set while the camera runs, and the frames in the next 50 ms report it.
        camera.setExposureBias(1);
        idle(50);
        camera.stopRunning();
        return metadata;
    }

    @Test
    public void readsFrameMetadata () {
        final List<float[]> back = lastFrameMetadata(0);
        // Expected values are bias 1, duration 16_666_666 ns (1/60 s), focal length 4.8, f-number
        // 1.8, ISO 100, and -1 for brightness, which the back camera does not report.
        assertArrayEquals(new float[] { 1f, 16_666_666 / 1e9f, 4.8f, 1.8f, 100f, -1 }, back.get(0), 1e-6f);
        // The matrix is a column-major 3x3. It has focal lengths of 3000 on the diagonal and the
        // principal point (2000, 1500) in the third column, which is half of 4000 by 3000.
        assertArrayEquals(new float[] { 3000, 0, 0, 0, 3000, 0, 2000, 1500, 1 }, back.get(1), 0f);
        // The front camera gives no intrinsic matrix.
        assertNull(lastFrameMetadata(1).get(1));
        // An image with no backing data reports no metadata.
        assertFalse(new CameraImage(null, null, null).metadata(CameraImage.ISO, ByteBuffer.allocate(4)));
    }

    // A camera that cannot configure the session asked of it.
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class UnconfigurableCamera extends ShadowCameraDevice {
        @Implementation
        @Override
        protected void createCaptureSession (List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
            // Posting the failure to the given handler delivers it on a later looper run rather
            // than inside createCaptureSession; the requested outputs are ignored.
            handler.post(() -> callback.onConfigureFailed(null));
        }
    }

    @Test
    @Config(shadows = UnconfigurableCamera.class)
    public void aSessionThatFailsToConfigureReleasesTheCamera () {
        final CameraDevice camera = CameraDevice.devices()[0];
        camera.startRunning(sampleBuffer -> {});
        idle(10);
        // After the configure failure the device reports not running, without stopRunning being
        // called.
        assertFalse(camera.running());
        // lastDevice and closed are private shadow fields, read by reflection to confirm that the
        // opened camera was closed.
        final Object device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed"));
    }
}
