/*
 * Wraps one Android camera2 device behind MediaDevice: devices() lists cameras that can output
 * YUV_420_888, and startRunning opens one into a capture session that feeds a preview reader and a
 * still reader, delivering each frame to a SampleBufferHandler as a CameraImage paired with the
 * capture result that has the same sensor timestamp. Settings live in two request builders, one
 * for preview and one for stills. Setters change them and resubmit the repeating preview request.
 * Photo capture and focus-point events run as a state machine in the shared capture callback,
 * driven by the AF and AE states in each result. The builders and session exist only between a
 * successful onConfigured and stopRunning. Each set* method that meets a null builder either
 * returns early or catches and logs the exception.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Camera device.
 */
public final class CameraDevice implements MediaDevice {

    /**
     * Capability bits that flags() ORs together; each is a distinct power of two, so callers test
     * one with a bitwise AND.
     */
    public static final int FRONT_FACING = 64;
    public static final int FLASH_SUPPORTED = 128;
    public static final int TORCH_SUPPORTED = 256;
    public static final int EXPOSURE_POINT_SUPPORTED = 512;
    public static final int FOCUS_POINT_SUPPORTED = 1024;
    public static final int LOCKED_EXPOSURE_SUPPORTED = 2048;
    public static final int FOCUS_LOCK_SUPPORTED = 4096;
    public static final int WHITE_BALANCE_LOCK_SUPPORTED = 8192;
    public static final int MANUAL_EXPOSURE_SUPPORTED = 16384;

    /**
     * Values flashMode() returns and setFlashMode accepts; setFlashMode ignores any other value.
     */
    public static final int FLASH_OFF = 0x0;
    public static final int FLASH_ON = 0x1;
    public static final int FLASH_AUTO = 0x2;

    /**
     * Values exposureMode() returns and setExposureMode accepts; any other value leaves both
     * builders unchanged, but the preview request is still resubmitted.
     */
    public static final int EXPOSURE_MODE_CONTINUOUS = 0x0;
    public static final int EXPOSURE_MODE_LOCKED = 0x1;
    public static final int EXPOSURE_MODE_MANUAL = 0x2;

    private static final String FOCUS_TAG = "NATDEVICE_FOCUS";

    static {
        // Runs once when the class is initialized, before any device is listed or constructed.
        System.loadLibrary("NatDevice");
    }

    /**
     * Returns the smallest-area size that is at least width by height in both dimensions. Example:
     * from 1920x1080, 1280x720 and 640x480, a request for 1280x720 keeps the first two and returns
     * 1280x720. When no size is large enough, it falls back to resolutions[0], whatever that size
     * is.
     */
    private static Size closestResolution (Size[] resolutions, int width, int height) {
        final ArrayList<Size> usable = new ArrayList<>();
        for (final Size resolution : resolutions)
            if (resolution.getWidth() >= width && resolution.getHeight() >= height)
                usable.add(resolution);
        if (usable.size() == 0)
            return resolutions[0];
        // Areas are computed as long and the difference is reduced with signum, so the comparator
        // result always fits in an int.
        return Collections.min(usable, (a, b) -> Long.signum(
            (long)a.getWidth() * a.getHeight() - (long)b.getWidth() * b.getHeight()
        ));
    }

