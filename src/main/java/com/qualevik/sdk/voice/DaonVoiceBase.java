package com.qualevik.sdk.voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This is the abstract base class of the voice API. Specific implementations must extend this
 * class.
 * <p>
 * Instances <i>must</i> be closed after use otherwise resources held by the implementing engine
 * will not be released.
 */
public abstract class DaonVoiceBase implements Closeable {

    /**
     * Prompts are too soft.
     */
    public static final int FAILED_TOO_SOFT = 1;
    /**
     * Prompts are too noisy.
     */
    public static final int FAILED_TOO_NOISY = 2;

    /**
     * Prompts are too low in speech clarity.
     */
    public static final int FAILED_TOO_SOFT_SPEECH_CLARITY = 3;

    /**
     * The utterance duration is too short.
     */
    public static final int FAILED_UTTERANCE_TOO_SHORT = 4;

    /**
     * Prompts are too loud.
     */
    public static final int FAILED_TOO_LOUD = 5;

    /**
     * The audio file is corrupted.
     */
    public static final int FAILED_FILE_IS_CORRUPTED = 6;

    /**
     * The audio file is empty.
     */
    public static final int FAILED_FILE_IS_EMPTY = 7;

    /**
     * The text passed does not match the audio sample.
     */
    public static final int FAILED_WRONG_UTTERANCE_DETECTED = 8;

    /**
     * Sample rate or format not supported.
     */
    public static final int FAILED_UNSUPPORTED_FORMAT = 9;
    /**
     * The quality check passed.
     */
    public static final int RESULT_PASS = 0;

    /**
     * Static, so one lock is shared by every instance: close() and all quality runs, across
     * instances, never overlap in the engine.
     */
    protected static Object sharedLock = new Object();
    /**
     * Unknown background model
     */
    public static final int FAILED_UNKNOWN_BACKGROUND_MODEL = 100;
    /**
     * Background model mismatch
     */
    public static final int FAILED_BACKGROUND_MODEL_MISMATCH = 101;

    /**
     * Multiple frequencies
     */
    public static final int FAILED_MULTIPLE_FREQUENCIES = 102;

    /**
     * Unknown utterance model
     */
    public static final int FAILED_UNKNOWN_UTTERANCE_MODEL = 103;

    /**
     * Unknown non-utterance model
     */
    public static final int FAILED_UNKNOWN_NONUTTERANCE_MODEL = 104;

    /**
     * Invalid template
     */
    public static final int FAILED_INVALID_TEMPLATE = 107;


    /**
     * Result of audio quality: Error code
     */
    public static final String RESULT_CODE = "quality.result.code";

    /**
     * Result of audio quality: Signal level
     */
    public static final String RESULT_SIGNAL_LEVEL = "quality.result.signal.level";

    /**
     * Result of audio quality: Speech activity score ratio
     */
    public static final String RESULT_SPEECH_ACTIVITY_SCORE_RATIO = "quality.result.speech.activity.score.ratio";

    /**
     * Result of audio quality: Audio duration
     */
    public static final String RESULT_DURATION = "quality.result.duration";

    /**
     * Result of audio quality: Recording quality score ratio
     */
    public static final String RESULT_RECORDING_QUALITY_SCORE_RATIO = "quality.result.score.recording.quality";

    /**
     * Result of audio quality: Text validation score ratio
     */
    public static final String RESULT_TEXT_VALIDATION_SCORE_RATIO = "quality.result.tv.score.ratio";

    /**
     * Result of audio quality: Loudness
     */
    public static final String RESULT_LOUDNESS = "quality.result.loudness";

    /**
     * Result of audio quality: Voice activity level
     */
    public static final String RESULT_VOICE_ACTIVITY_LEVEL = "quality.result.voice.activity.level";

    /**
     * Result of audio quality: Minimum signal level
     */
    public static final String RESULT_SIGNAL_LEVEL_MIN = "quality.result.signal.level.min";

    /**
     * Result of audio quality: Text validation score
     */
    public static final String RESULT_TEXT_VALIDATION_SCORE = "quality.result.tv.score";

    /**
     * Result of audio quality: Text validation alignment score
     */
    public static final String RESULT_TEXT_VALIDATION_ALIGN_SCORE = "quality.result.tv.align.score";

    /**
     * Result of audio quality: Minimum recording duration
     */
    public static final String RESULT_DURATION_MIN = "quality.result.duration.min";

    /**
     * Result of audio quality: Max recording loudness
     */
    public static final String RESULT_LOUDNESS_MAX = "quality.result.loudness.max";

    /**
     * Result of audio quality: Minimum voice activity level
     */
    public static final String RESULT_VOICE_ACTIVITY_LEVEL_MIN = "quality.result.voice.activity.level.min";

