/*
 * Collects three accepted voice samples and turns them into an enrollment. Each recording goes
 * through checkVoiceQuality, and the engine calls onQualityComplete, which keeps accepted samples
 * in enrollSamples. onVoiceQualityChecked then advances currentStep, and after the third
 * acceptance registerVoice saves the locale and submits the samples. For STANDARD the engine
 * builds a template, and enrollComplete stores it Base64-encoded under the key that
 * VoiceAuthenticator.isEnrolled checks. Other types send the samples, Ogg-compressed by default,
 * through completeCaptureAndRegisterKeys. Enrollment and server errors reset the step counter to
 * 1, while a rejected sample only asks for that step again.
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
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.voiceauthenticator.R;
import com.qualevik.sdk.voiceauthenticator.recording.AudioRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RegisterVoiceFragment extends VoiceFragment implements RegParamDefaults {


    /**
     * Accepted samples in recording order. The list is cleared after the engine reports enrollment
     * or after a non-STANDARD submission returns normally.
     */
    private List<byte[]> enrollSamples = new ArrayList<>();
    /**
     * Starts at 1 and is incremented once per accepted sample. Registration starts when the count
     * goes past totalSteps, after 1→2→3→4.
     */
    private int currentStep = 1;
    private int totalSteps = 3;

    /*
     * 1)Submit Enrolment
     */
    private void submitEnrollment(List<byte[]> samples) {

        if (getType() == Authenticator.Type.STANDARD) {
            // Optional raw sample copies are written before enrollment. If saving fails, only a
            // message is shown and enrollment goes on.
            if (getBooleanExtension("save.enrollment.data", false)) {
                saveEnrollmentSamples(samples);
            }
            // Runs asynchronously; the engine answers through enrollComplete.
            getDaonVoice().enrollAudio(samples, this);
        } else {
            try {
                reportRegistrationInProgress();
                // The samples are passed as a byte[][] in recording order and are cleared only
                // after completeCaptureAndRegisterKeys returns normally.
                completeCaptureAndRegisterKeys(getAdosVoiceData(samples.toArray(new byte[samples.size()][])), R.string.voice_enroll_complete, R.string.voice_enroll_failed, getFragmentFinishDelay());
                enrollSamples.clear();
            } catch (Exception e) {
                e.printStackTrace();
                reportCaptureFailed(e, R.string.voice_enroll_failed);
                captureFailed(2002, e.getLocalizedMessage(), getFragmentFinishDelay());
            }
        }
    }

    /*
     * 1)Save Enrollment Samples
     */
    private void saveEnrollmentSamples(List<byte[]> samples) {
        try {

            SecureStorage secureStorage = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).getSecureStorage();
            // Writes entries 0 to 2, the three samples gathered by the step counter, under the
            // sample keys that VoiceAuthenticator.reset removes.
            secureStorage.write("daon.voice.enrollment.sample1", samples.get(0));
            secureStorage.write("daon.voice.enrollment.sample2", samples.get(1));
            secureStorage.write("daon.voice.enrollment.sample3", samples.get(2));
        } catch (Exception e) {
            Log.d("SAON","Save enrollment samples voice Exception");

            showMessage(getResources().getString(R.string.voice_enroll_saving_samples_failed), false);
        }
    }

    /**
     * Save the language and country used for enrollment.
     */
    private void saveEnrollmentLocale() {
        // The saved keys match the ones AuthenticateVoiceFragment.onActivityCreated reads for the
        // same type, so authentication uses the language and country of enrollment.
        if (getType() == Authenticator.Type.STANDARD) {
            SharedPreference.putString(getContext(), "PREFS_DAON_VoiceLocaleLanguage", getLanguage());
            SharedPreference.putString(getContext(), "PREFS_DAON_VoiceLocaleCountry", getCountryCode());
        } else {
            SharedPreference.putString(getContext(), "PREFS_DAON_ADoSVoiceLocaleLanguage", getLanguage());
            SharedPreference.putString(getContext(), "PREFS_DAON_ADoSVoiceLocaleCountry", getCountryCode());
        }

    }

    @Keep
    @Override
    protected void checkVoiceQuality(byte[] audio) {

        if (getDaonVoice() != null) {

            Log.d("RegisterVoiceFragment", "RegisterVoiceFragment extension text validation:" + getBooleanExtension("text.validation.enabled", VOICE_TEXT_VALIDATION_ENABLED));
            getDaonVoice().setTextValidation(getBooleanExtension("text.validation.enabled", VOICE_TEXT_VALIDATION_ENABLED));
            // Same defaults as authentication: text validation and quality checks are on unless
            // the extensions turn them off.
            getDaonVoice().setQuality(getBooleanExtension("quality.enabled", true));

            getDaonVoice().validateAudioQuality(audio, this);
        }
    }

    @Override
    public void enrollComplete(byte[] enrollmentInfo, int errorCode, String errorMessage) {
        Log.d("RegisterVoiceFragment", "In enrollComplete errorCode:" + errorCode );
        // Samples are dropped whether enrollment succeeded or failed, so a retry starts with an
        // empty list.
        enrollSamples.clear();

        // A detached fragment only logs the result, and nothing is stored.
        if (getContext() != null) {
            if (errorCode == 0) {

                try {

                    // AuthenticateVoiceFragment decodes this Base64 string the same way before
                    // verifying.
                    StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorId()).write("daon.voice.template", Base64.encodeToString(enrollmentInfo,  Base64.DEFAULT));
                    completeRegistration(R.string.voice_enroll_complete, R.string.voice_enroll_failed, getFragmentFinishDelay());
                } catch (Exception e) {
                    showMessage(errorMessage, false);
                    captureFailed(2002, e.getLocalizedMessage(), getFragmentFinishDelay());
                }
            }
            // Runs for both outcomes; onRegistrationResult reacts only to non-zero codes.
            onRegistrationResult(new RegistrationResult(errorCode, errorMessage));
        } else {
            Log.d("RegisterVoiceFragment", "Enroll result after context died");
        }
    }

    public List<byte[]> getEnrollAudio() {
        // Returns the live list, not a copy, so it reflects later additions and the clear after
        // enrollment.
        return enrollSamples;
    }

    /* Fragment Methods */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("RegisterVoiceFragment","OnActivityCreated RegisterVoiceFragment");
        // Registration always uses the device locale; saveEnrollmentLocale saves it for
        // authentication.
        setLanguage(Locale.getDefault().getLanguage());
        setCountryCode(Locale.getDefault().getCountry());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.daon_register_voice, container, false);
        getVoiceUI().init(root);
        return root;
    }

    @Override
    protected void onQualityComplete(HashMap<String, Double> qualityResults, int errorCode, String errorMessage, byte[] audio) {

        // A rejected sample is only logged here. It is not stored, and onVoiceQualityChecked asks
        // for the same step again.
        if (errorCode != 0) {
            Log.d("RegisterVoiceFragment", "in voice quality fail errorCode :" + errorCode + " errorMessage :" + errorMessage);
        }
        else if (getType() == Authenticator.Type.STANDARD) {

            // STANDARD keeps raw PCM for the on-device engine. Other types compress with Vorbis
            // unless "ogg.enabled" is false.
            enrollSamples.add(audio);

        }
        else {
            if (getBooleanExtension("ogg.enabled", true)) {
                byte[] oggData = VorbisEncoder.encodePCMData(audio, getSampleRate(), AudioRecorder.channelCount, VOICE_REG_OGG_ENCODER_QUALITY);
                Log.d("RegisterVoiceFragment", "pcmData Size:" + audio.length  + " oggData size:" + oggData.length );
                enrollSamples.add(oggData);
            } else {
                Log.d("RegisterVoiceFragment", "Voice Reg Ogg Compression disabled - using PCM data");
                enrollSamples.add(audio);
            }
         }

        // The sample is added before onVoiceQualityChecked runs, so on the third acceptance the
        // list already holds all three samples when registerVoice submits them.
        QualityCheckResult qualityResult = new QualityCheckResult(qualityResults, errorCode, errorMessage);
        onVoiceQualityChecked(qualityResult, audio);
    }

    /*
     * 4)onRegistrationResult
     */
    protected void onRegistrationResult(RegistrationResult result) {
        if (result.getErrorCode() != 0) {
            showMessage(getVoiceSdkErrorMessage(result.getErrorCode()), false);
            // Restarting at step 1 matches the sample list that enrollComplete has just cleared.
            currentStep = 1;
            getVoiceUI().updateSteps(currentStep, totalSteps);
            getVoiceUI().enablePhrase(getPhrase());
        }
    }

    /*
     * 5)onServerAuthenticationFailed
     */
    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {

        super.onServerAuthenticationFailed(errorCode, errorMessage);
        // Resets the step counter to 1 and re-enables the mic and phrase after the base handling.
        currentStep = 1;
        getVoiceUI().updateSteps(currentStep, totalSteps);
        getVoiceUI().resetMicButton();
        getVoiceUI().enablePhrase(getPhrase());
    }
    @Override
    protected void onVoiceInitialized() {
        super.onVoiceInitialized();
        // Shows the starting step, 1 of 3, once the voice engine is ready.
        getVoiceUI().updateSteps(currentStep, totalSteps);

    }
    /*
     * 3)onVoiceQualityChecked
     */
    @Override
    protected void onVoiceQualityChecked(QualityCheckResult result, byte[] audio) {

        if (result.getErrorCode() != 0) {

            showMessage(getVoiceSdkErrorMessage(result.getErrorCode()), false);

            getVoiceUI().resetMicButton();
            getVoiceUI().enablePhrase(getPhrase());
        } else {
            currentStep++;
            // Example: the third accepted sample raises currentStep from 3 to 4, which exceeds 3,
            // so the phrase is disabled and enrollment begins. Otherwise the UI shows the next
            // step and waits for another recording.
            boolean complete = currentStep > totalSteps;
            if (complete) {
                getVoiceUI().disablePhrase();
                registerVoice();
            } else {
                getVoiceUI().updateSteps(currentStep, totalSteps);
                getVoiceUI().resetMicButton();
                getVoiceUI().enablePhrase(getPhrase());
            }
        }
    }

    /*
     * 2)Register Voice
     */
    protected void registerVoice() {
        saveEnrollmentLocale();
        submitEnrollment(enrollSamples);
    }

    /*
     * 1)Report registration in progress
     */
    protected void reportRegistrationInProgress() {
        showMessage(R.string.voice_enroll, false);
    }
}
