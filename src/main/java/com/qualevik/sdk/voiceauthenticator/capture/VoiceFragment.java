package com.qualevik.sdk.voiceauthenticator.capture;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.ados.voiceauthenticator.model.VoiceData;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.voice.DaonVoice;
import com.qualevik.sdk.voice.DaonVoiceBase;
import com.qualevik.sdk.voice.DaonVoiceCallback;
import com.qualevik.sdk.voice.DaonVoiceException;
import com.qualevik.sdk.voiceauthenticator.R;
import com.qualevik.sdk.voiceauthenticator.recording.AudioRecorder;
import com.qualevik.sdk.voiceauthenticator.recording.Recorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for those fragments intended to capture voice data. This
 * provides some common functionality (error reporting, etc) and implements
 * much of what the client will require in order to record audio.
 *
 * The phrase displayed to the user is taken from the Voice SDK, configured
 * from the languageMapping.json asset.
 */
public abstract class VoiceFragment extends CaptureFragment implements DaonVoiceCallback, ParamDefaults, VoiceUI.VoiceUIListener, VoiceSdkErrorCodes {

    private Context context;
    private VoiceUI voiceUI;
    private AudioRecorder recorder;
    private String language;
    private String countryCode;
    private String phrase;
    private String TAG = "VoiceFragment";
    /** The default timeout of the recording in milliseconds. This is the
     * fixed maximum time that a user will be allowed to record a sample,
     * if they do not explicitly stop the recording of it. */
    protected final int DEFAULT_RECORD_TIMEOUT = 10000;
    // Timeout for registration and authentication from the extras
    private long timeoutMillis;
    //If not defined in the languageMapping json file
    private String phraseText = "My identity is secure because my voice is my passport, verify me.";
    private String model = "EnUs";
    private String phraseId = "P101";
    private String frequency = "16000";
    private DaonVoice daonVoice = null;
    private com.google.gson.Gson serializer = new com.google.gson.Gson();
    private ExplicitPermission explicitPermission = null;
    private HashMap<String, Double> qualityParams = new HashMap<>();
    private Delay finishDelay = Delay.DEFAULT;
    private boolean visible;

    class VoiceInitializer implements Runnable {

