package com.cyretro.stubs;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the pixels of the phone's camera frames under Robolectric: an ImageReader's
 * YUV_420_888 image has its three planes, blank, sized from the reader's width and height.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowYuvImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject private Image image;
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes () {
        if (planes == null) {
            final int width = image.getWidth(), height = image.getHeight();
            // Every plane has pixel stride 1 and a row stride equal to its width, where a device's
            // U and V planes may have pixel stride 2.
            planes = new Image.Plane[] { plane(width, height), plane(width / 2, height / 2), plane(width / 2, height / 2) };
        }
        return planes;
    }

    private static Image.Plane plane (int width, int height) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height);
        return new Image.Plane() {
            @Override public int getRowStride () { return width; }
            @Override public int getPixelStride () { return 1; }
            @Override public ByteBuffer getBuffer () { return buffer; }
        };
    }
}
