package com.qualevik.sdk.faceauthenticator;

import android.graphics.Bitmap;

import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.controller.capture.BaseFaceController;

/**
 * Frame helpers for the face capture.
 */
public final class YUVTools {

    private YUVTools() {
    }

    /**
     * Turns a camera frame into an upright portrait bitmap. Frames come in the sensor's landscape
     * orientation: with the device upright (rotation 0) a -90 degree turn makes them portrait, and
     * a device already turned by deviceRotation degrees needs that much less.
     *
     * @param deviceRotation the display rotation in degrees (0, 90, 180 or 270)
     */
    public static Bitmap getPortraitBmp(YUV yuv, int deviceRotation) {
        Bitmap bitmap = yuv.toJPEG(100);
        int degrees = (deviceRotation - 90) % 360;
        return degrees == 0 ? bitmap : BaseFaceController.rotateBitmap(bitmap, degrees);
    }
}
