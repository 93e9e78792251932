/*
 * Runs a voice-authentication screen on top of an SDK capture fragment. One button starts and
 * stops recording. While recording, a handler loop reads the amplitude and scales an indicator
 * view, and prevGrowTo carries the last scale from one animation step to the next. SDK callbacks
 * for quality check, authentication result, server failure, timeout and pause reset the button,
 * then restore the prompt and re-enable it after a delay on the shared handler. A pause during
 * recording is kept in a flag, so recording restarts on resume or when the fragment becomes
 * visible again.
 */
package com.qualevik.custom_ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.common.Fonts;
import com.qualevik.custom_ui.R;
import com.qualevik.sdk.voiceauthenticator.capture.AuthenticateVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.capture.AuthenticationResult;
import com.qualevik.sdk.voiceauthenticator.capture.QualityCheckResult;

public class CustomAuthenticateVoiceFragment extends AuthenticateVoiceFragment {
    /**
     * How long an error text stays on screen before the delayed runnables restore the prompt and
     * re-enable the record button.
     */
    private static final int ERROR_MESSAGE_DELAY_MILLIS = 3500;

    private Button voiceIndicator;
    private TextView recordInstructions, recordPhrase;
    private Button recordButton;
    private Button microphone;

    /**
     * Scale the indicator was last animated to, so each grow step starts where the previous one
     * ended; stopMicAnimation sets it back to 1.0.
     */
    private float prevGrowTo;
    private boolean visible;
    /**
     * Set by onPauseRecording and cleared by whichever of onResume or onVisible(true) restarts
     * recording first, so the restart happens once.
     */
    private boolean pausedWhileRecording;

    /**
     * Leaves the button enabled so the same press can stop the recording.
     */
    private void activateMicButton() {
        recordButton.setEnabled(true);
        recordButton.setText(R.string.stop_recording);
        if (microphone != null) {
            microphone.setBackgroundResource(R.drawable.active_mic_icon);
        }
    }

    private void doStartRecording() {
        activateMicButton();
        // DEFAULT_RECORD_TIMEOUT is not declared here, so it comes from the SDK superclass.
        startRecording(DEFAULT_RECORD_TIMEOUT);
        runRecordingAnimation();
    }

    private void doStopRecording() {
        resetMicButton();
        stopRecording();
    }

    /**
     * Leaves the button disabled; it is enabled again only by activateMicButton or by the delayed
     * runnables in the failure callbacks.
     */
    private void resetMicButton() {
        recordButton.setText(R.string.start_recording);
        recordButton.setEnabled(false);
        stopMicAnimation();
        if (microphone != null) {
            microphone.setBackgroundResource(R.drawable.mic_icon);
        }
    }

