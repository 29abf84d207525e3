/*
 * Checks microphone listing and recording. devices() reports two microphones with their flags, and
 * a started device delivers interleaved float buffers in the requested format until stopRunning,
 * after which no more arrive.
 */
package api.natsuite.natdevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    @Test
    public void listsOneDevicePerMicrophone () {
        final AudioDevice[] devices = AudioDevice.devices();
        assertEquals(2, devices.length);
        assertEquals(1, devices[0].flags());
        assertFalse(devices[0].echoCancellation());
        assertEquals(AudioDevice.ECHO_CANCELLATION_SUPPORTED, devices[1].flags());
        assertTrue(devices[1].echoCancellation());
        assertEquals("Built-in microphone", devices[0].name());
        assertEquals("2", devices[1].uniqueID());
    }

    @Test
    public void recordsFloatSamplesUntilStopped () throws Exception {
        final AudioDevice device = AudioDevice.devices()[0];
        device.setSampleRate(48000);
        device.setChannelCount(2);
        // These are concurrent lists because the handler adds to them while the test thread reads
        // them.
        final List<AudioBuffer> buffers = new CopyOnWriteArrayList<>();
        final List<Float> peaks = new CopyOnWriteArrayList<>();
        device.startRunning(sampleBuffer -> {
            final AudioBuffer buffer = (AudioBuffer)sampleBuffer;
            float peak = 0;
            for (int i = 0; i < buffer.sampleCount(); ++i)
                peak = Math.max(peak, Math.abs(buffer.sampleBuffer().getFloat(4 * i)));
            // The buffer is kept past the handler only so its format fields can be read later,
            // because its contents are reused.
            buffers.add(buffer);
            peaks.add(peak);
        });
        assertTrue(device.running());
        Thread.sleep(500);
        device.stopRunning();
        assertFalse(device.running());
        assertTrue(buffers.size() >= 2);
        final AudioBuffer buffer = buffers.get(0);
        assertEquals(48000, buffer.sampleRate());
        assertEquals(2, buffer.channelCount());
        // With two interleaved channels every buffer holds whole frames, so the sample count is
        // even.
        assertEquals(0, buffer.sampleCount() % 2);
        assertTrue(peaks.get(1) > 0.9f && peaks.get(1) <= 1f);
        final int count = buffers.size();
        // Recording is driven by real time, not by a looper, so the test sleeps and then checks
        // that the count stayed fixed after stopRunning.
        Thread.sleep(200);
        assertEquals(count, buffers.size());
    }
}
