// Stand-in for the native face engine's frame type (the real engine can't be had): one camera frame as NV21 bytes.
package com.qualevik.sdk.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * One camera frame in NV21 layout: width*height luma bytes, then interleaved V/U at half resolution.
 */
public class YUV {

    private final byte[] data;
    private final int width;
    private final int height;

    public YUV(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Turns the frame into RGB, compresses it to JPEG at the given quality and decodes it again, so
     * the bitmap shows the frame as a JPEG would.
     */
    public Bitmap toJPEG(int quality) {
        int[] colors = new int[width * height];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = chroma + (y / 2) * width + (x & ~1);
                float luma = data[y * width + x] & 0xff;
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                colors[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