    private void runRecordingAnimation() {
        // Resets the start scale so the first grow step begins from normal size.
        this.prevGrowTo = 1.0f;

        // First poll after 200 ms, then every 40 ms to match the animation length; the runnable
        // reposts itself only while isRecording() holds, so the loop ends by itself once recording
        // stops.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isRecording()) {
                    int amplitude = getRecordingAmplitude();
                    if (voiceIndicator != null) {
                        startMicAnimation(amplitude);
                    }
                    handler.postDelayed(this, 40);
                }
            }
        }, 200);
    }

    private void startMicAnimation(int amplitude) {
        // Maps amplitude to scale, e.g. 1000 gives 1.2 and 2500 gives 1.5; the cap means any
        // amplitude above 2500 also gives 1.5.
        float growTo = 1 + (amplitude / 5000.0f);
        if (growTo > 1.5) {
            growTo = 1.5f;
        }
        ObjectAnimator growAnimatorX = ObjectAnimator.ofFloat(voiceIndicator, "scaleX", prevGrowTo, growTo);
        ObjectAnimator growAnimatorY = ObjectAnimator.ofFloat(voiceIndicator, "scaleY", prevGrowTo, growTo);

        AnimatorSet growAnimatorSet = new AnimatorSet();
        growAnimatorSet.playTogether(growAnimatorX, growAnimatorY);
        // Same 40 ms as the poll interval, so each step ends about when the next one starts.
        growAnimatorSet.setDuration(40);
        growAnimatorSet.setInterpolator(new LinearInterpolator());
        prevGrowTo = growTo;
        growAnimatorSet.start();
    }

    private void startStopRecording() {
        if (isRecording()) {
            doStopRecording();
        } else {
            doStartRecording();
        }
    }

    private void stopMicAnimation() {
        ObjectAnimator shrinkAnimatorX = ObjectAnimator.ofFloat(voiceIndicator, "scaleX", prevGrowTo, 1.0f);
        ObjectAnimator shrinkAnimatorY = ObjectAnimator.ofFloat(voiceIndicator, "scaleY", prevGrowTo, 1.0f);

        AnimatorSet shrinkAnimatorSet = new AnimatorSet();
        shrinkAnimatorSet.playTogether(shrinkAnimatorX, shrinkAnimatorY);
        // A 1 ms duration makes the indicator snap back to normal size rather than shrink visibly.
        shrinkAnimatorSet.setDuration(1);
        shrinkAnimatorSet.setInterpolator(new LinearInterpolator());
        prevGrowTo = 1.0f;
        shrinkAnimatorSet.start();
    }

    @Override
    protected void onAuthenticationResult(AuthenticationResult authenticationResult) {
        // Only a failed verification changes the UI here; a verified result is left entirely to
        // the superclass flow.
        if (!authenticationResult.isVerified()) {
            showMessage(R.string.voice_verify_failed, false);
            resetMicButton();
            // resetMicButton left the button disabled; it is enabled again only after the failure
            // message has been shown for the delay.
            handler.postDelayed(new Runnable() {
                public void run() {
                    recordInstructions.setText(R.string.enter_voice_auth);
                    recordButton.setEnabled(true);
                }
            }, ERROR_MESSAGE_DELAY_MILLIS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_authenticate_voice, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        this.voiceIndicator = view.findViewById(R.id.voice_indicator);
        this.recordInstructions = view.findViewById(R.id.voice_info);
        this.recordInstructions.setTypeface(Fonts.getInstance(getContext()).getGtwalsheimproregularTypeface());
        this.recordPhrase = view.findViewById(R.id.record_phrase);
        this.recordPhrase.setTypeface(Fonts.getInstance(getContext()).getGtwalsheimproboldTypeface());

        this.recordButton = view.findViewById(R.id.record_button);
        this.recordButton.setTypeface(Fonts.getInstance(getContext()).getMontserratRegularTypeface());
        // The single button toggles, and startStopRecording asks the SDK whether it is currently
        // recording.
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopRecording();
            }
        });

        // The microphone image may be absent from the layout, so every use of it checks for null.
        this.microphone = view.findViewById(R.id.active_mic_image);

        return view;
    }

    @Override
    protected void onPauseRecording() {
        pausedWhileRecording = true;
        resetMicButton();
    }

    @Override
    protected void onRecorderTimeout() {
        resetMicButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unmanaged fragment restarts on resume; a managed one restarts only if it is currently
        // visible, and otherwise waits for onVisible(true).
        if (pausedWhileRecording && (!isManaged() || (isManaged() && this.visible))) {
            pausedWhileRecording = false;
            doStartRecording();
        }
    }

    @Override
    protected void onServerAuthenticationFailed(final int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        vibrate();
        // The phrase is rewritten along with the prompt, because the quality-check path also
        // rewrites it.
        handler.postDelayed(new Runnable() {
            public void run() {
                resetMicButton();
                recordInstructions.setText(R.string.enter_voice_auth);
                recordPhrase.setText("\"" + getPhrase() + "\"");
                recordButton.setEnabled(true);
            }
        }, ERROR_MESSAGE_DELAY_MILLIS);
    }

    @Override
    protected void onVisible(boolean visible) {
        super.onVisible(visible);

        this.visible = visible;
        if (visible) {
            if (pausedWhileRecording) {
                pausedWhileRecording = false;
                doStartRecording();
            }
        }
    }

    @Override
    protected void onVoiceInitialized() {
        recordPhrase.setText("\"" + getPhrase() + "\"");
    }

    @Override
    protected void onVoiceQualityChecked(QualityCheckResult qualityCheckResult, final byte[] audioData) {
        // A non-zero error code rejects the recording and lets the user try again after the delay;
        // zero sends the same audio on to authenticateVoice.
        if (qualityCheckResult.getErrorCode() != 0) {
            vibrate();
            resetMicButton();
            recordPhrase.setText("\"" + getPhrase() + "\"");
            recordInstructions.setText(R.string.record_error);
            handler.postDelayed(new Runnable() {
                public void run() {
                    recordInstructions.setText(R.string.enter_voice_auth);
                    recordButton.setEnabled(true);
                }
            }, ERROR_MESSAGE_DELAY_MILLIS);
        } else {
            authenticateVoice(audioData);
        }
    }

    @Override
    protected void showMessage(int messageId, boolean error) {
        // Implement error or processing in progress indicator here if wanted
        if (this.getString(messageId).length() > 0) {
            recordInstructions.setText(messageId);
        }
    }

    @Override
    protected void showMessage(String message, boolean error) {
        // Implement error or processing in progress indicator here if wanted
        if (message.length() > 0) {
            recordInstructions.setText(message);
        }
    }

}
