/*
 * Stand-in for the platform's NV21-to-JPEG encoder under Robolectric, where YuvImage.compressToJpeg
 * has no native encoder and returns false. Registered by shadows= in robolectric.properties; on a
 * phone the real YuvImage does this work.
 */
package com.galdevo.mirror.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    /** Converts the NV21 pixels inside the rectangle to RGB and writes them as a JPEG. */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realImage.getYuvData();
        int[] strides = realImage.getStrides();
        int chromaStart = strides[0] * realImage.getHeight();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = rectangle.top + row;
            for (int col = 0; col < width; col++) {
                int x = rectangle.left + col;
                int luma = yuv[y * strides[0] + x] & 0xff;
                // Each V, U pair covers two by two pixels.
                int chroma = chromaStart + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