    /**
     * Result of audio quality: Minimum text validation score
     */
    public static final String RESULT_TEXT_VALIDATION_SCORE_MIN = "quality.result.tv.score.min";

    /**
     * Result of audio quality: Maximum text validation alignment score
     */
    public static final String RESULT_TEXT_VALIDATION_ALIGN_SCORE_MAX = "quality.result.tv.align.score.max";

    /**
     * Input parameter for audio quality: minimum signal level threshold
     */
    public static final String MIN_SIGNAL_LEVEL_THRESHOLD = "daon.voice.min.signal.level.threshold";

    /**
     * Input parameter for audio quality: maximum recording loudness
     */
    public static final String MAX_LOUDNESS_THRESHOLD = "daon.voice.max.loudness.threshold";

    /**
     * Input parameter for audio quality: minimum recording duration
     */
    public static final String MIN_DURATION_THRESHOLD = "daon.voice.min.duration.threshold";

    /**
     * Input parameter for audio quality: minimum voice activity level threshold
     */
    public static final String MIN_VOICE_ACTIVITY_LEVEL_THRESHOLD = "daon.voice.min.voice.activity.level.threshold";

    /**
     * Input parameter for audio quality: minimum text validation score threshold
     */
    public static final String MIN_TEXT_VALIDATION_SCORE_THRESHOLD = "daon.voice.min.tv.score.threshold";

    /**
     * Input parameter for audio quality: maximum text validation align score threshold
     */
    public static final String MAX_TEXT_VALIDATION_ALIGN_THRESHOLD = "daon.voice.max.tv.align.threshold";

    /**
     * Missing or incorrect parameters.
     */
    public static final int ERROR_INCORRECT_PARAMETERS = 1000;

    /**
     * An exception occurred while processing.
     */
    public static final int ERROR_EXCEPTION_OCCURRED = 1001;

    /**
     * The engine is not initialized.
     */
    public static final int ERROR_NOT_INITIALIZED = 1002;

    private AssetManager mgr;
    private List<String> bgmModels = new LinkedList<String>();

    protected long handle;

    private boolean textValidation = false;
    private boolean quality = true;

    private Hashtable results;

    protected String phraseId = "P101";
    protected String language = "EnUs";
    protected int frequency = 16000;

    private HashMap<String,Double> customParams;

    private DaonVoiceQualityCallback daonVoiceQualityCallback;

    /**
     * Lists the model files packaged in the application and initialises the implementing engine
     * with them.
     *
     * @param context      the application context.
     * @param resourcePath the path to the library resources.
     * @param outputFolder folder whose path is passed to the engine on initialisation
     */

    DaonVoiceBase(Context context, String resourcePath, File outputFolder) {
        mgr = context != null ? context.getAssets() : null;

        if (context == null && resourcePath != null) {
            throw new NullPointerException("context is null");
        }
        if (context != null && mgr != null) {
            listAssetFiles(context, resourcePath == null ? "" : resourcePath);
        }
        // A handle of 0 is treated everywhere as not initialised. The model list must be filled
        // before this call.
        handle = initialise(mgr, bgmModels, outputFolder == null ? null : outputFolder.getAbsolutePath());
        customParams = new HashMap<String, Double>();
    }

    /**
     * This must be called in order for the engine to release any resources. The caller should
     * make no call to the implementing engine once this has been called. The implementing engine
     * can re-initialise with a new call to its constructor.
     */
    @Override
    public void close() {
        // close() runs once per handle. Zeroing the handle under the lock makes a second call,
        // such as the one from finalize(), do nothing.
        synchronized (sharedLock) {
            if (handle != 0) {
                close(handle);
                handle = 0;
            }
        }
    }

    /**
     * Releases the engine's resources when the object is garbage collected, if {@link #close()}
     * has not been called before. This does not occur at a specific point in time, so callers
     * should close the engine themselves.
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        // Has no effect if close() was already called, since the handle is then 0.
        close(); // ensure that the voice engine resources are released.
    }

    /**
     * Returns the text of the current phrase.
     *
     * @throws DaonVoiceException if the engine is not initialized
     */
    public String getPhraseText() throws DaonVoiceException {
        // Read once into a local so the zero check and the call use the same value if close()
        // clears the field meanwhile.
        long currentHandle = handle;
        if (currentHandle != 0) {
            return phraseText(currentHandle, language, phraseId, frequency);
        } else {
            throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
        }
    }

    public void setCustomQualityParams(HashMap<String, Double> params) {
        // A null argument clears all custom parameters. A non-null map is merged, replacing equal
        // keys and keeping the others.
        if (params==null)
            customParams.clear();
        else
            customParams.putAll(params);
    }

