/*
 * Common contract of microphones and cameras: startRunning hands every produced sample buffer to
 * the handler until stopRunning, and running() reports which state holds.
 */
package api.natsuite.natdevice;

/**
 * A device that streams media samples, such as a microphone or a camera.
 */
public interface MediaDevice {

    /**
     * Receives each sample buffer that a running device produces: an AudioBuffer or a CameraImage.
     */
    interface SampleBufferHandler {
        void onSampleBuffer (Object sampleBuffer);
    }

    int flags ();

    String name ();

    boolean running ();

    void startRunning (SampleBufferHandler handler);

    void stopRunning ();

    String uniqueID ();
}
