package ai.evvador.natdevice;

import android.hardware.Camera;

/**
 * NatDevice Camera Callback.
 * This class conforms to `Camera.PreviewCallback`, `Camera.PictureCallback`, and `Camera.ErrorCallback`.
 */
public final class CameraCallback implements
    Camera.PreviewCallback,
    Camera.PictureCallback,
    Camera.ErrorCallback
{

    /**
     * Create a Camera Callback.
     * @param handler Native callback handler.
     * @param context Native callback context.
     */
    public CameraCallback (
        long handler,
        long context
    ) {
        // The two values are opaque to this class and are passed back unchanged to every native
        // callback, so the native side can find its own state.
        this.handler = handler;
        this.context = context;
    }

    /**
     * Camera error handler.
     * @param error Error code.
     * @param camera Camera that encountered the error.
     */
    @Override
    public void onError (
        int error,
        Camera camera
    ) {
        onCameraError(handler, context, error);
    }

    /**
     * Picture callback.
     * @param buffer Pixel buffer.
     * @param camera Camera that produced the photo pixel buffer.
     */
    @Override
    public void onPictureTaken (
        byte[] buffer,
        Camera camera
    ) {
        // Photos and preview frames both go to the same native entry point, so the native side
        // cannot tell them apart from the arguments.
        onPixelBuffer(handler, context, buffer);
    }

    /**
     * Preview callback.
     * @param buffer Pixel buffer.
     * @param camera Camera that produced the preview pixel buffer.
     */
    @Override
    public void onPreviewFrame (
        byte[] buffer,
        Camera camera
    ) {
        onPixelBuffer(handler, context, buffer);
    }

    private final long handler, context;

    native private static void onCameraError (long handler, long context, int error);
    native private static void onPixelBuffer (long handler, long context, byte[] buffer);
}
