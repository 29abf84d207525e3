package com.cyretro.stubs;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's hardware under Robolectric, set as the application in
 * robolectric.properties so that every test and the example share it: a built-in microphone and a
 * Bluetooth headset microphone, both recording a 440 Hz tone at the pace of real time; a back camera
 * with flash, manual exposure and focus; a front camera with fixed focus; and a depth camera that
 * gives no YUV frames.
 */
public class Phone extends Application {

    // The builder gives every port the same id, no name and an output device type.
    private static AudioDeviceInfo microphone (int id, String name, int type) {
        final AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        final Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        return device;
    }

    private static CameraCharacteristics camera (int facing, boolean full, Range<Integer>[] fpsRanges) {
        final CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics characteristics = shadowOf(camera);
        final StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] { new Size(4000, 3000), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) }) {
            streams.addOutputSize(size);
            streams.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        characteristics.set(CameraCharacteristics.LENS_FACING, facing);
        characteristics.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        characteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, full);
        characteristics.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        characteristics.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, full ? 1 : 0);
        characteristics.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        characteristics.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        characteristics.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, full ?
            new int[] { CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH } :
            new int[] { CameraMetadata.CONTROL_AE_MODE_ON });
        characteristics.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, full ?
            new int[] { CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE } :
            new int[] { CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        characteristics.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        characteristics.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        if (full) {
            characteristics.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 500_000_000L));
            characteristics.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
            characteristics.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, new float[] { 3000, 3000, 2000, 1500, 0 });
        }
        characteristics.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, full ? 8f : 4f);
        characteristics.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        characteristics.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { full ? 4.8f : 3.2f });
        characteristics.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] { full ? 1.8f : 2.2f });
        characteristics.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return camera;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        final ShadowCameraManager cameraManager = shadowOf((CameraManager)getSystemService(Context.CAMERA_SERVICE));
        cameraManager.addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, true, new Range[] { new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60) }));
        cameraManager.addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, false, new Range[] { new Range<>(15, 30), new Range<>(30, 30) }));
        final CameraCharacteristics depth = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(depth).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.DEPTH16, new Size(640, 480)).build());
        cameraManager.addCamera("2", depth);
        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setInputDevices(Arrays.asList(
            microphone(1, "Built-in microphone", AudioDeviceInfo.TYPE_BUILTIN_MIC),
            microphone(2, "Headset microphone", AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        ));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            // The buffer handed in reads big-endian, while AudioRecord's callers read native order.
            @Override
            public int readInDirectBuffer (ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Always writes 4-byte float samples and counts frames in 4-byte units, whatever
                // encoding the AudioRecord was built with; a real record delivers its own format,
                // such as 16-bit PCM.
                final ByteBuffer samples = buffer.order(ByteOrder.nativeOrder());
                final int channels = record.getChannelCount();
                final int frames = sizeInBytes / 4 / channels;
                for (int i = 0; i < frames; ++i, ++frame) {
                    final float sample = (float)Math.sin(2 * Math.PI * 440 * frame / record.getSampleRate());
                    for (int c = 0; c < channels; ++c)
                        samples.putFloat(sample);
                }
                // Sleeps even when isBlocking is false, where a real non-blocking read returns at
                // once with what is buffered; 4,800 frames at 48,000 Hz take 100 ms.
                try {
                    Thread.sleep(frames * 1000L / record.getSampleRate());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return frames * channels * 4;
            }
        });
    }
}
