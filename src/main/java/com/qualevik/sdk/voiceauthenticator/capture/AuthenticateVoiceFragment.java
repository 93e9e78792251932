/*
 * Drives one voice verification attempt from recorded audio to a result. Audio passes through
 * checkVoiceQuality, and the engine calls back onQualityComplete. onVoiceQualityChecked then
 * either reports the quality error or hands the audio to authenticateVoice. For the STANDARD type
 * the engine then calls verifyComplete, which records timing and score and either completes or
 * counts a failure. Other types skip local matching and send the audio, Ogg-compressed by default,
 * through completeCaptureAndRegisterKeys. Locale and recognition threshold are settled in
 * onActivityCreated, and a sample timer is kept in step with recording, pausing and visibility
 * through the timerRunning flag.
 */
package com.qualevik.sdk.voiceauthenticator.capture;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.oggencoder.VorbisEncoder;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.authenticator.util.StopWatch;
import com.qualevik.sdk.voiceauthenticator.R;
import com.qualevik.sdk.voiceauthenticator.recording.AudioRecorder;

import java.util.HashMap;
import java.util.Locale;

public class AuthenticateVoiceFragment extends VoiceFragment implements AuthParamDefaults {

    /**
     * Started just before verifyAudio and stopped in verifyComplete, where it writes the elapsed
     * time into the info extensions.
     */
    private final StopWatch recognitionTimer = new StopWatch("info.recognition.time");
    /**
     * Read once in onActivityCreated and applied to the engine only when the recognition.threshold
     * extension is present.
     */
    private float recognitionThreshold;
    /**
     * Tracks whether startTimer has been called without a matching stopTimer, so pause, resume,
     * visibility and recording changes never start or stop the timer twice.
     */
    private boolean timerRunning;
    /**
     * Last value passed to onVisible. For a managed fragment it decides whether onPause and
     * onResume touch the timer.
     */
    private boolean visible;

    /**
     * Looks for the most specific threshold first. With language "en" and country "US" it tries
     * "en_US.recognition.threshold", then "en.recognition.threshold", then
     * "recognition.threshold", and returns the first one found. Values are parsed with
     * Float.valueOf, so they must be decimal strings. When nothing matches, or the extension check
     * is false, the result is 0.
     */
    private Float readRecognitionThreshold() {
        float threshold = 0;
        if (checkForExtension("recognition.threshold")) {
            Bundle extensions = getExtensions();
            if (extensions != null) {
                    String thresholdStr = extensions.getString(getLanguage()+"_"+getCountryCode() + ".recognition.threshold");
                    if (thresholdStr != null) {
                        return Float.valueOf(thresholdStr);
                    }
                    thresholdStr = extensions.getString(getLanguage() + ".recognition.threshold");
                    if (thresholdStr != null) {
                        return Float.valueOf(thresholdStr);
                    }
                    thresholdStr = extensions.getString("recognition.threshold");
                    if (thresholdStr != null) {
                        threshold = Float.valueOf(thresholdStr);
                    }
            }
        }
        return threshold;
    }
    /*
     * 1)Enable and Reset UI elements
     */
    private void resetVoiceUI() {
        getVoiceUI().resetMicButton();
        getVoiceUI().enablePhrase(getPhrase());
    }

