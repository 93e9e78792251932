// Stand-in for the native face engine (the real recognition library can't be had). Plain Java:
// it measures the luma of each frame (brightness, contrast, a face where the centre differs from
// the border, frame-to-frame change, an eye band that changes and comes back) and keeps a small
// rotation-independent template in the SecureStorage it is given.
package com.qualevik.sdk.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.qualevik.sdk.crypto.SecureStorage;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class DaonFace {

    public static final int OPTION_QUALITY = 1;
    public static final int OPTION_DEVICE_POSITION = 1 << 1;
    public static final int OPTION_RECOGNITION = 1 << 2;
    public static final int OPTION_LIVENESS = 1 << 3;
    public static final int OPTION_LIVENESS_BLINK = 1 << 4;
    public static final int OPTION_LIVENESS_HMD = 1 << 5;

    /** Secure storage entry of the face template. */
    static final String TEMPLATE = "com.qualevik.sdk.face.rec.key";

    private static final int RINGS = 12;
    private static final float FACE_CONTRAST = 25f;
    private static final int PASSIVE_FRAMES = 3;
    private static final int FROZEN_FRAMES = 10;

    public interface AnalysisCallback {
        void onAnalysisResult(YUV yuv, Result result);

        void onAnalysisError(String error);

        void onAnalysisData(Bundle data);
    }

    private final SecureStorage storage;
    /** The enrolled template, read from the storage once. */
    private float[] enrolledTemplate;
    private int options;
    private float blinkThreshold = 0.4f;

    private int livenessFrames;
    private int movingFrames;
    private int frozenFrames;
    private int[] previousGrid;
    private float eyeBaseline = Float.NaN;
    private boolean eyesChanged;

    public DaonFace(Context context, SecureStorage storage, int options) {
        this.storage = storage;
        this.options = options;
    }

    /** The licence text is accepted as given; the stand-in has no licensed features. */
    public DaonFace(Context context, SecureStorage storage, int options, InputStream licence) {
        this(context, storage, options);
    }

    public synchronized void setConfiguration(Bundle config) {
        blinkThreshold = config.getFloat("blink.settings.threshold", blinkThreshold);
    }

    public synchronized void setOptions(int options) {
        this.options = options;
    }

    /** Each frame carries its own size, so this only has to be accepted. */
    public void setImageSize(int width, int height) {
    }

    public void stop() {
        reset();
    }

    /** Starts liveness tracking afresh. */
    public synchronized void reset() {
        livenessFrames = 0;
        movingFrames = 0;
        frozenFrames = 0;
        previousGrid = null;
        eyeBaseline = Float.NaN;
        eyesChanged = false;
    }

    /** Analyses one frame and answers on the calling thread. */
    public void analyze(YUV yuv, AnalysisCallback callback) {
        callback.onAnalysisResult(yuv, analyze(yuv));
    }

    private synchronized Result analyze(YUV yuv) {
        Face face = Face.find(yuv.getData(), yuv.getWidth(), yuv.getHeight());
        boolean liveness = (options & OPTION_LIVENESS) != 0 && face != null;
        boolean blink = false;
        if (!liveness) {
            reset();
        } else {
            livenessFrames++;
            int[] grid = face.grid();
            if (previousGrid != null) {
                float change = meanDifference(grid, previousGrid);
                frozenFrames = change < 0.5f ? frozenFrames + 1 : 0;
                if (change >= 0.5f && change < 40f) {
                    movingFrames++;
                }
            }
            previousGrid = grid;
            if ((options & OPTION_LIVENESS_BLINK) != 0) {
                blink = trackEyes(face);
            }
        }
        Result.LivenessResult livenessResult = new Result.LivenessResult(frozenFrames >= FROZEN_FRAMES,
                livenessFrames, liveness && movingFrames >= PASSIVE_FRAMES, blink);
        RecognitionResult recognition = (options & OPTION_RECOGNITION) == 0 ? null
                : face == null ? new RecognitionResult(0f, "No face found", null) : compare(face);
        Result result = new Result(face != null, face == null || face.upright(), false,
                face == null ? new Result.QualityResult(0f, 0f, false, false, false, false, 0f)
                        : face.quality(eyesChanged ? 0.5f : 1f), livenessResult, recognition);
        result.getBundle().putBoolean("liveness", liveness);
        return result;
    }

    /**
     * A blink is the eye band moving away from its open-eye level by more than the threshold
     * (relative to the face-to-eye contrast) and coming back to it.
     */
    private boolean trackEyes(Face face) {
        float band = face.eyeBand();
        if (Float.isNaN(eyeBaseline)) {
            eyeBaseline = band;
            return false;
        }
        float closed = Math.abs(band - eyeBaseline) / Math.max(20f, Math.abs(face.mean - eyeBaseline));
        if (!eyesChanged) {
            if (closed > blinkThreshold) {
                eyesChanged = true;
            } else {
                eyeBaseline = 0.8f * eyeBaseline + 0.2f * band;
            }
            return false;
        }
        if (closed < blinkThreshold / 2) {
            eyesChanged = false;
            return true;
        }
        return false;
    }

    /** Makes a template from the portrait image and keeps it; not enrolled when no face is found. */
    public Result enroll(Bitmap portrait) {
        int width = portrait.getWidth();
        int height = portrait.getHeight();
        int[] pixels = new int[width * height];
        portrait.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        Face face = Face.find(luma, width, height);
        boolean enrolled = false;
        if (face != null) {
            float[] template = face.template();
            ByteBuffer buffer = ByteBuffer.allocate(template.length * 4);
            buffer.asFloatBuffer().put(template);
            try {
                storage.write(TEMPLATE, buffer.array());
                enrolledTemplate = template;
                enrolled = true;
            } catch (Exception e) {
                enrolled = false;
            }
        }
        return new Result(face != null, true, enrolled,
                face == null ? new Result.QualityResult(0f, 0f, false, false, false, false, 0f) : face.quality(1f),
                new Result.LivenessResult(false, 0, false, false), null);
    }

    /** Compares the frame's face with the enrolled template. */
    public RecognitionResult recognize(YUV yuv) {
        Face face = Face.find(yuv.getData(), yuv.getWidth(), yuv.getHeight());
        if (face == null) {
            return new RecognitionResult(0f, "No face found", null);
        }
        return compare(face);
    }

    private RecognitionResult compare(Face face) {
        float[] enrolled = readTemplate();
        if (enrolled == null) {
            return new RecognitionResult(0f, "No face enrolled", face.position);
        }
        float[] template = face.template();
        double sum = 0;
        for (int i = 0; i < template.length; i++) {
            double d = template[i] - enrolled[i];
            sum += d * d;
        }
        double rms = Math.sqrt(sum / template.length) / 16.0;
        float score = (float) (1.0 / (1.0 + rms * rms));
        return new RecognitionResult(score, score > 0.5f ? "Face matches" : "Face does not match", face.position);
    }

    private synchronized float[] readTemplate() {
        if (enrolledTemplate != null) {
            return enrolledTemplate;
        }
        try {
            byte[] bytes = storage.read(TEMPLATE);
            if (bytes == null || bytes.length != 2 * RINGS * 4) {
                return null;
            }
            float[] template = new float[2 * RINGS];
            ByteBuffer.wrap(bytes).asFloatBuffer().get(template);
            enrolledTemplate = template;
            return template;
        } catch (Exception e) {
            return null;
        }
    }

    private static float meanDifference(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return (float) sum / a.length;
    }

    /**
     * A face found in a luma plane: the pixels on the centre's side of the level halfway between
     * the centre and the border.
     */
    private static final class Face {
        final byte[] luma;
        final int width;
        final int height;
        final int step;
        final float border;
        final float mean;
        final Rect position;

        private Face(byte[] luma, int width, int height, int step, float border, float mean, Rect position) {
            this.luma = luma;
            this.width = width;
            this.height = height;
            this.step = step;
            this.border = border;
            this.mean = mean;
            this.position = position;
        }

        int at(int x, int y) {
            return luma[y * width + x] & 0xff;
        }

        static Face find(byte[] luma, int width, int height) {
            if (luma == null || width < 16 || height < 16 || luma.length < width * height) {
                return null;
            }
            int step = Math.max(1, Math.min(width, height) / 160);
            int margin = Math.min(width, height) / 10;
            float centreRadius = Math.min(width, height) * 0.2f;
            long borderSum = 0, centreSum = 0;
            int borderCount = 0, centreCount = 0;
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int v = luma[y * width + x] & 0xff;
                    if (x < margin || y < margin || x >= width - margin || y >= height - margin) {
                        borderSum += v;
                        borderCount++;
                    } else if (Math.hypot(x - width / 2.0, y - height / 2.0) < centreRadius) {
                        centreSum += v;
                        centreCount++;
                    }
                }
            }
            float border = (float) borderSum / Math.max(1, borderCount);
            float centre = (float) centreSum / Math.max(1, centreCount);
            if (Math.abs(centre - border) < FACE_CONTRAST) {
                return null;
            }
            float level = (centre + border) / 2;
            boolean brighter = centre > border;
            int left = width, top = height, right = -1, bottom = -1;
            long faceSum = 0;
            int faceCount = 0;
            for (int y = margin; y < height - margin; y += step) {
                for (int x = margin; x < width - margin; x += step) {
                    int v = luma[y * width + x] & 0xff;
                    if ((v > level) == brighter) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                        faceSum += v;
                        faceCount++;
                    }
                }
            }
            if (faceCount == 0) {
                return null;
            }
            return new Face(luma, width, height, step, border, (float) faceSum / faceCount,
                    new Rect(left, top, right + 1, bottom + 1));
        }

        /** Mean luma of the face pixels inside the box, -1 when there are none. */
        float meanIn(int left, int top, int right, int bottom) {
            long sum = 0;
            int count = 0;
            for (int y = Math.max(0, top); y < Math.min(height, bottom); y += step) {
                for (int x = Math.max(0, left); x < Math.min(width, right); x += step) {
                    sum += at(x, y);
                    count++;
                }
            }
            return count == 0 ? -1 : (float) sum / count;
        }

        /** bestFactor lowers the best-image score of a frame taken mid-blink. */
        Result.QualityResult quality(float bestFactor) {
            Rect r = position;
            float contrast = Math.abs(mean - border);
            float offset = (float) Math.hypot(r.exactCenterX() - width / 2f, r.exactCenterY() - height / 2f);
            float exposureTerm = Math.max(0f, 1f - Math.abs(mean - 140f) / 140f);
            float contrastTerm = Math.min(1f, contrast / 60f);
            float centredTerm = Math.max(0f, 1f - offset / (0.5f * Math.min(width, height)));
            float score = 0.4f * exposureTerm + 0.3f * contrastTerm + 0.3f * centredTerm;
            long gradient = 0;
            int count = 0;
            for (int y = r.top; y < r.bottom; y += step) {
                for (int x = r.left + step; x < r.right; x += step) {
                    gradient += Math.abs(at(x, y) - at(x - step, y));
                    count++;
                }
            }
            float sharpness = (float) gradient / Math.max(1, count);
            float leftHalf = meanIn(r.left, r.top, r.centerX(), r.bottom);
            float rightHalf = meanIn(r.centerX(), r.top, r.right, r.bottom);
            float aspect = (float) r.width() / Math.max(1, r.height());
            return new Result.QualityResult(score, score * bestFactor * Math.min(1f, 0.5f + sharpness / 8f),
                    Math.abs(leftHalf - rightHalf) < 40f, mean >= 70f && mean <= 210f,
                    aspect > 0.6f && aspect < 1.7f && centredTerm > 0.6f, sharpness >= 1f,
                    0.4f * Math.min(r.width(), r.height()));
        }

        /**
         * Frames come in the sensor's landscape orientation, and a -90 degree turn makes them
         * portrait, so the top of the face (the eyes) lies right of its centre.
         */
        float eyeBand() {
            Rect r = position;
            int halfWidth = r.width() / 2;
            return meanIn(r.centerX() + halfWidth / 6, r.top + r.height() / 5,
                    r.centerX() + halfWidth * 3 / 5, r.bottom - r.height() / 5);
        }

        /** Upright when the upper half of the face (eyes, brows) is not lighter than the lower. */
        boolean upright() {
            Rect r = position;
            return meanIn(r.centerX(), r.top, r.right, r.bottom) <= meanIn(r.left, r.top, r.centerX(), r.bottom) + 5f;
        }

        /** A coarse 16 x 16 luma grid of the frame, for frame-to-frame change. */
        int[] grid() {
            int[] grid = new int[256];
            for (int i = 0; i < 256; i++) {
                grid[i] = at((i % 16) * (width - 1) / 15, (i / 16) * (height - 1) / 15);
            }
            return grid;
        }

        /**
         * Mean and spread of the luma in rings around the face centre, less the overall mean:
         * the same after the frame is turned, and after an even change of brightness.
         */
        float[] template() {
            float cx = position.exactCenterX();
            float cy = position.exactCenterY();
            float ringWidth = Math.min(width, height) * 0.4f / RINGS;
            double[] sum = new double[RINGS];
            double[] squares = new double[RINGS];
            int[] count = new int[RINGS];
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int ring = (int) (Math.hypot(x - cx, y - cy) / ringWidth);
                    if (ring < RINGS) {
                        int v = at(x, y);
                        sum[ring] += v;
                        squares[ring] += v * v;
                        count[ring]++;
                    }
                }
            }
            float[] template = new float[2 * RINGS];
            double total = 0;
            for (int i = 0; i < RINGS; i++) {
                double m = count[i] == 0 ? 0 : sum[i] / count[i];
                template[i] = (float) m;
                template[RINGS + i] = count[i] == 0 ? 0f : (float) Math.sqrt(Math.max(0, squares[i] / count[i] - m * m));
                total += m;
            }
            for (int i = 0; i < RINGS; i++) {
                template[i] -= (float) (total / RINGS);
            }
            return template;
        }
    }
}
