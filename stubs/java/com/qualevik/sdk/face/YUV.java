// Stand-in for the native face engine's frame type (the real engine can't be had): one camera frame as NV21 bytes.
package com.qualevik.sdk.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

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
     * Compresses the frame to JPEG at the given quality and decodes it again, so the bitmap shows
     * the frame as a JPEG would.
     */
    public Bitmap toJPEG(int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, width, height, null)
                .compressToJpeg(new Rect(0, 0, width, height), quality, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