    /*
     *  2)Verify
     */
    @Keep
    protected void authenticateVoice(byte[] audio) {

        try{

            // STANDARD verifies on the device against the stored template. Every other type
            // submits the audio through completeCaptureAndRegisterKeys without local matching.
            if (getType() == Authenticator.Type.STANDARD) {
                // Reads the Base64 template that RegisterVoiceFragment.enrollComplete stored under
                // the same key as VoiceAuthenticator.TEMPLATE.
                String templateStr = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).read("daon.voice.template");
                byte[] template = Base64.decode(templateStr, Base64.DEFAULT);
                    Log.d("Authenticator", "In verifyVoice result setThreshold:" + recognitionThreshold);


                //If recognition threshold has not been set this will result in the default value remaining (set via setAuthenticationOptions)
                if (checkForExtension("recognition.threshold")) {
                    Log.d("Authenticator", "Setting recognition threshold");
                    getDaonVoice().setVerifyThreshold(recognitionThreshold);
                }

                // Started before the engine call so the measured time covers the whole
                // verification up to verifyComplete.
                recognitionTimer.start();
                getDaonVoice().verifyAudio(audio, template, this);
            } else {
                reportAuthenticationInProgress();

                if (getBooleanExtension("ogg.enabled", true)) {
                    // Compresses the PCM recording with quality 0.7, the value RegParamDefaults
                    // uses for registration, at the recorder's sample rate and channel count.
                    // Because "ogg.enabled" defaults to true, raw PCM is sent only when that
                    // extension is false.
                    byte[] oggAudio = VorbisEncoder.encodePCMData(audio, getSampleRate(), AudioRecorder.channelCount, 0.7F);
                    Log.d("Authenticator", "pcmData Size:" + audio.length + " oggData Size:" + oggAudio.length);
                    completeCaptureAndRegisterKeys(getAdosVoiceData(new byte[][]{oggAudio}), R.string.voice_verify_complete, R.string.voice_verify_failed , getFragmentFinishDelay());
                } else {
                    Log.d("Authenticator", "Voice Auth Ogg Compression disabled - using PCM data");
                    completeCaptureAndRegisterKeys(getAdosVoiceData(new byte[][]{audio}), R.string.voice_verify_complete, R.string.voice_verify_failed, getFragmentFinishDelay());
                }
            }

        } catch (Exception e) {
            // Any exception here clears the wait state before the failure is reported, so the UI
            // is not left waiting.
            onAuthenticateWait(false);
            e.printStackTrace();
            reportCaptureFailed(e, R.string.voice_verify_failed);
        }
    }

    /*
     *  1)Check quality and trigger callback onQualityComplete
     */
    @Keep
    @Override
    protected void checkVoiceQuality(byte[] audio) {

        // The wait state is turned on before the engine's asynchronous quality check. It is turned
        // off again on quality errors, on exceptions in authenticateVoice, or in verifyComplete.
        onAuthenticateWait(true);
        if (getDaonVoice() != null) {
            Log.d("Authenticator", "AuthVoice TextValidation:" + getBooleanExtension("text.validation.enabled", VOICE_TEXT_VALIDATION_ENABLED));
            // Text validation and quality checking default to on unless the extensions set them to
            // false, and both are reapplied to the engine before each check.
            getDaonVoice().setTextValidation(getBooleanExtension("text.validation.enabled", VOICE_TEXT_VALIDATION_ENABLED));

            Log.d("Authenticator", "AuthVoice Quality:" + getBooleanExtension("quality.enabled", true));
            getDaonVoice().setQuality(getBooleanExtension("quality.enabled", true));

            getDaonVoice().validateAudioQuality(audio, this);
        }
    }

    @Override
    protected void enableRecordingUI(boolean enable) {

        if (getVoiceUI() == null)
            return;

        if (enable) {
            getVoiceUI().activateMicButton();
            // The animation polls this fragment for recording state and amplitude through the
            // anonymous VoiceRecorder, so it follows the live recorder rather than a snapshot.
            getVoiceUI().startRecordAnimation(new VoiceUI.VoiceRecorder() {
                @Override
                public boolean isRecording() {
                    return AuthenticateVoiceFragment.this.isRecording();
                }

                @Override
                public int getRecordingAmplitude() {
                    return AuthenticateVoiceFragment.this.getRecordingAmplitude();
                }
            });

        } else {
            getVoiceUI().disablePhrase();
        }
    }

    /* Fragment Methods */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // STANDARD and other types keep their enrollment locale under separate preference keys,
        // matching what RegisterVoiceFragment.saveEnrollmentLocale wrote. If nothing was saved,
        // the device locale fills each missing part.
        if (getType() == Authenticator.Type.STANDARD) {
            Log.d("Authenticator","Retrieving Language Locale for Standard Voice Authenticator");
            setLanguage(SharedPreference.getString(getContext(), "PREFS_DAON_VoiceLocaleLanguage"));
            setCountryCode(SharedPreference.getString(getContext(), "PREFS_DAON_VoiceLocaleCountry"));
        } else {
            Log.d("Authenticator","Retrieving Language Locale for ADoS Voice Authenticator");
            setLanguage(SharedPreference.getString(getContext(), "PREFS_DAON_ADoSVoiceLocaleLanguage"));
            setCountryCode(SharedPreference.getString(getContext(), "PREFS_DAON_ADoSVoiceLocaleCountry"));
        }
        if (getLanguage() == null) {
            setLanguage(Locale.getDefault().getLanguage());
        }
        if (getCountryCode() == null) {
            setCountryCode(Locale.getDefault().getCountry());
        }

        // Must follow the locale setup, because the threshold lookup builds its keys from language
        // and country.
        recognitionThreshold = readRecognitionThreshold();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onAttempt(int attempt, boolean isLast) {

        if (isLast) {
           // Only the final attempt shows a warning; earlier attempts pass silently.
           showMessage(R.string.voice_verify_warning, false);
        }
    }

    /*
     * 3)onAuthenticationResult
     */
    protected void onAuthenticationResult(AuthenticationResult result) {
        // A verified result shows nothing here; verifyComplete handles completion.
        if (!result.isVerified()) {
            showMessage(R.string.voice_verify_failed, false);
            resetVoiceUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the threshold and timer flags across configuration changes
        // instead of rebuilding them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.daon_authenticate_voice, container, false);
        getVoiceUI().init(root);
        return root;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stop the sample timer
        if (timerRunning && ((!isManaged()) || (isManaged() && visible))) {
            stopTimer();
            timerRunning = false;
        }
    }

    /*
     * 2)onQualityComplete
     */
    @Override
    public void onQualityComplete(HashMap<String, Double> qualityResults, int errorCode, String errorMessage, byte[] audio) {

        // The result first goes to onVoiceQualityChecked, which starts verification on success or
        // shows the message and resets the UI on failure. The handling below runs only for
        // failures.
        QualityCheckResult qualityResult = new QualityCheckResult(qualityResults, errorCode, errorMessage);
        onVoiceQualityChecked(qualityResult, audio);
        if (errorCode != 0) {
            onAuthenticateWait(false);

            if (getType() == Authenticator.Type.STANDARD) {
                Bundle data = new Bundle();
                data.putInt("errorCode", errorCode);

                // For STANDARD, a rejected sample counts as a failed attempt, with its error code
                // in the bundle. Other types do not count quality failures.
                incrementFailuresAndCheckForLock(data, getFragmentFinishDelay());
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Start the sample timer
        if ((!isAuthenticateWait()) && (!timerRunning) && ((!isManaged()) || (isManaged() && visible))) {
            startTimer();
            timerRunning = true;
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        // Base handling runs first, then the mic and phrase are re-enabled so the user can record
        // again.
        resetVoiceUI();
    }

    @Override
    protected void onVisible(boolean isVisible) {
        super.onVisible(isVisible);

        visible = isVisible;

        // Becoming visible resets the UI and starts the timer only if it is not already running.
        // Becoming hidden stops a running timer.
        if (isVisible) {
            if (!timerRunning) {
                resetVoiceUI();
                startTimer();
                timerRunning = true;
            }
        } else {
            if (timerRunning) {
                stopTimer();
                timerRunning = false;
            }
        }
    }

    /*
     *  3)onVoiceQualityChecked
     */
    @Override
    protected void onVoiceQualityChecked(QualityCheckResult result, byte[] audio) {

        // A non-zero code means the sample was rejected. The message is looked up from that code,
        // and the UI is reset so the user can record again.
        if (result.getErrorCode() != 0) {
            onAuthenticateWait(false);
            showMessage(getVoiceSdkErrorMessage(result.getErrorCode()), false);
            resetVoiceUI();
        } else {
            authenticateVoice(audio);
        }
    }

    /*
     * 1)reportAuthenticationInProgress
     */
    protected void reportAuthenticationInProgress() {
        showMessage(R.string.voice_verify, false);
    }

    @Override
    protected void startRecording(long time) {
        // Recording start and stop keep timerRunning in step, so later pause, resume or visibility
        // changes see the true state.
        super.startRecording(time);
        startTimer();
        timerRunning = true;
    }

    @Override
    protected void stopRecording() {
        super.stopRecording();
        stopTimer();
        timerRunning = false;
    }

    /*
     * 4)verifyComplete
     */
    @Override
    public void verifyComplete(boolean verified, double score, int errorCode, String errorMessage){
        // Clears the wait state and stops the sample timer on every result, even when the fragment
        // has lost its context.
        onAuthenticateWait(false);

        stopTimer();
        timerRunning = false;

        // A null context means the fragment is detached; the result is logged and dropped without
        // touching storage or counters.
        if (getContext() != null) {

            // Elapsed time and score are written to the info extensions before the outcome is
            // handled, so both outcomes carry them.
            recognitionTimer.stop(getInfoExtensions());
            getInfoExtensions().putFloat("info.recognition.score", (float)score);
            onAuthenticationResult(new AuthenticationResult(verified, score, errorCode, errorMessage));
            if (verified) {
                Log.d("Authenticator", "In verifyComplete score :"+ score + " errorCode :" + errorCode + " errorMsg:" + errorMessage );
                // A successful verification removes the same counter preference that
                // VoiceAuthenticator clears as COUNTER.
                SharedPreference.remove(this.getContext(), "PREFS_DAON_VoiceCounter");
                completeCaptureAndRegisterKeys(R.string.voice_verify_complete, R.string.voice_verify_failed, getFragmentFinishDelay());
            } else {
                Log.d("Authenticator", "In verifyComplete result false errorMsg:" + errorMessage );
                // A failure passes the error code and score to the shared failure counting,
                // together with the finish delay.
                Bundle data = new Bundle();
                data.putInt("errorCode", errorCode);
                data.putDouble("score", score);
                incrementFailuresAndCheckForLock(data, getFragmentFinishDelay());
            }
        }else {
            Log.d("Authenticator", "Verify result after context died");
        }
    }
}
