package com.cyretro.stubs;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Stand-in for the phone's camera2 device under Robolectric: its capture request templates hold
 * the values that a camera puts there, where Robolectric's are empty.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest (int templateType) {
        final CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        // Sets the same automatic values for every templateType, TEMPLATE_MANUAL included, whose
        // device template turns automatic control off.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        return builder;
    }
}