    /**
     * Cameras are kept only if they support YUV_420_888 output, the format startRunning asks of
     * both readers. Any exception while inspecting them is logged and yields an empty array rather
     * than a partial list.
     */
    public static CameraDevice[] devices () {
        try {
            // Gets the running Application by reflection on ActivityThread, so callers need not
            // pass a Context.
            final Application app = (Application)Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null);
            final CameraManager manager = (CameraManager)app.getSystemService(Context.CAMERA_SERVICE);
            final ArrayList<CameraDevice> devices = new ArrayList<>();
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final StreamConfigurationMap config = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                );
                if (config.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    devices.add(new CameraDevice(cameraId, characteristics, manager));
            }
            return devices.toArray(new CameraDevice[0]);
        } catch (Exception ex) {
            Log.e("EvvaDor", "Failed to inspect device for cameras", ex);
            return new CameraDevice[0];
        }
    }

    /**
     * States held in previewState; only STATE_PREVIEW lets setFocusPoint start a new focus event,
     * and the photo sequence moves through the other states in order.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_FOCUS_POINT = 1;
    private static final int STATE_WAITING_FOCUS_LOCK = 2;
    private static final int STATE_WAITING_PRECAPTURE = 3;
    private static final int STATE_WAITING_NON_PRECAPTURE = 4;
    private static final int STATE_PHOTO = 5;

    /**
     * One callback serves every preview, focus and still request: completed results are stored in
     * metadata, and both partial and completed results advance the state machine.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Counts results seen while waiting on AE pre-capture; it is reset to 0 on entering each
        // wait state, so each wait allows about 90 results before moving on.
        int stateCounter = 0;

        private void capturePhoto () {
            try {
                // The state is set before the still request is queued, so its results are handled
                // as photo results.
                previewState = STATE_PHOTO;
                // The preview stops repeating while the still is taken; resumePreview restarts it
                // once the still's total result arrives.
                captureSession.stopRepeating();
                // Passing this callback routes the still's results back through process, where
                // STATE_PHOTO waits for them.
                captureSession.capture(photoBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("EvvaDor", "CameraDevice " + cameraId + " failed to capture photo", ex);
            }
        }

        private void preCapturePhoto () {
            try {
                previewState = STATE_WAITING_PRECAPTURE;
                stateCounter = 0;
                // Sent as a single capture; the results that follow are checked under
                // STATE_WAITING_PRECAPTURE.
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureSession.capture(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("EvvaDor", "CameraDevice " + cameraId + " failed to start pre-capture sequence for photo capture", ex);
            }
        }

        // Advances previewState from one result; called for partial results from
        // onCaptureProgressed and total results from onCaptureCompleted, so a transition can
        // happen before a frame's result is final.
        private void process (CaptureRequest request, CaptureResult result) {
            final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // Process
            switch (previewState) {
                case STATE_PREVIEW: break;
                // Waiting for focus point. Resume autofocus once the focus request completes
                case STATE_WAITING_FOCUS_POINT: {
                    // Results from requests that don't carry the focus tag leave the wait in
                    // place.
                    if (!FOCUS_TAG.equals(request.getTag()))
                        break;
                    // Resume
                    resumeAutoFocus();
                } break;
                // Waiting for focus lock. Wait for AF then transition to AE
                case STATE_WAITING_FOCUS_LOCK: {
                    // When the result reports no AF state, the sequence goes straight to the still
                    // capture.
                    if (afState != null) {
                        // These five states mean AF has settled (locked, inactive or passive); any
                        // other state keeps waiting for the next result.
                        if (!(
                            afState == CameraMetadata.CONTROL_AF_STATE_INACTIVE           ||
                            afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED     ||
                            afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                            afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED    ||
                            afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                        ))
                            break;
                        // Transition to pre-capture unless AE has already converged
                        if (aeState != null && aeState != CameraMetadata.CONTROL_AE_STATE_CONVERGED) {
                            preCapturePhoto();
                            break;
                        }
                    }
                    // Transition to capture
                    capturePhoto();
                } break;
                // Waiting for pre-capture. Wait for AE to start pre-capture or converge, go on by default
                case STATE_WAITING_PRECAPTURE: {
                    // Advances on a null AE state, on any listed state, or once the counter passes
                    // 90; because || short-circuits, the counter only increments on results where
                    // none of the earlier checks matched.
                    if (
                        aeState == null                                          ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE     ||
                        aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                        aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED      ||
                        ++stateCounter > 90
                    ){
                        // Transition to non-precapture
                        previewState = STATE_WAITING_NON_PRECAPTURE;
                        // Resets the counter so the next wait gets its own 90-result budget.
                        stateCounter = 0;
                    }
                } break;
                // Waiting for non-pre-capture. Wait for AE to leave pre-capture, go to capture by default
                case STATE_WAITING_NON_PRECAPTURE: {
                    // Any AE state other than PRECAPTURE, including a missing one, captures at
                    // once; otherwise it waits up to 90 more results.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        capturePhoto();
                        break;
                    }
                    // Check counter and transition to capture
                    if (++stateCounter > 90)
                        capturePhoto();
                } break;
                // Photo captured. Resume preview upon receiving the final result
                case STATE_PHOTO: {
                    // Partial results also arrive here from onCaptureProgressed; only a
                    // TotalCaptureResult ends the photo state.
                    if (!(result instanceof TotalCaptureResult))
                        break;
                    // Resume
                    resumePreview();
                } break;
            }
        }

        // Ends a focus-point event and returns to STATE_PREVIEW. The trigger goes back to IDLE
        // because previewBuilder still holds the START trigger from setFocusPoint, and the
        // repeating request must not carry it.
        private void resumeAutoFocus () {
            try {
                previewState = STATE_PREVIEW;
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                // focusMode stays null until setFocusLock runs; until then the AF mode remains
                // AUTO from the focus event.
                if (focusMode != null)
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to resume autofocus", ex);
            }
        }

        // Ends the photo sequence; it clears the AF START trigger that capturePhoto left on
        // previewBuilder but keeps the current AF mode.
        private void resumePreview () {
            try {
                previewState = STATE_PREVIEW;
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("EvvaDor", "CameraDevice " + cameraId + " failed to restart preview after photo capture", ex);
            }
        }

        @Override
        public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Keeps at most 10 results by evicting the smallest timestamps first; an image whose
            // result has been evicted, or not yet stored, gets null metadata.
            while (metadata.size() >= 10)
                metadata.remove(metadata.firstKey());
            final Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            // Keyed by sensor timestamp so the reader listeners can find a frame's result through
            // image.getTimestamp().
            metadata.put(timestamp, result);
            process(request, result);
        }

        @Override
        public void onCaptureProgressed (CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            // Partial results drive transitions but are never stored in metadata.
            process(request, result);
        }
    };
    private final String cameraId;
    private final CameraCharacteristics characteristics;
    private final StreamConfigurationMap configurationMap;
    private final CameraManager manager;

    /**
     * Request templates for the repeating preview and for stills; both are assigned together in
     * onConfigured and cleared in stopRunning, so null means the device is not running.
     */
    private CaptureRequest.Builder previewBuilder;
    private CaptureRequest.Builder photoBuilder;
    private CameraCaptureSession captureSession;

    /**
     * Sizes chosen by the resolution setters; they are read only when startRunning creates the
     * readers, so changes take effect on the next start.
     */
    private Size previewSize;
    private Size photoSize;
    /**
     * FPS range chosen by setFrameRate; it is written into previewBuilder only in onConfigured.
     */
    private Range<Integer> framerate;
    private SortedMap<Long, TotalCaptureResult> metadata;
    /**
     * Bound to the looper of the thread that called startRunning; both reader listeners run on it.
     */
    private Handler delegateHandler;
    /**
     * Receives still frames; capturePhoto replaces it on each call.
     */
    private SampleBufferHandler photoHandler;
    /**
     * AF mode from setFocusLock, reapplied by resumeAutoFocus after a focus-point event.
     */
    private Integer focusMode;
    private int previewState;
    /**
     * Updated only when a torch change succeeds.
     */
    private boolean torchEnabled;

    /**
     * Built only by devices(); the stream configuration map is cached because the resolution
     * setters query it on every call.
     */
    private CameraDevice (String cameraId, CameraCharacteristics characteristics, CameraManager manager) {
        // Save
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = manager;
        // Configure defaults
        setPreviewResolution(1280, 720);
        setPhotoResolution(9999, 9999);
        setFrameRate(30);
    }

    /**
     * Starts the photo sequence: it triggers AF and enters STATE_WAITING_FOCUS_LOCK. The callback
     * then runs pre-capture if AE has not converged, then the still capture, whose frame reaches
     * handler through the photo reader. It must be called while running, and only
     * CameraAccessException is caught.
     */
    public void capturePhoto (SampleBufferHandler handler) {
        try {
            photoHandler = handler;
            previewState = STATE_WAITING_FOCUS_LOCK;
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("EvvaDor", "CameraDevice " + cameraId + " failed to trigger autofocus for photo capture", ex);
        }
    }

    /**
     * Compensation index times the device's step; for example, step 1/3 and index 3 give 1.0 EV.
     * It returns 0 when not running or when no compensation is set.
     */
    public float exposureBias () {
        if (previewBuilder == null) return 0.f;
        final Integer compensation = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation == null) return 0.f;
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return compensation * step;
    }

    /**
     * AE OFF is checked first, so manual mode is reported even when the AE lock flag is also set.
     */
    public int exposureMode () {
        if (previewBuilder == null)
            return EXPOSURE_MODE_CONTINUOUS;
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CameraMetadata.CONTROL_AE_MODE_OFF)
            return EXPOSURE_MODE_MANUAL;
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK))
            return EXPOSURE_MODE_LOCKED;
        return EXPOSURE_MODE_CONTINUOUS;
    }

    /**
     * Starts from base bit 0x1 and ORs in one bit per capability. A flash unit sets both
     * FLASH_SUPPORTED and TORCH_SUPPORTED, and focus lock counts as supported when the AF modes
     * include AUTO or OFF.
     */
    @Override
    public int flags () {
        // Base flag, always set for camera devices
        int flags = 0x1;
        flags |= (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) ?
            FRONT_FACING : 0;
        flags |= characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ? (FLASH_SUPPORTED | TORCH_SUPPORTED) : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ?
            EXPOSURE_POINT_SUPPORTED : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0 ?
            FOCUS_POINT_SUPPORTED : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) ?
            LOCKED_EXPOSURE_SUPPORTED : 0;
        flags |= Arrays.stream(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES))
            .anyMatch(mode -> mode == CameraCharacteristics.CONTROL_AE_MODE_OFF) ?
            MANUAL_EXPOSURE_SUPPORTED : 0;
        flags |= Arrays.stream(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))
            .anyMatch(mode -> mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO || mode == CameraCharacteristics.CONTROL_AF_MODE_OFF) ?
            FOCUS_LOCK_SUPPORTED : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) ? 
            WHITE_BALANCE_LOCK_SUPPORTED : 0;
        return flags;
    }

    /**
     * Reads photoBuilder because setFlashMode only changes still requests. Auto flash is checked
     * first because setFlashMode expresses it through the AE mode while leaving FLASH_MODE off.
     */
    public int flashMode () {
        if (!characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            return FLASH_OFF;
        if (photoBuilder == null)
            return FLASH_OFF;
        if (photoBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
            return FLASH_AUTO;
        if (photoBuilder.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_SINGLE)
            return FLASH_ON;
        return FLASH_OFF;
    }

    /**
     * True for AF AUTO, which focus-point events use, or OFF, which setFocusLock(true) sets.
     */
    public boolean focusLock () {
        if (previewBuilder == null) return false;
        final Integer focusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        final boolean autoFocus = focusMode == CameraMetadata.CONTROL_AF_MODE_AUTO;
        final boolean manualFocus = focusMode == CameraMetadata.CONTROL_AF_MODE_OFF;
        return autoFocus || manualFocus;
    }

    /**
     * Reports the upper bound of the chosen FPS range, so a 15–30 range reads as 30.
     */
    public int frameRate () {
        return framerate.getUpper();
    }

    /**
     * Computes 2·atan(sensorWidth / (2·focalLength)) in degrees using the first listed focal
     * length; for example, 6.4 mm over 4 mm gives 2·atan(0.8) ≈ 77.3°.
     */
    public float horizontalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return (float)Math.toDegrees(2 * Math.atan(sensorSize.getWidth() / (focalLength * 2.0)));
    }

    /**
     * Upper compensation index times step; for example, an upper bound of 6 with step 1/3 gives
     * 2.0 EV.
     */
    public float maxExposureBias () {
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        final int bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
        return bias * step;
    }

    /**
     * Converts nanoseconds to seconds, so 100,000,000 ns reads as 0.1; returns 0 when the device
     * reports no range.
     */
    public float maxExposureDuration () {
        final Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return range != null ? range.getUpper() / 1000000000f : 0.f;
    }

    /**
     * Returns 0 when the device reports no sensitivity range.
     */
    public float maxISO () {
        final Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        return range != null ? range.getUpper() : 0.f;
    }

    /**
     * setZoomRatio divides the active array by the ratio, so this value bounds a meaningful
     * request.
     */
    public float maxZoomRatio () {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /**
     * Lower compensation index times step; usually negative, for example -6 × 1/3 = -2.0 EV.
     */
    public float minExposureBias () {
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        final int bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
        return bias * step;
    }

    /**
     * Same nanosecond-to-second conversion as maxExposureDuration, using the lower bound.
     */
    public float minExposureDuration () {
        final Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return range != null ? range.getLower() / 1000000000f : 0.f;
    }

    public float minISO () {
        final Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        return range != null ? range.getLower() : 0.f;
    }

    /**
     * Same value as uniqueID.
     */
    @Override
    public String name () {
        return cameraId;
    }

    public Size photoResolution () {
        return photoSize;
    }

    public Size previewResolution () {
        return previewSize;
    }

    /**
     * Becomes true only after onConfigured succeeds, and that happens asynchronously after
     * startRunning returns.
     */
    @Override
    public boolean running () {
        return captureSession != null;
    }

    /**
     * (int)(bias / step) truncates toward zero: 0.5 EV with step 1/3 gives 1.5, which is sent as
     * index 1. Only the preview builder changes, so stills keep their previous compensation.
     */
    public void setExposureBias (float bias) {
        try {
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set exposure bias", ex);
        }
    }

    /**
     * Duration in seconds becomes nanoseconds (0.01 → 10,000,000 ns), and iso is truncated to an
     * int. Both builders switch AE off, but only the preview is resubmitted; stills use the values
     * on the next capture.
     */
    public void setExposureDuration (float duration, float iso) {
        if (previewBuilder == null)
            return;
        final CaptureRequest.Builder[] builders = { previewBuilder, photoBuilder };
        for (final CaptureRequest.Builder builder : builders) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(duration * 1E9));
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int)iso);
        }
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set exposure duration", ex);
        }
    }

    /**
     * Continuous and locked modes set both the AE mode and the lock on both builders. Manual mode
     * only turns AE off, leaving the lock flag as it was.
     */
    public void setExposureMode (int mode) {
        if (previewBuilder == null)
            return;
        switch (mode) {
            case EXPOSURE_MODE_CONTINUOUS: {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            } break;
            case EXPOSURE_MODE_LOCKED: {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            } break;
            case EXPOSURE_MODE_MANUAL: {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            } break;
        }
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set exposure mode", ex);
        }
    }

    /**
     * x and y are fractions of the sensor's active array. The region is 300x300, with its top-left
     * corner 150 before the point and clamped at 0; for example, width 4000 and x 0.5 give a left
     * edge of 1850. It is sent as one capture, but the settings stay on previewBuilder and go into
     * later repeating requests.
     */
    public void setExposurePoint (float x, float y) {
        // Check support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) == 0)
            return;
        // Create event
        try {
            final Rect display = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final float width = display.width();
            final float height = display.height();
            final MeteringRectangle rect = new MeteringRectangle(
                (int)Math.max(x * width - 150, 0), (int)Math.max(y * height - 150, 0), 300, 300, 999
            );
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { rect });
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to issue exposure event", ex);
        }
    }

    /**
     * Changes only the still builder, so nothing is resubmitted and the mode applies at the next
     * capturePhoto; when not running, the resulting exception is logged.
     */
    public void setFlashMode (int mode) {
        try {
            switch (mode) {
                case FLASH_OFF:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    break;
                case FLASH_ON:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
                    break;
                case FLASH_AUTO:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    break;
            }
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set flash mode", ex);
        }
    }

    /**
     * Locked means AF OFF; unlocked means CONTINUOUS_PICTURE.
     */
    public void setFocusLock (boolean lock) {
        final int mode = lock ? CameraMetadata.CONTROL_AF_MODE_OFF : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        try {
            // Stored before the builder is touched, so the choice is kept even when not running,
            // where the set throws and is logged; resumeAutoFocus reapplies it after a focus
            // event.
            focusMode = mode;
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set focus lock", ex);
        }
    }

    /**
     * Runs only when AF regions are supported, the device is running, and no photo or focus
     * sequence is in progress.
     */
    public void setFocusPoint (float x, float y) {
        // Check support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0)
            return;
        if (previewBuilder == null)
            return;
        // Check state first
        if (previewState != STATE_PREVIEW)
            return;
        // Create event
        final Rect display = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        final float width = display.width();
        final float height = display.height();
        // Same region arithmetic as setExposurePoint: 300x300 placed 150 before the point on each
        // axis, clamped at 0.
        final MeteringRectangle rect = new MeteringRectangle(
            (int)Math.max(x * width - 150, 0), (int)Math.max(y * height - 150, 0), 300, 300, 999
        );
        try {
            // Repeating preview stops here; resumeAutoFocus restarts it once the tagged focus
            // result comes back.
            captureSession.stopRepeating();
        } catch (CameraAccessException ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to stop preview for focus event", ex);
            return;
        }
        // Cancels any AF scan in progress, with AF off, before the new region and START trigger
        // are sent.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set control mode for focus event", ex);
            return;
        }
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { rect });
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        // The tag stays on the builder, so later requests built from it carry it too; process only
        // checks it in STATE_WAITING_FOCUS_POINT.
        previewBuilder.setTag(FOCUS_TAG);
        try {
            // The state is set before the capture so the tagged result finds the wait state.
            previewState = STATE_WAITING_FOCUS_POINT;
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to issue focus event", ex);
        }
    }

    /**
     * Scores each range as |target − upper| − (upper − lower), keeping the lowest score and the
     * earlier range on ties. For a target of 30: [15,30] scores −15, [30,30] scores 0 and [24,24]
     * scores 6, so [15,30] wins. Wider ranges are favoured, and the result applies from the next
     * start.
     */
    public void setFrameRate (int frameRate) {
        final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        framerate = ranges[0]; int difference = Math.abs(frameRate - framerate.getUpper()) - (framerate.getUpper() - framerate.getLower());
        for (int i = 1; i < ranges.length; ++i) {
            final Range<Integer> range = ranges[i];
            final int rangeDifference = Math.abs(frameRate - range.getUpper()) - (range.getUpper() - range.getLower());
            if (rangeDifference < difference) {
                framerate = range;
                difference = rangeDifference;
            }
        }
        Log.d("EvvaDor", "CameraDevice " + uniqueID() + " framerate set to " + framerate.toString());
    }

    public void setPhotoResolution (int width, int height) {
        // Only records the size; the photo reader is created with it at startRunning.
        final Size[] resolutions = configurationMap.getOutputSizes(SurfaceTexture.class);
        photoSize = closestResolution(resolutions, width, height);
        Log.v("EvvaDor", "CameraDevice " + uniqueID() + " photo resolution set to " + photoSize.toString());
    }

    public void setPreviewResolution (int width, int height) {
        // Only records the size; the preview reader is created with it at startRunning.
        final Size[] resolutions = configurationMap.getOutputSizes(SurfaceTexture.class);
        previewSize = closestResolution(resolutions, width, height);
        Log.v("EvvaDor", "CameraDevice " + uniqueID() + " preview resolution set to " + previewSize.toString());
    }

    /**
     * While running, the torch is driven through FLASH_MODE_TORCH on the repeating preview
     * request; otherwise it goes through CameraManager.setTorchMode on the camera id.
     */
    public void setTorchEnabled (boolean enableTorch) {
        if (previewBuilder != null) {
            final int torchMode = enableTorch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, torchMode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                torchEnabled = enableTorch;
            } catch (CameraAccessException ex) {
                Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
        } else try {
            manager.setTorchMode(cameraId, enableTorch);
            torchEnabled = enableTorch;
        } catch (CameraAccessException ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
        }
    }

    /**
     * Both builders change; only the preview is resubmitted, and stills pick up the lock on the
     * next capture.
     */
    public void setWhiteBalanceLock (boolean lock) {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            photoBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set white balance lock", ex);
        }
    }

    /**
     * Crops a centered rectangle 1/ratio the size of the active array. For example, 4000x3000 at
     * ratio 2 gives (1000,750)–(3000,2250), and ratio 1 keeps the full array. Both builders get
     * the crop.
     */
    public void setZoomRatio (float ratio) {
        try {
            final Rect display = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final float cropW = display.width() / ratio;
            final float cropH = display.height() / ratio;
            final float cropX = (display.width() - cropW) / 2;
            final float cropY = (display.height() - cropH) / 2;
            final Rect cropRect = new Rect((int)cropX, (int)cropY, (int)(cropX + cropW), (int)(cropY + cropH));

            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);

            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);

        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to set zoom ratio", ex);
        }
    }

    /**
     * Opening is asynchronous: openCamera leads to onOpened, which creates the builders and
     * session, and then to onConfigured, which starts the repeating preview and assigns the
     * fields. Each failure along the way closes the camera, if it was opened, and both readers.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    public void startRunning (SampleBufferHandler handler) {
        // Camera and session state callbacks run on the main looper.
        final Handler operationsHandler = new Handler(Looper.getMainLooper());
        delegateHandler = new Handler(Looper.myLooper());
        // The preview reader holds up to 3 images and the photo reader up to 2; acquireLatestImage
        // discards older queued images, so handlers see the newest one.
        final ImageReader previewReader = ImageReader.newInstance(
            previewSize.getWidth(), previewSize.getHeight(),
            ImageFormat.YUV_420_888,
            3
        );
        final ImageReader photoReader = ImageReader.newInstance(
            photoSize.getWidth(), photoSize.getHeight(),
            ImageFormat.YUV_420_888,
            2
        );
        previewReader.setOnImageAvailableListener(reader -> {
            final Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            // The Image is closed as soon as onSampleBuffer returns, so the handler must finish
            // with it during the call. Metadata is null when no result with that timestamp is
            // stored.
            handler.onSampleBuffer(new CameraImage(image, metadata.get(image.getTimestamp()), characteristics));
            image.close();
        }, delegateHandler);
        photoReader.setOnImageAvailableListener(reader -> {
            final Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            // photoHandler is read when the image arrives, so the handler from the most recent
            // capturePhoto receives it.
            photoHandler.onSampleBuffer(new CameraImage(image, metadata.get(image.getTimestamp()), characteristics));
            image.close();
        }, delegateHandler);
        try {
            manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onClosed (android.hardware.camera2.CameraDevice camera) {
                    previewReader.close();
                    photoReader.close();
                }

                @Override
                public void onDisconnected (android.hardware.camera2.CameraDevice camera) {
                    camera.close();
                    previewReader.close();
                    photoReader.close();
                    Log.e("EvvaDor", "CameraDevice " + uniqueID() + " disconnected");
                }

                @Override
                public void onError (android.hardware.camera2.CameraDevice camera, int error) {
                    camera.close();
                    previewReader.close();
                    photoReader.close();
                    Log.e("EvvaDor", "CameraDevice " + uniqueID() + " encountered error:" + error);
                }

                @Override
                public void onOpened (android.hardware.camera2.CameraDevice camera) {
                    // Create builders
                    final CaptureRequest.Builder previewBuilder;
                    final CaptureRequest.Builder photoBuilder;
                    try {
                        // Preview template for the repeating request, still-capture template for
                        // photos.
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to build preview session", ex);
                        camera.close();
                        previewReader.close();
                        photoReader.close();
                        return;
                    }
                    // Each builder targets only its own reader, so preview frames never reach
                    // photoHandler and stills never reach the preview handler. The session lists
                    // both surfaces because any request target must be a configured output.
                    previewBuilder.addTarget(previewReader.getSurface());
                    photoBuilder.addTarget(photoReader.getSurface());
                    // Create session
                    try {
                        camera.createCaptureSession(
                            Arrays.asList(
                                previewReader.getSurface(),
                                photoReader.getSurface()
                            ),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigureFailed (CameraCaptureSession session) {
                                    camera.close();
                                    previewReader.close();
                                    photoReader.close();
                                    Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to configure capture session to start preview");
                                }

                                @Override
                                public void onConfigured (CameraCaptureSession session) {
                                    // Initialize continuous preview
                                    previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                    // The FPS range is applied only here, so setFrameRate during a
                                    // run has no effect until the next start.
                                    previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                    try {
                                        previewState = STATE_PREVIEW;
                                        // The fields are assigned only after the repeating request
                                        // is accepted, so running() stays false if it fails.
                                        session.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                                        // Assign
                                        captureSession = session;
                                        CameraDevice.this.previewBuilder = previewBuilder;
                                        CameraDevice.this.photoBuilder = photoBuilder;
                                        // Each run starts with an empty metadata map.
                                        metadata = new TreeMap<>();
                                        // Ready!
                                        Log.v("EvvaDor", "CameraDevice " + uniqueID() + " started preview");
                                    } catch (CameraAccessException ex) {
                                        camera.close();
                                        previewReader.close();
                                        photoReader.close();
                                        Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to start preview", ex);
                                    }
                                }
                            },
                            operationsHandler
                        );
                    } catch (CameraAccessException ex) {
                        camera.close();
                        previewReader.close();
                        photoReader.close();
                        Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to create capture session to start preview", ex);
                    }
                }
            }, operationsHandler);
        } catch (CameraAccessException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to acquire hardware connection", ex);
        } catch (SecurityException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to acquire hardware connection due to permissions error", ex);
        }
    }

    /**
     * The finally block clears the session and builders even when stopping fails, so running()
     * turns false either way; the readers close in onClosed.
     */
    @Override
    public void stopRunning () {
        try {
            captureSession.stopRepeating();
            captureSession.getDevice().close();
            Log.v("EvvaDor", "CameraDevice " + uniqueID() + " stopped preview");
        } catch (Exception ex) {
            Log.e("EvvaDor", "CameraDevice " + uniqueID() + " failed to stop preview", ex);
        } finally {
            captureSession = null;
            previewBuilder = null;
            photoBuilder = null;
        }
    }

    /**
     * Reflects the last torch change that succeeded, whether made through the session or through
     * CameraManager.
     */
    public boolean torchEnabled () {
        return torchEnabled;
    }

    @Override
    public String uniqueID () {
        return cameraId;
    }

    /**
     * Same formula as horizontalFOV using sensor height; for example, 4.8 mm over 4 mm gives
     * 2·atan(0.6) ≈ 61.9°.
     */
    public float verticalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return (float)Math.toDegrees(2 * Math.atan(sensorSize.getHeight() / (focalLength * 2.0)));
    }

    /**
     * Returns false when not running.
     */
    public boolean whiteBalanceLock () {
        return previewBuilder != null && previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }

    /**
     * Active array width over crop width; for example, 4000 / 2000 gives 2. Any exception, such as
     * no builder or no crop set, yields 1.
     */
    public float zoomRatio () {
        try {
            return (float)characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width() /
                    previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
        } catch (Exception ex) {
            return 1f;
        }
    }
}
