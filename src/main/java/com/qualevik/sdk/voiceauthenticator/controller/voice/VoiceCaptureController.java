package com.qualevik.sdk.voiceauthenticator.controller.voice;

import android.content.Context;

import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

/**
 * The voice controller that AdosVoiceController runs: VoiceController's engine set-up, recording
 * and quality checks for the capture controller that owns it.
 */
class VoiceCaptureController extends VoiceController {

    VoiceCaptureController(CaptureControllerProtocol captureController, Context context) {
        super(captureController, context);
    }
}
