/*
 * Drives one voice capture session: it sets up a voice engine and an audio recorder on a
 * background task, records with a timeout, and sends the recorded bytes to the engine for a
 * quality check. The engine settings come from a bundled language-mapping asset; the quality
 * thresholds come from the capture controller's extensions. startCapture must finish
 * initialization before startRecording, startRecordingWithTimeout, processAudio or stopRecorder do
 * anything, since each returns quietly until then. The capturing, initialized and processing
 * flags, plus the audio held between processAudio and qualityComplete, form the shared state.
 * Every listener callback is delivered on the main thread.
 */
package com.qualevik.sdk.voiceauthenticator.controller.voice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualevik.oggencoder.VorbisEncoder;
import com.qualevik.sdk.authenticator.controller.CaptureCompleteListener;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.voice.DaonVoice;
import com.qualevik.sdk.voice.DaonVoiceBase;
import com.qualevik.sdk.voice.DaonVoiceException;
import com.qualevik.sdk.voice.DaonVoiceQualityCallback;
import com.qualevik.sdk.voiceauthenticator.R;
import com.qualevik.sdk.voiceauthenticator.capture.ParamDefaults;
import com.qualevik.sdk.voiceauthenticator.capture.VoiceSdkErrorCodes;
import com.qualevik.sdk.voiceauthenticator.controller.VoiceControllerProtocol;
import com.qualevik.sdk.voiceauthenticator.recording.AudioRecorder;
import com.qualevik.sdk.voiceauthenticator.recording.Recorder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VoiceController implements ParamDefaults, DaonVoiceQualityCallback, VoiceSdkErrorCodes {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * raised the event.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private CaptureControllerProtocol captureController;

    /**
     * Created lazily inside VoiceInitTask and kept for later captures, so a repeated
     * initialization reuses the same engine.
     */
    private DaonVoice daonVoice = null;
    private String language;
    /**
     * Model, phrase id, frequency and display phrase start from these values and are overwritten
     * by parseVoiceConfig when the language mapping supplies them.
     */
    private String defaultPhrase = "My identity is secure because my voice is my passport, verify me.";
    private String phraseId = "P101";
    private String voiceModel = "EnUs";
    private String locale;
    private String frequency = "16000";
    /**
     * Filled from the capture extensions during initialization and handed to the engine only when
     * at least one threshold was found.
     */
    private HashMap<String, Double> qualityParams = new HashMap<String, Double>();
    /**
     * Guard flags: initialized is set only after a successful init task, capturing blocks re-entry
     * into startCapture, and processing blocks overlapping processAudio calls.
     */
    private Boolean initialized = new Boolean(false);
    private Boolean processing = new Boolean(false);
    private Boolean capturing = new Boolean(false);

    private AudioRecorder recorder;
    private String phraseText;
    private float gain;

    /**
     * Quality factor passed to the Vorbis encoder when Ogg output is requested.
     */
    private static float oggQuality = 0.7f;
    private Context context;

    /**
     * Holds the audio given to processAudio until the asynchronous qualityComplete callback takes
     * it and clears the field.
     */
    private byte[] audioData;
    private boolean useOgg;
    private VoiceControllerProtocol.AudioProcessingCompleteListener audioListener;
    private VoiceControllerProtocol.VoiceInitializedListener voiceInitListener;

    VoiceController(CaptureControllerProtocol captureController, Context context) {
        this.captureController = captureController;
        this.context = context;
    }

    /**
     * Clears capturing first so a later startCapture can run again, whether initialization
     * succeeded or failed. A null exception means success. Off the main thread the listener call
     * is posted to the handler; on it the call is made directly.
     */
    void notifyVoiceInitialized(final Exception exception) {
        this.setCapturing(false);

        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (voiceInitListener != null) {
                        voiceInitListener.onVoiceInitialized(exception);
                    }
                }
            });
        } else {
            if (voiceInitListener != null) {
                voiceInitListener.onVoiceInitialized(exception);
            }
        }
    }

    /**
     * The text-validation and quality switches are reread from the extensions on every call and
     * default to true. The engine reports back through this object's qualityComplete. With no
     * engine nothing is validated and no callback follows.
     */
    private void validateAudioQuality(byte[] audioData) {
        if (daonVoice != null) {
            daonVoice.setTextValidation(captureController.getBooleanExtension("text.validation.enabled", true));
            daonVoice.setQuality(captureController.getBooleanExtension("quality.enabled", true));
            daonVoice.validateAudioQuality(audioData, this);
        }
    }

    /**
     * The listener is passed in rather than read from the field, so the result goes to the
     * listener captured at the moment of the call.
     */
    private void notifyAudioProcessingComplete(final HashMap<String, Double> qualityParams, final int code, final String message, final byte[] data, final String audioFormat, final VoiceControllerProtocol.AudioProcessingCompleteListener audioListener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (audioListener != null) {
                        audioListener.onAudioProcessingComplete(new VoiceControllerProtocol.AudioProcessingCompleteResult(qualityParams, code, message, data, audioFormat));
                    }
                }
            });
        } else {
            if (audioListener != null) {
                audioListener.onAudioProcessingComplete(new VoiceControllerProtocol.AudioProcessingCompleteResult(qualityParams, code, message, data, audioFormat));
            }
        }
    }

    /**
     * Returns at once while a capture is already in progress, and does nothing without a capture
     * controller. On the first call it creates the recorder and starts the background init task.
     * Once initialized, later calls report success immediately through the init listener.
     */
    protected void startCapture(VoiceControllerProtocol.VoiceInitializedListener voiceInitListener, final CaptureCompleteListener captureCompleteListener) {

        if (isCapturing()) {
            return;
        }

        if (captureController != null) {

            setCapturing(true);

            captureController.startCapture();

            this.voiceInitListener = voiceInitListener;

            if (!initialized) {

                try {

                    recorder = new AudioRecorder();

                    // doInBackground runs off the UI thread; onPostExecute then reports its
                    // outcome on the main thread.
                    new VoiceInitTask().execute();

                } catch (Exception e) {

                    // A failure to create the recorder or start the task goes straight to the
                    // listener, which also clears the capturing flag.
                    notifyVoiceInitialized(e);
                }

            } else {
                notifyVoiceInitialized(null);
            }
        }
    }

    /**
     * Throws IllegalStateException when an earlier processAudio has not yet reached
     * qualityComplete.
     */
    private void checkNotProcessing() {
        synchronized (this) {
            if (processing)
                throw new IllegalStateException("Audio already being processed");
        }
    }

    boolean isInitialized() {
        synchronized (initialized) {
            return initialized;
        }
    }

    private boolean isCapturing() {
        synchronized (capturing) {
            return capturing;
        }
    }

    /**
     * Records for at most 10000 ms; use startRecordingWithTimeout for a different limit.
     */
    void startRecording(final VoiceControllerProtocol.RecordingTimeoutListener timeoutListener) {

        if (isInitialized() == false) {
            return;
        }

        // default recording timeout in milliseconds
        startRecordingWithTimeout(10000, timeoutListener);
    }

    /**
     * Nothing happens before initialization or without a recorder. When the time runs out, the
     * recorder's timeout is forwarded to the listener on the main thread.
     */
    void startRecordingWithTimeout(final int timeoutMillis, final VoiceControllerProtocol.RecordingTimeoutListener timeoutListener) {

        if (isInitialized() == false) {
            return;
        }

        if (recorder != null) {
            recorder
                    .startWithTimeout(
                            timeoutMillis,
                            new Recorder.TimeoutListener() {

                                @Override
                                public void onTimeout() {
                                    notifyRecordingTimeout(timeoutListener);
                                }
                            });
        }
    }

    /**
     * Checking and setting processing inside one lock means only one of two concurrent callers
     * gets through; the other gets IllegalStateException. The audio and the Ogg choice are stored
     * for qualityComplete, which picks them up when the engine answers.
     */
    void processAudio(final byte[] audioData, final boolean useOgg, VoiceControllerProtocol.AudioProcessingCompleteListener audioListener) {

        if (isInitialized() == false) {
            return;
        }

        synchronized (this) {
            checkNotProcessing();

            this.audioListener = audioListener;

            processing = true;
        }

        this.audioData = audioData;
        this.useOgg = useOgg;

        validateAudioQuality(this.audioData);
    }

    private void notifyRecordingTimeout(
            final VoiceControllerProtocol.RecordingTimeoutListener timeoutListener) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timeoutListener != null) {
                        timeoutListener.onRecordingTimeout();
                    }
                }
            });
        } else {
            if (timeoutListener != null) {
                timeoutListener.onRecordingTimeout();
            }
        }
    }

    /**
     * Stops only a recorder that is actually recording, so calling it while idle or before
     * initialization does nothing.
     */
    void stopRecorder() {

        if (isInitialized() == false) {
            return;
        }

        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
    }

    /**
     * The order matters. The language mapping is applied first, so the model, frequency and phrase
     * id are final before the engine and recorder are configured. Any exception is returned rather
     * than thrown, which leaves initialized false and passes the exception to the init listener.
     */
    private class VoiceInitTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {

            try {

                String mapping = loadLanguageMapping();
                if (mapping != null) {
                    applyLanguageMapping(mapping);
                }

                if (daonVoice == null) {
                    // Built with the application context so the engine does not hold on to the
                    // caller's context.
                    daonVoice = new DaonVoice(context.getApplicationContext() , "", null);
                }

                Log.d(LOG_TAG, "VoiceFragment language:" + voiceModel + " frequency:" + frequency + " phraseId:" + phraseId);

                // The frequency string is parsed as an integer, for example "16000" becomes 16000.
                // A non-numeric value throws NumberFormatException, which ends initialization
                // through the outer catch.
                recorder.setSampleRate(Integer.parseInt(frequency));

                if (daonVoice != null) {
                    daonVoice.setLanguage(voiceModel);
                    daonVoice.setFrequency(Integer.parseInt(frequency));
                    daonVoice.setPhraseId(phraseId);

                    // A failure to read the phrase from the engine is ignored here; the
                    // empty-or-null check below then falls back to the display phrase.
                    try {
                        phraseText = daonVoice.getPhraseText();
                    } catch (DaonVoiceException e) {

                    }
                }

                if (phraseText == null || phraseText.isEmpty()) {
                    phraseText = defaultPhrase;
                }

                Log.d(LOG_TAG, "VoiceFragment phrase:" + phraseText);

                // Adds only the thresholds present in the extensions. A retried initialization
                // overwrites the same keys rather than duplicating them.
                addQualityParams(qualityParams);

                if (!qualityParams.isEmpty()) {

                    Log.d(LOG_TAG, "RegisterVoice qualityParams not empty");

                    daonVoice.setCustomQualityParams(qualityParams);

                    Log.d(LOG_TAG, " ####### QUALITY PARAMS #######");

                    for (String key : qualityParams.keySet()) {
                        Log.d(LOG_TAG, key.toString() + " :" + qualityParams.get(key).toString());
                    }
                }

            } catch (final Exception e) {
                return e;
            }

            // Reached only when every step above succeeded.
            synchronized (initialized) {
                initialized = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            notifyVoiceInitialized(exception);
        }
    }

    /**
     * Falls back to the recorder class default when no recorder has been created yet.
     */
    private int getSampleRate() {
        if (recorder != null) {
            return recorder.getSampleRate();
        }
        return AudioRecorder.defaultSampleRate;
    }

    /**
     * Engine callback after validateAudioQuality. The engine's result code goes on to the
     * listener.
     */
    @Override
    public void qualityComplete(HashMap<String, Double> qualityResults, int code, String errorMessage) {

        // The audio is taken and the field cleared before processing is reset, so a new
        // processAudio can store fresh data without racing this callback.
        byte[] audioToReturn = audioData;

        audioData = null;

        synchronized (this) {
            processing = false;
        }

        // With Ogg, the raw PCM is encoded at the recorder's sample rate and channel count and
        // labelled "ogg". Otherwise the bytes go out unchanged, labelled "wav". In both cases the
        // engine's code and message are passed through as they are.
        if (useOgg) {
            audioToReturn = VorbisEncoder.encodePCMData(audioToReturn, getSampleRate(), AudioRecorder.channelCount, oggQuality);
            notifyAudioProcessingComplete( qualityResults, code, errorMessage, audioToReturn, "ogg", audioListener);
        } else {
            notifyAudioProcessingComplete( qualityResults, code, errorMessage, audioToReturn, "wav", audioListener);
        }
    }

    /**
     * Maps the engine's result codes to localized strings. An unlisted code logs a warning and
     * returns the same unknown-error text used for ERROR_EXCEPTION_OCCURRED.
     */
    protected String getErrorMessage(final int errorCode) {

        switch (errorCode) {

            case DaonVoiceBase.RESULT_PASS : {
                return getContext().getString(R.string.voice_passed);
            }
            case DaonVoiceBase.FAILED_TOO_SOFT : {
                return getContext().getString(R.string.voice_too_soft);
            }
            case DaonVoiceBase.FAILED_TOO_NOISY : {
                return getContext().getString(R.string.voice_too_noisy);
            }
            case DaonVoiceBase.FAILED_TOO_SOFT_SPEECH_CLARITY : {
                return getContext().getString(R.string.voice_too_soft_speech_clarity);
            }
            case DaonVoiceBase.FAILED_UTTERANCE_TOO_SHORT : {
                return getContext().getString(R.string.voice_utterance_too_short);
            }
            case DaonVoiceBase.FAILED_TOO_LOUD : {
                return getContext().getString(R.string.voice_too_loud);
            }
            case DaonVoiceBase.FAILED_FILE_IS_CORRUPTED : {
                return getContext().getString(R.string.voice_file_is_corrupted);
            }
            case DaonVoiceBase.FAILED_FILE_IS_EMPTY : {
                return getContext().getString(R.string.voice_file_is_empty);
            }
            case DaonVoiceBase.FAILED_WRONG_UTTERANCE_DETECTED : {
                return getContext().getString(R.string.voice_wrong_utterance_detected);
            }
            case DaonVoiceBase.FAILED_UNKNOWN_BACKGROUND_MODEL : {
                return getContext().getString(R.string.voice_unknown_background_model);
            }
            case DaonVoiceBase.FAILED_BACKGROUND_MODEL_MISMATCH : {
                return getContext().getString(R.string.voice_background_model_mismatch);
            }
            case DaonVoiceBase.FAILED_MULTIPLE_FREQUENCIES : {
                return getContext().getString(R.string.voice_multiple_frequencies);
            }
            case DaonVoiceBase.FAILED_UNKNOWN_UTTERANCE_MODEL : {
                return getContext().getString(R.string.voice_unknown_utterance_model);
            }
            case DaonVoiceBase.FAILED_UNKNOWN_NONUTTERANCE_MODEL : {
                return getContext().getString(R.string.voice_unknown_non_utterance_model);
            }
            case DaonVoiceBase.ERROR_INCORRECT_PARAMETERS : {
                return getContext().getString(R.string.voice_incorrect_parameters);
            }
            case DaonVoiceBase.ERROR_EXCEPTION_OCCURRED : {
                return getContext().getString(R.string.voice_unknown_error);
            }
            case DaonVoiceBase.ERROR_NOT_INITIALIZED : {
                return getContext().getString(R.string.voice_not_initialized);
            }
            default : {
                Log.w("DAON", "Unhandled Voice SDK error code: " + errorCode);
                return getContext().getString(R.string.voice_unknown_error);
            }
        }
    }

    /**
     * Off unless the capture extensions turn it on.
     */
    boolean isSaveEnrollmentData() {
        return captureController.getBooleanExtension("save.enrollment.data", false);
    }

    AudioRecorder getRecorder() {
        return recorder;
    }

    String getPhraseText() {
        return phraseText;
    }

    boolean isRecorderActive() {
        if (recorder != null) {
            return recorder.isRecording();
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no recorder exists or it is not recording, so callers can poll it at any
     * time.
     */
    int getCurrentLevel() {
        if (recorder != null && recorder.isRecording()) {
            return recorder.getSignalLevel();
        }
        return 0;
    }

    /**
     * Fields are assigned in order, and the first missing key throws, which stops the remaining
     * assignments. For example, an object with "model" and "phrase" but no "frequency" updates the
     * model and phrase id, while frequency and display phrase keep their earlier values.
     */
    private void parseVoiceConfig(JSONObject jobj) {

        try {
            voiceModel = jobj.getString("model");
            phraseId = jobj.getString("phrase");
            frequency = jobj.getString("frequency");
            defaultPhrase = jobj.getString("display");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException in parseJSONObject", e);
        }
    }

    /**
     * Entries are layered, and later ones override earlier ones: the top-level "default", then the
     * language's "default", then the entry for the lowercased locale. For example, language "en"
     * and locale "US" read "default", then "en"."default", then "en"."us". A missing language
     * "default" is skipped; any other missing key ends the remaining lookups, and values applied so
     * far stay.
     */
    private void applyLanguageMapping(String json) {

        JSONObject jObject;
        String languageCode, countryCode;

        // Requires setLocale to have been called before initialization. The locale is lowercased
        // to match the mapping keys, but the language is used exactly as set.
        countryCode = locale.toLowerCase();
        languageCode = language;

        Log.d(LOG_TAG, "Language:" + languageCode + " Locale:" + countryCode);

        try {

            jObject = new JSONObject(json);

            JSONObject jDefObject = jObject.getJSONObject("default");
            parseVoiceConfig(jDefObject);

            JSONObject jLangObject = jObject.getJSONObject(languageCode);
            if (jLangObject != null) {

                jDefObject = jLangObject.optJSONObject("default");
                if (jDefObject != null) {
                    parseVoiceConfig(jDefObject);
                }

                JSONObject jCountryObject = jLangObject.getJSONObject(countryCode);
                if (jCountryObject != null) {
                    parseVoiceConfig(jCountryObject);
                } else {
                    Log.w(LOG_TAG, " CountryCode not found");
                }
            } else {
                Log.w(LOG_TAG, " LanguageCode not found");
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, " JSON Exception", e);
        }

    }

    /**
     * Reads the whole "languageMapping.json" asset as UTF-8. If it cannot be opened, the method
     * returns null, the mapping step is skipped and the built-in defaults stay.
     */
    private String loadLanguageMapping() {

        String json = null;

        try {

            InputStream is = context.getApplicationContext().getAssets().open("languageMapping.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException e) {
            return null;
        }

        return json;
    }

    /**
     * Translates extension names into the engine's parameter names, for example
     * "min.activity.level.threshold" becomes "daon.voice.min.voice.activity.level.threshold". Each
     * value is fetched only after hasExtension confirmed it exists, so no null is stored.
     */
    private void addQualityParams(HashMap<String, Double> qualityParams) {

        if (hasExtension("max.loudness.threshold")) {
            qualityParams.put("daon.voice.max.loudness.threshold", getExtensionDouble("max.loudness.threshold"));
        }
        if (hasExtension("min.duration.threshold")) {
            qualityParams.put("daon.voice.min.duration.threshold", getExtensionDouble("min.duration.threshold"));
        }
        if (hasExtension("min.signal.level.threshold")) {
            qualityParams.put("daon.voice.min.signal.level.threshold", getExtensionDouble("min.signal.level.threshold"));
        }
        if (hasExtension("min.activity.level.threshold")) {
            qualityParams.put("daon.voice.min.voice.activity.level.threshold", getExtensionDouble("min.activity.level.threshold"));
        }
        if (hasExtension("min.text.validation.score.threshold")) {
            qualityParams.put("daon.voice.min.tv.score.threshold", getExtensionDouble("min.text.validation.score.threshold"));
        }
        if (hasExtension("max.text.validation.align.threshold")) {
            qualityParams.put("daon.voice.max.tv.align.threshold", getExtensionDouble("max.text.validation.align.threshold"));
        }
    }

    /**
     * Tries three keys from most to least specific. For language "en", locale "US" and key "k", it
     * checks "en_US.k", then "en.k", then "k". The locale keeps its case here, unlike in the
     * language mapping.
     */
    boolean hasExtension(final String key) {

        Bundle extensions = captureController.getExtensions();

        if (extensions != null) {

            String langKey = language + "_" + locale;
            if (extensions.getString(langKey + "." + key) != null) {
                return true;
            }

            langKey = language;
            if (extensions.getString(langKey + "." + key) != null) {
                return true;
            }

            if (extensions.getString(key) != null) {
                return true;
            }
        }

        return false;
    }

    Context getContext() {
        return context;
    }

    CaptureControllerProtocol getCaptureController() {
        return captureController;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    String getLanguage() {
        return language;
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    String getLocale() {
        return locale;
    }

    void setGain(float gain) {
        this.gain = gain;
    }

    float getGain() {
        return gain;
    }

    /**
     * Used with true at capture start and with false in notifyVoiceInitialized, which brackets
     * each capture attempt.
     */
    private void setCapturing(boolean capturing) {
        synchronized (this.capturing) {
            this.capturing = capturing;
        }
    }

    /**
     * Uses the same lookup order as hasExtension and parses the first value found with
     * Double.valueOf. A non-numeric value throws NumberFormatException. It returns null when no
     * key matches or there are no extensions.
     */
    private Double getExtensionDouble(final String key) {

        Bundle extensions = captureController.getExtensions();

        if (extensions != null) {

            String langKey = language + "_" + locale;

            String fullKey = langKey + "." + key;

            String value = extensions.getString(fullKey);

            if (value != null) {
                return Double.valueOf(value);
            }

            langKey = language;

            fullKey = langKey + "." + key;

            value = extensions.getString(fullKey);

            if (value != null) {
                return Double.valueOf(value);
            }

            value = extensions.getString(key);

            if (value != null) {
                return Double.valueOf(value);
            }
        }

        return null;
    }

    private static final String LOG_TAG = "VoiceController";

    DaonVoice getDaonVoice() {
        return daonVoice;
    }

    Handler getHandler() {
        return handler;
    }
}
