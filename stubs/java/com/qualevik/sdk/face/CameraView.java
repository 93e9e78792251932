// Stand-in for the face engine's camera view (the real engine can't be had): shows the front
// camera's preview through android.hardware.Camera and hands each preview frame on as a YUV (NV21).
package com.qualevik.sdk.face;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Receives the preview frames. */
    public interface FrameListener {
        void onFrame(YUV frame);
    }

    private Camera camera;
    private FrameListener listener;
    private boolean previewWanted;
    private boolean surfaceReady;
    private volatile boolean frameCapture = true;
    private int previewWidth = 640;
    private int previewHeight = 480;

    public CameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    /** While false, frames are not handed on; the preview keeps running. */
    public void setFrameCapture(boolean frameCapture) {
        this.frameCapture = frameCapture;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** Opens the front camera (or the first one) and starts the preview once the surface exists. */
    public void startPreview() {
        previewWanted = true;
        if (camera == null) {
            int count = Camera.getNumberOfCameras();
            for (int id = 0; id < count && camera == null; id++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || id == count - 1) {
                    camera = Camera.open(id);
                }
            }
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Camera.Size size = parameters.getPreviewSize();
            if (size != null) {
                previewWidth = size.width;
                previewHeight = size.height;
            }
            camera.setParameters(parameters);
            camera.setPreviewCallback(this);
        }
        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                // The frames still arrive without a display.
            }
            camera.startPreview();
        }
    }

    public void stopPreview() {
        previewWanted = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FrameListener frameListener = listener;
        if (frameCapture && frameListener != null && data != null) {
            frameListener.onFrame(new YUV(data, previewWidth, previewHeight));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (previewWanted) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