    public void setFrequency(int freq) {
        frequency = freq;
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public void setPhraseId(String phraseid) {
        phraseId = phraseid;
    }

    public void setQuality(boolean flag) {
        quality = flag;
    }

    public void setTextValidation(boolean flag) {
        textValidation = flag;
    }

    public void validateAudioQuality(final byte[] audioData, final DaonVoiceQualityCallback callback) {

        // Copied on the calling thread, so later setCustomQualityParams calls do not affect a
        // check already started.
        final HashMap<String,Double> currentCustomParams = new HashMap<>();
        currentCustomParams.putAll(customParams);

        // Parameter errors are reported synchronously on the calling thread, not posted to the
        // main looper, so the callback must be non-null here.
        if (audioData==null || audioData.length==0) {
            callback.qualityComplete(null,ERROR_INCORRECT_PARAMETERS,"Null or zero-bytes audio");
            return;
        }
        // With text validation on, both language and phrase id are required, and each missing one
        // gets its own message.
        if (textValidation) {
            if (language == null && phraseId == null) {
                callback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Language and PhraseId must be set");
                return;
            } else if (language == null) {
                callback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Language must be set");
                return;
            } else if (phraseId == null) {
                callback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "PhraseId must be set");
                return;
            }
        }
        // At least one of quality or text validation must be enabled.
        if (!textValidation && !quality) {  // require either quality or TV
            callback.qualityComplete(null,ERROR_INCORRECT_PARAMETERS,"Quality and/or TextValidation must be enabled");
            return;
        }
        // Settings are captured before the worker starts. Language and phrase id are passed only
        // when text validation is on, and null otherwise.
        final String textLanguage = textValidation?language:null;
        final String textPhraseId = textValidation?phraseId:null;
        final int localFrequency = frequency;
        final boolean localQuality = quality;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sharedLock) {
                    StringBuffer msg = new StringBuffer("");
                    // The handle is read here under the lock. The engine may append a message to
                    // msg, and an empty message reaches the callback as null.
                    HashMap<String,Double> resultsHash = quality(handle,audioData,localQuality,textLanguage,textPhraseId,localFrequency,currentCustomParams,msg);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Stays ERROR_EXCEPTION_OCCURRED when the engine returns null, an empty map or
                    // no RESULT_CODE entry. Otherwise the stored double is truncated to an int.
                    int code = ERROR_EXCEPTION_OCCURRED;
                    if (resultsHash!=null && !resultsHash.isEmpty()) {
                        Double codeValue =  resultsHash.get(RESULT_CODE);

                        if (codeValue != null) {
                            code = codeValue.intValue();
                        }
                    }

                    // The result is always delivered on the main looper, whatever thread started
                    // the check.
                    handler.post(new QualityResultRunnable(callback,resultsHash,code,(msg.length()<1)?null:msg.toString()));
                }
            }
        }).start();

    }

    /**
     * Carries one quality result to the main thread, and does nothing if the callback is null.
     */
    private static class QualityResultRunnable implements Runnable {

        private final DaonVoiceQualityCallback callback;
        private final HashMap<String,Double> hash;
        private final int error;
        private final String message;

        QualityResultRunnable(DaonVoiceQualityCallback callback, HashMap<String,Double> hash, int error,String message) {
            this.error = error;
            this.hash = hash;
            this.callback = callback;
            this.message = message;
        }

        @Override
        public void run() {
            if (callback!=null) {
                callback.qualityComplete(hash,error,message);
            }
        }
    }

    abstract String phraseText(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;

    /**
     * msg is an out-parameter the engine may fill. The returned map is keyed by the RESULT_*
     * names.
     */
    abstract HashMap<String,Double> quality(long handle, byte[] audioData, boolean quality, String language, String phraseId, int frequency, HashMap<String,Double> customParams, StringBuffer msg);

    abstract void close(long handle);

    /**
     * Returns the engine handle, with 0 meaning initialisation failed.
     */
    abstract long initialise(Object resourceMgr, Object lst, String path);


    private void listAssetFiles(Context context, String path) {
        // Any failure while opening or reading the APK is swallowed, and initialise then gets
        // whatever was collected, possibly nothing.
        try {
            ZipFile jarFile;
            // Reads the APK as a zip and matches the entry names ending in .bin or .bin.bz2.
            jarFile = new ZipFile(context.getApplicationInfo().sourceDir);

            try {
                Enumeration<? extends ZipEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith("assets/" + path) && (name.endsWith(".bin") || name.endsWith(".bin.bz2"))) {
                        // Only entries under assets/ and the resource path match. The first 7
                        // characters, the length of "assets/", are removed, so "assets/en.bin"
                        // becomes "en.bin".
                        bgmModels.add(name.substring(7));   // strip off assets/
                    }
                }
            } finally {
                jarFile.close();
            }

        } catch (Exception e) {
        }
    }
}
