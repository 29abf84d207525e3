package api.natsuite.natdevice;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CameraImage {

    /**
     * The result may be null. In that case metadata() always returns false.
     */
    CameraImage (final Image image, final TotalCaptureResult result, final CameraCharacteristics characteristics) {
        this.image = image;
        this.result = result;
        this.characteristics = characteristics;
    }

    /**
     * Get the pixel buffer height.
     * @return Pixel buffer height.
     */
    public int height () {
        return image.getHeight();
    }

    /**
     * Get metadata from the CameraImage.
     * @param type Image metadata type.
     * @param destinationBuffer Buffer to copy image metadata to. This MUST have sufficient capacity on entry.
     */
    public boolean metadata (final int type, final ByteBuffer destinationBuffer) {
        if (result == null) return false;
        // This changes the byte order of the caller's buffer. Values are written at its current
        // position, and that position is not advanced.
        destinationBuffer.order(ByteOrder.nativeOrder());
        switch (type) {
        case INTRINSIC_MATRIX:
            final float[] matrix = result.get(CaptureResult.LENS_INTRINSIC_CALIBRATION);
            if (matrix == null) return false;
            // [fx, fy, cx, cy, s] gives fx s cx / 0 fy cy / 0 0 1, written column by column.
            destinationBuffer.asFloatBuffer().put(new float[] {
                matrix[0], 0, 0,
                matrix[4], matrix[1], 0,
                matrix[2], matrix[3], 1
            });
            break;
        // Bias in EV is the compensation index times the step size. For example, an index of 2
        // with a step of 1/3 gives about 0.667.
        case EXPOSURE_BIAS:
            final Integer compensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            if (compensation == null) return false;
            destinationBuffer.asFloatBuffer().put(compensation * step);
            break;
        case EXPOSURE_DURATION:
            final Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureTime == null) return false;
            // Converts nanoseconds to seconds. For example, 16,666,667 ns gives about 0.0167 s.
            destinationBuffer.asFloatBuffer().put(exposureTime / 1e9f);
            break;
        case FOCAL_LENGTH:
            final Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            if (focalLength == null) return false;
            destinationBuffer.asFloatBuffer().put(focalLength);
            break;
        case F_NUMBER:
            final Float aperture = result.get(CaptureResult.LENS_APERTURE);
            if (aperture == null) return false;
            destinationBuffer.asFloatBuffer().put(aperture);
            break;
        case ISO:
            final Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (iso == null) return false;
            // The integer sensitivity is written as a float, so every metadata value has the same
            // 4-byte layout.
            destinationBuffer.asFloatBuffer().put(iso);
            break;
        // Types without a case, such as BRIGHTNESS, return false and write nothing.
        default:
            return false;
        }
        return true;
    }

    /**
     * Get a plane from the CameraImage so that you can read the pixel buffer.
     * @param planeIndex Plane index.
     * @return Image plane instance.
     */
    public Image.Plane plane (final int planeIndex) {
        // An index outside 0 to planeCount() - 1 throws.
        return image.getPlanes()[planeIndex];
    }

    /**
     * Get the number of planes in the CameraImage.
     * @return Plane count.
     */
    public int planeCount () {
        return image.getPlanes().length;
    }

    /**
     * Get the presentation timestamp for the CameraImage.
     * @return Presentation timestamp (ns).
     */
    public long timestamp () {
        return image.getTimestamp();
    }

    /**
     * Whether the CameraImage is vertically mirrored.
     */
    public boolean verticallyMirrored () {
        return characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Get the pixel buffer width.
     * @return Pixel buffer width.
     */
    public int width () {
        return image.getWidth();
    }

    /**
     * Type codes accepted by metadata().
     */
    public final static int
        INTRINSIC_MATRIX = 1,
        EXPOSURE_BIAS = 2,
        EXPOSURE_DURATION = 3,
        FOCAL_LENGTH = 4,
        F_NUMBER = 5,   // Lens aperture
        BRIGHTNESS = 6,
        ISO = 7;

    private final Image image;
    private final TotalCaptureResult result;
    private final CameraCharacteristics characteristics;
}
