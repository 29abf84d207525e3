/*
 * Carries one block of interleaved float PCM audio with its format and capture time, as handed to
 * a SampleBufferHandler; it only reports the values its package-private constructor was given and
 * computes nothing. The frame count is sampleCount divided by channelCount, so 960 samples over 2
 * channels are 480 frames, which at 48000 Hz span 10 ms.
 */
package api.natsuite.natdevice;

import java.nio.ByteBuffer;

/**
 * Float PCM samples read from an AudioDevice. The buffer is reused by the device, so its contents
 * are only valid while the handler runs.
 */
public final class AudioBuffer {

    /**
     * Only code in this package can build one, and the sample buffer is held by reference, not
     * copied.
     */
    AudioBuffer (final ByteBuffer sampleBuffer, final int sampleCount, final int sampleRate, final int channelCount, final long timestamp) {
        this.sampleBuffer = sampleBuffer;
        this.sampleCount = sampleCount;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.timestamp = timestamp;
    }

    /**
     * Get the sample buffer.
     * @return Interleaved float samples in native byte order.
     */
    public ByteBuffer sampleBuffer () {
        // Each float takes four bytes, so sample i starts at byte offset 4 * i.
        return sampleBuffer;
    }

    /**
     * Get the number of samples in the buffer, counted across all channels.
     * @return Sample count.
     */
    public int sampleCount () {
        return sampleCount;
    }

    /**
     * Get the sample rate.
     * @return Sample rate (Hz).
     */
    public int sampleRate () {
        return sampleRate;
    }

    /**
     * Get the channel count.
     * @return Channel count.
     */
    public int channelCount () {
        return channelCount;
    }

    /**
     * Get the timestamp of the buffer.
     * @return Timestamp (ns).
     */
    public long timestamp () {
        return timestamp;
    }

    private final ByteBuffer sampleBuffer;
    private final int sampleCount, sampleRate, channelCount;
    private final long timestamp;
}
