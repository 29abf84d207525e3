package com.cyretro.stubs;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's hardware under Robolectric, set as the application in
 * robolectric.properties so that every test and the example share it: a built-in microphone and a
 * Bluetooth headset microphone, both recording a 440 Hz tone at the pace of real time.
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

    @Override
    public void onCreate () {
        super.onCreate();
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
                final ByteBuffer samples = buffer.order(ByteOrder.nativeOrder());
                final int channels = record.getChannelCount();
                final int frames = sizeInBytes / 4 / channels;
                for (int i = 0; i < frames; ++i, ++frame) {
                    final float sample = (float)Math.sin(2 * Math.PI * 440 * frame / record.getSampleRate());
                    for (int c = 0; c < channels; ++c)
                        samples.putFloat(sample);
                }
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
