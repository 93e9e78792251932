/*
 * Packages a captured face frame as a JSON payload holding a base64 JPEG and passes it to
 * completeCaptureWithData, with no matching on the device. initialize chooses the capture object
 * by authentication mode, and most protocol methods delegate to it, so initialize must run before
 * any of them. Registration completes only when the capture's last analysis result passes its
 * quality checker. Otherwise code 2009 goes to the enrol listener. Verification stops the capture
 * and then completes with the payload.
 */
package com.qualevik.sdk.faceauthenticator.controller.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;

import com.qualevik.sdk.ados.faceauthenticator.model.FaceData;
import com.qualevik.sdk.authenticator.controller.BaseAdosCaptureController;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.faceauthenticator.YUVTools;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AdosFaceController extends BaseAdosCaptureController implements FaceControllerProtocol {
    
    /**
     * Assigned only in initialize: verify mode gets a VerificationFaceController and any other
     * mode an EnrolmentFaceCapture. Every delegating method dereferences it.
     */
    private BaseFaceController capture;
    /**
     * Turns the FaceData object built in buildPayload into its JSON text.
     */
    private Gson serializer = new Gson();

    @Override
    public void analyzeImage(YUV yuvImage) {
        capture.analyzeFrame(yuvImage);
    }

    @Override
    public void authenticateImage(YUV yuvImage, 
                                  int deviceRotation, 
                                  VerifyResultListener verifyResultListener, 
                                  CaptureCompleteListener completeListener) {
        // A call outside verify mode throws IllegalStateException before any image conversion
        // takes place.
        if (getAuthenticationMode() != ControllerConfiguration.AuthenticationMode.VERIFY) {
            throw new IllegalStateException("The controller is not in verify mode");
        }
        // The YUV frame is turned into a portrait bitmap using deviceRotation before it is
        // encoded.
        Bitmap data = YUVTools.getPortraitBmp(yuvImage, deviceRotation);
        finishVerification(data, completeListener);
    }

    @Override
    public void captureImageForRegistration(ImageCaptureListener dataCaptureListener) {
        capture.notifyImageCaptured(dataCaptureListener);
    }

    @Override
    public List<LivenessType> getDetectedLivenessTypes() {
        return capture.getCompletedLiveness();
    }

    @Override
    public List<LivenessType> getExpectedLivenessTypes() {
        return capture.getLivenessTypes();
    }

    @Override
    public float getRecognitionThreshold() {
        return capture.getRecognitionThreshold();
    }

    @Override
    public void initialize(Context context, Bundle extensions) {
        super.initialize(context, extensions);
        // The mode is read after super.initialize, so the choice of capture object follows the
        // state set by the base initialisation.
        if (getAuthenticationMode() == ControllerConfiguration.AuthenticationMode.VERIFY) {
            capture = new VerificationFaceController(this, context);
        } else {
            capture = new EnrolmentFaceCapture(this, context);
        }
    }

    @Override
    public boolean isLivenessEnabled() {
        return capture.isLivenessEnroll();
    }

    @Override
    public boolean isShowFace() {
        return capture.isShowFace();
    }

    @Override
    public boolean isShowScore() {
        return capture.isShowScore();
    }

    @Override
    public void registerImage(YUV yuvImage, 
                              int deviceRotation, 
                              EnrolResultListener enrolResultListener, 
                              CaptureCompleteListener completeListener) {
        if (getAuthenticationMode() != ControllerConfiguration.AuthenticationMode.ENROL) {
            throw new IllegalStateException("The controller is not in enrol mode");
        }
        // The quality gate checks the result of the last analysed frame, not the image passed in.
        // If no frame has been analysed yet, result is null and the call takes the 2009 branch.
        com.qualevik.sdk.face.Result result = capture.getLastResult();
        if (result != null && capture.getQualityChecker().isQualityImage(result, this)) {
            completeWithBitmap(YUVTools.getPortraitBmp(yuvImage, deviceRotation), completeListener);
        } else if (enrolResultListener != null) {
            enrolResultListener.onEnrolResult(2009, result, yuvImage);
        }
    }

    @Override
    public void resumeAuthenticationProcessing() {
        capture.prepareCapture();
    }

    @Override
    public void resumeRegistrationProcessing() {
        capture.resumeEnrolment();
    }

    @Override
    public void setImageQualityChecker(ImageQualityChecker checker) {
        capture.setQualityChecker(checker);
    }

    @Override
    public void startFaceCapture(int width, int height, FaceAnalysisListener listener) {
        capture.start(width, height, listener);
    }

    @Override
    public void stopFaceCapture() {
        // External stops pass true, while finishVerification passes false.
        capture.stop(true);
    }

    private byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 90 out of 100 and returns the whole stream as one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    private byte[] buildPayload(Bitmap image) {
        FaceData faceData = new FaceData();
        // NO_WRAP keeps line breaks out of the base64 text stored in the JSON string field. The
        // JSON text is then encoded with the platform default charset by getBytes().
        faceData.formatID="jpeg";
        faceData.image = Base64.encodeToString(compressToJpeg(image), Base64.NO_WRAP);
        return serializer.toJson(faceData).getBytes();
    }

    private void finishVerification(Bitmap image, CaptureCompleteListener listener) {
        // The capture is stopped, with false, before the payload is built and handed on.
        capture.stop(false);
        byte[] data = buildPayload(image);
        completeCaptureWithData(data, listener);
    }

    /**
     * Uses the same payload path as verification but leaves the capture running.
     */
    private void completeWithBitmap(Bitmap image, CaptureCompleteListener listener) {
        byte[] data = buildPayload(image);
        completeCaptureWithData(data, listener);
    }
}