        @Override
        public void run() {

            String string = loadLanguageMapping();
            if (string != null) {
                loadLanguageConfig(string);
            }

            if (daonVoice==null) {
                daonVoice = new DaonVoice(context.getApplicationContext(), "", null);
            }

            Log.d(TAG, "VoiceFragment language:"+model+" frequency:"+frequency+" phraseId:"+phraseId);

            // A non-numeric "frequency" in the mapping file throws NumberFormatException here, on
            // the initializer thread, and onVoiceInitialized is then never posted.
            recorder.setSampleRate(Integer.parseInt(frequency));
            if (daonVoice != null) {
                daonVoice.setLanguage(model);
                daonVoice.setFrequency(Integer.parseInt(frequency));
                daonVoice.setPhraseId(phraseId);
                try {
                    phrase = daonVoice.getPhraseText();
                } catch (DaonVoiceException e) {

                }
            }

            // if the SDK gave no phrase, use the display text from the languageMapping file
            if (phrase == null || phrase.isEmpty()) {
                phrase = phraseText;
            }
            Log.d(TAG, "VoiceFragment phrase:"+phrase);

            // Extension thresholds are collected only after the model and frequency are set, and
            // are passed to the SDK only when at least one was found.
            onUpdateQualityParams(qualityParams);

            if (!qualityParams.isEmpty()) {
                Log.d(TAG, "RegisterVoice qualityParams not empty");
                daonVoice.setCustomQualityParams(qualityParams);

                Log.d(TAG, " ####### QUALITY PARAMS #######");
                for (String key : qualityParams.keySet()) {
                    String keyString = key.toString();
                    String valueString = qualityParams.get(key).toString();
                    Log.d(TAG, keyString + " :" + valueString);
                }
            }

            // The result is posted through handler so that enablePhrase runs on that handler's
            // thread, not on the initializer thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVoiceInitialized();
                }
            });
        }
    }

    @Override
    protected String getCounterStorageId() {
        return "PREFS_DAON_VoiceCounter";
    }

    /** Called when the voice fragment has finished its initial setup.
     * Shows the phrase to be spoken. */
    protected void onVoiceInitialized() {
        voiceUI.enablePhrase(phrase);
    }


    /**
     * Gets the current {@link VoiceUI} used by this fragment.
     * @return a {@link VoiceUI} instance.
     */
    public VoiceUI getVoiceUI() {
        return voiceUI;
    }

    /** Called with the recorded audio once the recording has stopped. */
    protected abstract void checkVoiceQuality(byte[] data);

    /** Called after the quality check has been performed by the SDK on a newly-recorded sample.
     * @param qualityLevels The quality levels reported by the SDK.
     * @param errorCode The error code.
     * @param errorMessage The error message.
     * @param data The recorded audio data.
     */
    protected abstract void onQualityComplete(HashMap<String, Double> qualityLevels, int errorCode, String errorMessage, byte[] data);
    
    /** Override this method to handle the result of the voice quality check. */
    protected abstract void onVoiceQualityChecked(QualityCheckResult result, byte[] data);

    /** Called after the recording has been paused; resets the mic button. */
    protected void onPauseRecording() {
        voiceUI.resetMicButton();
    }

    protected void pauseRecording() {
        if (recorder != null)
            recorder.stop();
    }

    protected void onRecorderTimeout() {
        enableRecordingUI(false);
    }

    /**
     * Returns false when there is no recorder.
     */
    protected boolean isRecording() {
        return recorder != null ? recorder.isRecording() : false;
    }

    /**
     * Starts the recorder, notifying the listener when the recording times out.
     * @param recorder_timeoutMillis The amount of time after which the
     * current recording times out, if the user hasn't stopped it.
     */
    private void startRecordingWithTimeout(long recorder_timeoutMillis, final VoiceFragment.RecorderTimeoutListener listener) {

        if (recorder != null) {
            recorder.startWithTimeout(recorder_timeoutMillis, new Recorder.TimeoutListener() {
                @Override
                public void onTimeout() {
                    listener.onTimeout();
                }
            });
        }
    }

    private interface RecorderTimeoutListener {
        void onTimeout();
    }

    /**
     * On timeout the UI is reset first. stopRecording then stops the recorder and sends what was
     * recorded to the quality check, just as a manual stop does.
     */
    private RecorderTimeoutListener createTimeoutListener() {
        return new VoiceFragment.RecorderTimeoutListener() {
            @Override
            public void onTimeout() {
                onRecorderTimeout();
                stopRecording();
            }
        };
    }

    /** Returns the current amplitude of the recorder, or 0 if there is none. */
    protected int getRecordingAmplitude() {
        // Returns 0 when there is no recorder, so the record animation stays flat.
        return recorder != null ? recorder.getSignalLevel() : 0;
    }

    /** Returns the sample rate of the recorder, or the default sample rate if there is none. */
    protected int getSampleRate() {
        return recorder != null ? recorder.getSampleRate() : AudioRecorder.defaultSampleRate;
    }

    /**
     * Updates the state of the mic button and phrase UI elements to
     * indicate whether recording was initiated.
     */
    protected void enableRecordingUI(boolean isEnabled) {
        // A null voiceUI means the fragment is not attached, so there is nothing to update.
        if (voiceUI == null)
            return;

        if (isEnabled) {
            voiceUI.activateMicButton();
            voiceUI.startRecordAnimation(new VoiceUI.VoiceRecorder() {
                @Override
                public int getRecordingAmplitude() {
                    return VoiceFragment.this.getRecordingAmplitude();
                }

                @Override
                public boolean isRecording() {
                    return VoiceFragment.this.isRecording();
                }
            });
        } else {
            voiceUI.resetMicButton();
            voiceUI.disablePhrase();
        }
    }

    /**
     * Gets the voice data for submission to the ADOS for the given audio
     * samples: the samples are Base64-encoded, serialized as voice data of
     * format "ogg" ("wav" when the "ogg.enabled" extension is false) and
     * returned deflate-compressed.
     */
    protected byte[] getAdosVoiceData(byte[][] samples) throws IOException {

        VoiceData voiceData = new VoiceData();
        voiceData.formatID = getBooleanExtension("ogg.enabled", true) ? "ogg" : "wav";
        voiceData.samples = new String[samples.length];
        for (int i = 0; i < samples.length; i++)
            voiceData.samples[i] = android.util.Base64.encodeToString(samples[i], android.util.Base64.NO_WRAP);
        return compress(serializer.toJson(voiceData).getBytes());
    }

    
    /**
     * Returns the delay used when the fragment finishes.
     * @return the finish delay.
     */
    public CaptureFragment.Delay getFragmentFinishDelay() {
        return this.finishDelay;
    }

    public String getPhrase() {
        return phrase;
    }
    
    /**
     * Starts the timer after which the capture fails with a timeout.
     */
    protected void startTimer() {
        // timeoutMillis comes from the "recognition.timeout" extension (default 30000 ms). This is
        // separate from the 10000 ms limit on a single recording.
        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }
    
    protected void stopTimer() {
        handler.removeCallbacks(timeoutRunnable);
    }
    
    /**
     * Override this method to indicate to the user that the attempt has timed
     * out and that he or she will not be able to submit the sample. The fragment
     * will close shortly after this code is triggered.
     */
    protected void reportTimeout() {
        // Report timeout
        showMessage(R.string.voice_verify_timeout, false);
    }
    
    /**
     * Runnable for terminating the fragment after a time period.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            //if the recorder has not finished recording
            if (recorder != null && recorder.isRecording()) {
                recorder.stop();
            }
            
            reportTimeout();
            captureFailed(3, getResources().getString(R.string.voice_verify_timeout), getFragmentFinishDelay());
        }
    };

    /**
     * Returns the message for a Voice SDK error code.
     * @param errorCode The error code.
     * @return a string.
     */
    protected String getVoiceSdkErrorMessage(int errorCode) {
        String errorMsg;

        // The codes fall into three ranges: 0–8 for sample quality, 100–104 for the matcher, and
        // 1000–1002 for internal errors. Any other code is logged and reported as an unknown
        // error.
        switch (errorCode) {
            //voice quality errors
            case DaonVoiceBase.RESULT_PASS:
                errorMsg = getResources().getString(R.string.voice_passed);
                break;
            case DaonVoiceBase.FAILED_TOO_SOFT:
                errorMsg = getResources().getString(R.string.voice_too_soft);
                break;

            case DaonVoiceBase.FAILED_TOO_NOISY:
                errorMsg = getResources().getString(R.string.voice_too_noisy);
                break;

            case DaonVoiceBase.FAILED_TOO_SOFT_SPEECH_CLARITY:
                errorMsg = getResources().getString(R.string.voice_too_soft_speech_clarity);
                break;

            case DaonVoiceBase.FAILED_UTTERANCE_TOO_SHORT:
                errorMsg = getResources().getString(R.string.voice_utterance_too_short);
                break;

            case DaonVoiceBase.FAILED_TOO_LOUD:
                errorMsg = getResources().getString(R.string.voice_too_loud);
                break;

            //additional voice quality errors
            case DaonVoiceBase.FAILED_FILE_IS_CORRUPTED:
                errorMsg = getResources().getString(R.string.voice_file_is_corrupted);
                break;

            case DaonVoiceBase.FAILED_FILE_IS_EMPTY:
                errorMsg = getResources().getString(R.string.voice_file_is_empty);
                break;

            case DaonVoiceBase.FAILED_WRONG_UTTERANCE_DETECTED:
                errorMsg = getResources().getString(R.string.voice_wrong_utterance_detected);
                break;

            //matcher errors
            case DaonVoiceBase.FAILED_UNKNOWN_BACKGROUND_MODEL:
                errorMsg = getResources().getString(R.string.voice_unknown_background_model);
                break;

            case DaonVoiceBase.FAILED_BACKGROUND_MODEL_MISMATCH:
                errorMsg = getResources().getString(R.string.voice_background_model_mismatch);
                break;

            case DaonVoiceBase.FAILED_MULTIPLE_FREQUENCIES:
                errorMsg = getResources().getString(R.string.voice_multiple_frequencies);
                break;

            case DaonVoiceBase.FAILED_UNKNOWN_UTTERANCE_MODEL:
                errorMsg = getResources().getString(R.string.voice_unknown_utterance_model);
                break;

            case DaonVoiceBase.FAILED_UNKNOWN_NONUTTERANCE_MODEL:
                errorMsg = getResources().getString(R.string.voice_unknown_non_utterance_model);
                break;

            //internal errors
            case DaonVoiceBase.ERROR_INCORRECT_PARAMETERS:
                errorMsg = getResources().getString(R.string.voice_incorrect_parameters);
                break;

            case DaonVoiceBase.ERROR_EXCEPTION_OCCURRED:
                errorMsg = getResources().getString(R.string.voice_unknown_error);
                break;

            case DaonVoiceBase.ERROR_NOT_INITIALIZED:
                errorMsg = getResources().getString(R.string.voice_not_initialized);
                break;

            default:
                android.util.Log.w("DAON", "Unhandled Voice SDK error code: " + errorCode);
                errorMsg = getResources().getString(R.string.voice_unknown_error);
        }

        return errorMsg;
    }

    @Override
    public void enrollComplete(byte[] data, int errorCode, String errorMessage) {
        //not used
    }

    @Override
    public void enrollReplayComplete(byte[] data, int errorCode, String errorMessage) {
        //not used
    }

    @Override
    public void verifyComplete(boolean match, double confidence, int errorCode, String errorMessage) {
        //not used
    }

    @Override
    public void verifyReplayComplete(boolean match, double confidence, int errorCode, String errorMessage) {
        //not used
    }

    @Override
    public void qualityComplete(HashMap<String, Double> results, int code, String message) {
         // The audio is read from the recorder again when the SDK reports back, so it reflects the
         // recorder's state at that moment.
         onQualityComplete(results,code,message,recorder.toWavBytes());
    }

    /**
     * The extension names differ from the SDK keys; for example, "min.activity.level.threshold"
     * becomes "daon.voice.min.voice.activity.level.threshold". Only thresholds present in the
     * extensions are added, so the others keep the SDK's own values.
     */
    protected void onUpdateQualityParams(HashMap<String, Double> qualityParams) {

        if (checkForExtension("max.loudness.threshold"))
            qualityParams.put("daon.voice.max.loudness.threshold", getVoiceExtension("max.loudness.threshold"));
        if (checkForExtension("min.duration.threshold"))
            qualityParams.put("daon.voice.min.duration.threshold", getVoiceExtension("min.duration.threshold"));
        if (checkForExtension("min.signal.level.threshold"))
            qualityParams.put("daon.voice.min.signal.level.threshold", getVoiceExtension("min.signal.level.threshold"));
        if (checkForExtension("min.activity.level.threshold"))
            qualityParams.put("daon.voice.min.voice.activity.level.threshold", getVoiceExtension("min.activity.level.threshold"));
        if (checkForExtension("min.text.validation.score.threshold"))
            qualityParams.put("daon.voice.min.tv.score.threshold", getVoiceExtension("min.text.validation.score.threshold"));
        if (checkForExtension("max.text.validation.align.threshold"))
            qualityParams.put("daon.voice.max.tv.align.threshold", getVoiceExtension("max.text.validation.align.threshold"));
    }

    /**
     * Keys are tried most specific first: "<language>_<countryCode>.<type>", "<language>.<type>",
     * then "<type>". With "en", "US" and "min.duration.threshold", that is
     * "en_US.min.duration.threshold", then "en.min.duration.threshold", then
     * "min.duration.threshold". This only tests that a value is present, not that it parses as a
     * number.
     */
    protected boolean checkForExtension(String type) {

        Bundle bundleValues = getExtensions();

        if (bundleValues != null) {
            String languageCountry = language + "_" + countryCode;
            String key = languageCountry + "." + type;
            Log.d(TAG, "VoiceFragment checkForExtension first key:" + key);
            String value = bundleValues.getString(key);
            if (value != null) {
                return true;
            }
            key = language + "." + type;
            Log.d(TAG, "VoiceFragment checkForExtension second key :" + key);
            value = bundleValues.getString(key);
            if (value != null) {
                return true;
            }
            key = type;
            Log.d(TAG, "VoiceFragment checkForExtension third key :" + key);
            value = bundleValues.getString(key);
            if (value != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the same lookup order as checkForExtension and returns null when no key matches. A
     * non-numeric value throws NumberFormatException.
     */
    protected Double getVoiceExtension(String type) {

        Bundle bundleValues = getExtensions();

        if (bundleValues!=null) {
            String languageCountry = language + "_" + countryCode;
            String key = languageCountry + "." + type;
            String value = bundleValues.getString(key);
            if (value != null) {
                return Double.valueOf(value);
            }
            key = language + "." + type;
            value = bundleValues.getString(key);
            if (value != null) {
                return Double.valueOf(value);
            }
            key = type;
            value = bundleValues.getString(key);
            if (value != null) {
                return Double.valueOf(value);
            }
        }


        return null;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
        // The recorder and UI are created at attach time, before onActivityCreated starts the
        // initializer that uses the recorder.
        this.recorder = new AudioRecorder();
        this.voiceUI = new VoiceUI(getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the recognition timeout from the extras
        timeoutMillis = getIntegerExtension("recognition.timeout", 30000);
        // Language settings, the SDK instance and quality parameters are set up off the calling
        // thread. setLanguage and setCountryCode must be called before this, because
        // loadLanguageConfig lowercases countryCode and throws NullPointerException when it is
        // null.
        new Thread(new VoiceFragment.VoiceInitializer()).start();
    }

    @Override
    public void start() {
        super.start();

        // Ask for the permission unless the user already answered
        if (explicitPermission == null) {
            //Check for permission to access Audio.
            checkPermissions(android.Manifest.permission.RECORD_AUDIO);
        } else if (explicitPermission != ExplicitPermission.GRANTED){
            captureFailed(1, getString(R.string.voice_permission_denied), getFragmentFinishDelay());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result, such as a cancelled request, is ignored. explicitPermission stays null,
        // so the next start asks again.
        if (grantResults.length < 1)
            return;
        switch (requestCode) {
            // Request code 0 is taken as the RECORD_AUDIO request made in start.
            case 0: { // audio permission
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    explicitPermission = ExplicitPermission.GRANTED;
                } else { // permission denied
                    explicitPermission = ExplicitPermission.DENIED;
                    captureFailed(1, getString(R.string.voice_permission_denied), getFragmentFinishDelay());
                }
                break;
            }
        }
    }

    @Override
    public void onMicButtonClick() {
        toggleRecording();
    }

    /**
     * The UI is updated before the recorder changes state. A new recording is limited to
     * DEFAULT_RECORD_TIMEOUT ms.
     */
    private void toggleRecording() {
        if (isRecording()) {
            enableRecordingUI(false);
            stopRecording();
        }else{
            enableRecordingUI(true);
            startRecording(DEFAULT_RECORD_TIMEOUT);
        }
    }

    protected void startRecording(long timeoutMillis) {
        startRecordingWithTimeout(timeoutMillis, createTimeoutListener());
    }
    /**
     * The recorder is stopped before toWavBytes so that the WAV holds the complete sample.
     */
    protected void stopRecording() {
        if (recorder != null){
            recorder.stop();
            checkVoiceQuality(recorder.toWavBytes());
        }
    }
    @Override
    protected void onVisible(boolean visible) {
        super.onVisible(visible);
        // The visible flag is kept for onPause. A hidden fragment already pauses here.
        this.visible = visible;
        if (!visible && recorder != null && recorder.isRecording()) {
            pauseRecording();
            onPauseRecording();
        }
    }
    /**
     * This method sets the fragment finish delay. This defines how long a fragment
     * will remain open, after it has finished with the user.
     *
     * @param delay The finish delay
     */
    public void setFragmentFinishDelay(CaptureFragment.Delay delay) {
        finishDelay = delay;
    }
    @Override
    public void onPause() {
        super.onPause();

        // Pause recording
        if (recorder != null && recorder.isRecording() && (!isManaged() || (isManaged() && visible))) {
            pauseRecording();
            onPauseRecording();
        }
    }
    /**
     * Three levels are applied in order, each overriding the one before: "default", then
     * "<language>"."default", then "<language>"."<lowercased countryCode>". For example, language
     * "en" and country "US" look up "en" and then "us".
     */
    private void loadLanguageConfig(String string) {
        
        String countryKey = countryCode.toLowerCase();
        Log.d(TAG, "Language:" + language + " Locale:" + countryKey);

        try {
            JSONObject jsonObject = new JSONObject(string);

            //default config
            JSONObject jsonDefaultObject = jsonObject.getJSONObject("default");
            if (jsonDefaultObject != null) {
                parseConfig(jsonDefaultObject);
            }

            //language obj
            JSONObject jsonLanguageObj = jsonObject.getJSONObject(language);
            if (jsonLanguageObj != null) {
                //language code default config
                JSONObject jsonLanguageCodeObject = jsonLanguageObj.optJSONObject("default");
                if (jsonLanguageCodeObject != null) {
                    parseConfig(jsonLanguageCodeObject);
                }

                //language code + locale obj

                JSONObject jsonLanguageLocaleObject = jsonLanguageObj.getJSONObject(countryKey);
                if (jsonLanguageLocaleObject != null) {
                    //language code + locale config
                    parseConfig(jsonLanguageLocaleObject);
                } else {
                    Log.d(TAG, " CountryCode not found");
                }
            } else {
                Log.d(TAG, " LanguageCode not found");
            }
        }catch (JSONException e){
            Log.d(TAG, " JSON Exception");
        }
    }

    private void parseConfig(JSONObject jsonObject) {

        // Fields are assigned in this order, and the first missing key stops the rest. A level
        // with only "model" and "phrase" changes model and phraseId and leaves frequency and the
        // display text as they were.
        try {
            model = jsonObject.getString("model").toString();
            phraseId = jsonObject.getString("phrase").toString();
            frequency = jsonObject.getString("frequency").toString();
            phraseText = jsonObject.getString("display").toString();
        }catch (JSONException e){
            Log.d(TAG, "JSONException in parseJSONObject");
        }
    }

    /**
     * On any IOException this returns null, and the built-in defaults (EnUs, P101, 16000) stay in
     * effect.
     */
    private String loadLanguageMapping() {
        String json = null;
        try {
            InputStream is = context.getApplicationContext().getAssets().open("languageMapping.json");

            // The whole asset is read in one call into a buffer sized by available().
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            return null;
        }
        return json;
    }

    /**
     * The output is in zlib format, from the default Deflater. The loop drains the output 1024
     * bytes at a time until all of the finished input is written.
     */
    private byte[] compress(byte[] data) throws IOException {
        Log.d(TAG, "VoiceFragment compress input size:"+data.length);
        Deflater deflater = new Deflater();
        deflater.setInput(data);


        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer); // number of compressed bytes written to the buffer
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        Log.d(TAG, "VoiceFragment compress size:"+output.length);
        return output;
    }

    void setLanguage(String language) {
        this.language = language;
    }
    String getLanguage() {return  language; }
    void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    String getCountryCode() {return  countryCode; }
    DaonVoice getDaonVoice() {return  daonVoice;}
}
