/*
 * Lists the system's audio input devices and records float PCM from a chosen one on a background
 * thread. devices() finds the current Application through reflection, asks its AudioManager for
 * inputs and wraps each as an AudioDevice; on any failure it logs and returns an empty array. The
 * format setters only take effect on the next startRunning(). startRunning() opens an AudioRecord
 * and starts a thread that feeds each read to the handler as an AudioBuffer. stopRunning()
 * interrupts that thread and waits for it to release the record, and running() reports whether the
 * thread reference is set.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class AudioDevice implements MediaDevice {

    /**
     * Indexed directly by channelCount, so a count of 1 selects mono and 2 selects stereo; a count
     * outside 0 to 5 throws when recording starts.
     */
    private static final int[] CHANNEL_MASKS = new int[] {0, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_FRONT, 0, 0};


    public static final int ECHO_CANCELLATION_SUPPORTED = 4;


    public static AudioDevice[] devices () {
        try {
            // Get application instance
            Application application = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null);
            // Get input devices
            AudioManager manager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            List<AudioDevice> deviceList = new ArrayList<>();
            for (AudioDeviceInfo device : devices) {
                deviceList.add(new AudioDevice(device));
            }
            return deviceList.toArray(new AudioDevice[0]);
        } catch (Exception ex) {
            Log.e("EvvaDor", "Failed to inspect device for microphones", ex);
            return new AudioDevice[0];
        }
    }

    private AudioDevice (final AudioDeviceInfo deviceInfo) {
        this.device = deviceInfo;
        // Defaults of 44100 Hz mono, used unless the setters change them before startRunning().
        this.sampleRate = 44100;
        this.channelCount = 1;
    }

    public int channelCount () { return this.channelCount; }

    public boolean echoCancellation () {
        return this.device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || this.device.getType() == AudioDeviceInfo.TYPE_TELEPHONY;
    }

    @Override
    public int flags () {
        // Bit 1 marks a built-in microphone and bit 4 echo cancellation, so a Bluetooth SCO
        // headset yields 4 and a built-in mic yields 1.
        int flags = this.device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC ? 1 : 0;
        flags |= echoCancellation() ? ECHO_CANCELLATION_SUPPORTED : 0;
        return flags;
    }

    @Override
    public String name () { return device.getProductName().toString(); }

    @Override
    public boolean running () { return this.recordingThread != null; }

    public int sampleRate () { return this.sampleRate; }

    public void setChannelCount (final int channelCount) { this.channelCount = channelCount; }

    public void setEchoCancellation (final boolean echoCancellation) { }

    public void setSampleRate (final int sampleRate) { this.sampleRate = sampleRate; }

    @Override
    public void startRunning (final SampleBufferHandler handler) {
        synchronized (this) {
            // Create record
            final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_MASKS[channelCount], AudioFormat.ENCODING_PCM_FLOAT);
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, CHANNEL_MASKS[channelCount], AudioFormat.ENCODING_PCM_FLOAT, bufferSize);
            audioRecord.setPreferredDevice(device);
            final AudioTimestamp audioTimestamp = new AudioTimestamp();
            // When the record fails to initialize no thread is created, so running() stays false.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            } else {
                Log.e("EvvaDor", "AudioDevice " + uniqueID() + " failed to acquire hardware connection with error state: " + audioRecord.getState());
                return;
            }
            // Log
            Log.v("EvvaDor", "AudioDevice " + uniqueID() + " started recording with format: " + audioRecord.getSampleRate() + "Hz " + audioRecord.getChannelCount() + "ch");
            // Start recording
            recordingThread = new Thread(() -> {
                // Create buffer
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // One direct buffer is cleared and refilled on every read, so each AudioBuffer
                // handed out shares the same memory as the next read.
                final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                // Buffer audio
                while (true) {
                    // Read frames
                    buffer.clear();
                    // Non-blocking read returns a byte count; zero means no data yet, and the loop
                    // just checks for interruption and reads again.
                    final int status = audioRecord.read(buffer, buffer.capacity(), AudioRecord.READ_NON_BLOCKING);
                    if (status > 0) {
                        // Bytes to float samples: 3528 bytes give 882 samples.
                        final int sampleCount = status / Float.BYTES;
                        audioRecord.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                        final AudioBuffer audioBuffer = new AudioBuffer(buffer, sampleCount, audioRecord.getSampleRate(), audioRecord.getChannelCount(), audioTimestamp.nanoTime);
                        handler.onSampleBuffer(audioBuffer);
                    } else if (status < 0) {
                        Log.e("EvvaDor", "AudioDevice " + uniqueID() + " failed to read samples with error: " + status);
                        recordingThread = null;
                        break;
                    }
                    // Interruption is only checked after a read, so stopping takes effect at most
                    // one read later.
                    if (Thread.currentThread().isInterrupted()) break;
                }
                // Stop recording
                audioRecord.stop();
                // The record is stopped and released on this thread, after the loop ends either by
                // interruption or by a read error.
                audioRecord.release();
                recordingThread = null;
                Log.v("EvvaDor", "AudioDevice " + uniqueID() + " stopped recording");
            }, "NatDevice AudioDevice Thread");
            recordingThread.start();
        }
    }

    @Override
    public void stopRunning () {
        synchronized (this) {
            try {
                final Thread thread = recordingThread;
                // Join waits until the thread has released the AudioRecord; when no thread exists
                // the resulting exception is caught and logged.
                thread.interrupt();
                thread.join();
            } catch (Exception ex) {
                Log.e("EvvaDor", "AudioDevice " + uniqueID() + " failed to stop recording", ex);
            } finally {
                recordingThread = null;
            }
        }
    }

    @Override
    public String uniqueID () { return device.getId() + ""; }

    private final AudioDeviceInfo device;
    private int sampleRate, channelCount;
    /**
     * Volatile because the recording thread clears it while running() and stopRunning() read it
     * from other threads.
     */
    private volatile Thread recordingThread;
}
