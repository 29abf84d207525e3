package com.cyretro.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the phone's camera sensor under Robolectric, whose capture session takes requests
 * and delivers nothing. Here each capture, and each frame interval of a repeating request, delivers
 * on the request's handler (the caller's looper when that is null) a TotalCaptureResult and then
 * one frame to each of the request's target ImageReaders, with the result's SENSOR_TIMESTAMP as the
 * frame's timestamp. The camera focuses and meters at once.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    private static long lastTimestamp;

    @RealObject private CameraCaptureSessionImpl session;
    private Handler repeatingHandler;
    private Runnable repeating;
    private int sequence;

    @Implementation
    @Override
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        handlerOrLooper(handler).post(() -> deliver(request, callback));
        return ++sequence;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        final Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        // Uses only the range's upper end and whole milliseconds: 60 gives 16 ms, about 62.5
        // frames a second, and 30 gives 33 ms, while a device keeps the rate inside the range.
        final long interval = 1000 / (fps != null ? fps.getUpper() : 30);
        repeatingHandler = handlerOrLooper(handler);
        repeating = new Runnable() {
            @Override
            public void run () {
                repeatingHandler.postDelayed(this, interval);
                deliver(request, callback);
            }
        };
        repeatingHandler.post(repeating);
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating () {
        if (repeating != null)
            repeatingHandler.removeCallbacks(repeating);
        repeating = null;
    }

    @Implementation
    @Override
    protected void close () {
        stopRepeating();
        super.close();
    }

    private static Handler handlerOrLooper (Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    private void deliver (CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        final CameraCharacteristics characteristics = ReflectionHelpers.getField(session.getDevice(), "mCharacteristics");
        final long timestamp = lastTimestamp = Math.max(lastTimestamp + 1, SystemClock.elapsedRealtimeNanos());
        final TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), sequence);
        // The result holds a copy of the metadata that it was given.
        final CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        metadata.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, valueOr(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0));
        // With AE on, the camera meters its own exposure; with AE off, it takes the request's.
        final int exposureState = exposureState(request);
        final boolean manual = exposureState == CameraMetadata.CONTROL_AE_STATE_INACTIVE;
        // With AE on, exposure is always 16,666,666 ns and sensitivity 100, where a device's
        // metering changes them with the scene.
        metadata.set(CaptureResult.SENSOR_EXPOSURE_TIME, valueOr(manual ? request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) : null, 16_666_666L));
        metadata.set(CaptureResult.SENSOR_SENSITIVITY, valueOr(manual ? request.get(CaptureRequest.SENSOR_SENSITIVITY) : null, 100));
        metadata.set(CaptureResult.LENS_FOCAL_LENGTH, characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
        metadata.set(CaptureResult.LENS_APERTURE, characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0]);
        metadata.set(CaptureResult.LENS_INTRINSIC_CALIBRATION, characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION));
        metadata.set(CaptureResult.CONTROL_AF_STATE, focusState(request));
        metadata.set(CaptureResult.CONTROL_AE_STATE, exposureState);
        // Only onCaptureCompleted is called; a device's session calls onCaptureStarted first for
        // each capture.
        callback.onCaptureCompleted(session, request, result);
        for (Surface surface : request.getTargets()) {
            // An ImageReader's image takes the reader's frame count as its timestamp.
            final Object reader = ReflectionHelpers.getField(surface, "this$0");
            ReflectionHelpers.<AtomicLong>getField(reader, "imageCount").set(timestamp - 1);
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    private static int focusState (CaptureRequest request) {
        // An AF trigger start always gives FOCUSED_LOCKED, where a device may end in
        // NOT_FOCUSED_LOCKED.
        if (valueOr(request.get(CaptureRequest.CONTROL_AF_TRIGGER), 0) == CameraMetadata.CONTROL_AF_TRIGGER_START)
            return CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
        if (valueOr(request.get(CaptureRequest.CONTROL_AF_MODE), 0) == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            return CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        return CameraMetadata.CONTROL_AF_STATE_INACTIVE;
    }

    private static int exposureState (CaptureRequest request) {
        if (valueOr(request.get(CaptureRequest.CONTROL_AE_MODE), 0) == CameraMetadata.CONTROL_AE_MODE_OFF)
            return CameraMetadata.CONTROL_AE_STATE_INACTIVE;
        if (valueOr(request.get(CaptureRequest.CONTROL_AE_LOCK), false))
            return CameraMetadata.CONTROL_AE_STATE_LOCKED;
        if (valueOr(request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER), 0) == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            return CameraMetadata.CONTROL_AE_STATE_PRECAPTURE;
        return CameraMetadata.CONTROL_AE_STATE_CONVERGED;
    }

    private static <T> T valueOr (T value, T fallback) {
        return value != null ? value : fallback;
    }
}
