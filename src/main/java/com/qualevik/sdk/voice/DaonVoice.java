/*
 * Wraps a native voice-biometrics library whose entry points take a long handle plus language,
 * phrase and frequency settings. The public enrol and verify methods check input, run the native
 * call on a new thread and deliver results on the main thread. Each worker holds sharedLock while
 * calling native code and posting its result, so concurrent requests run one after another.
 * ResultRunnable carries results back, reading the single-element error and score arrays that the
 * native calls fill in. The threshold accessors instead call native code directly on the caller's
 * thread and throw when handle is 0.
 */
package com.qualevik.sdk.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DaonVoice extends DaonVoiceBase {

    static {
        // Both native libraries load when the class initialises; a load failure is logged and
        // rethrown, so the class cannot be used.
        try {
            System.loadLibrary("sndfile");
            System.loadLibrary("DaonVoice");
        } catch (Error ex) {
            Log.e(DaonVoice.class.getSimpleName(), ex.getLocalizedMessage());
            throw ex;
        }
    }

    public DaonVoice(Context context, String language, File location) {
        super(context, language, location);
    }

    @Override
    native String phraseText(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;

    /**
     * initialise and quality are synchronized on this instance; the other natives carry no lock of
     * their own.
     */
    @Override
    synchronized native long initialise(Object assets, Object models, String path);

    @Override
    synchronized native HashMap<String, Double> quality(long handle, byte[] audio, boolean quality, String language, String phraseId, int frequency, HashMap<String, Double> customParams, StringBuffer detailedError);

    /**
     * The int and double arrays and the StringBuffer act as output parameters that the native side
     * writes into.
     */
    native byte[] enrol(long handle, Iterator<byte[]> audioIterator, String language, String phraseId, int frequency, int[] errorCode, StringBuffer detailedError);

    native byte[] enrolReplay(long handle, Iterator<byte[]> audioIterator, int[] errorCode, StringBuffer detailedError);

    native void set_verifyThreshold(long handle, String language, String phraseId, int frequency, float threshold) throws DaonVoiceException;
    native float get_verifyThreshold(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;
    native void set_verifyReplayThreshold(long handle, String language, String phraseId, int frequency, float threshold) throws DaonVoiceException;
    native float get_verifyReplayThreshold(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;

    native boolean verify(long handle, byte[] audio, byte[] template, double[] score, int[] errorCode, StringBuffer detailedError);

    native boolean verifyReplay(long handle, byte[] audio, byte[] template, String language, String phraseId, int frequency, double[] score, int[] errorCode, StringBuffer detailedError);

    @Override
    native void close(long handle);

    /**
     * Carries one native result to the main thread. The enrol constructor fixes result to false
     * and score to 0.0, and the verify constructor fixes data to null, so each callback receives
     * only the fields it uses.
     */
    private static class ResultRunnable implements Runnable {
        private final DaonVoiceCallback callback;
        private final byte[] data;
        private final int[] error;
        private final String message;
        private final boolean result;
        private final double[] score;
        private Type type;
        /**
         * Type selects which of the four callback methods run() invokes.
         */
        enum Type{Enrol, Verify, EnrolReplay, VerifyReplay}

        ResultRunnable(DaonVoiceCallback callback, byte[] data, int[] error, String message, Type type) {
            this.callback = callback;
            this.data = data;
            this.error = error;
            this.message = message;
            result = false;
            score = new double[]{0.0};
            this.type = type;
        }

        ResultRunnable(DaonVoiceCallback callback, boolean result, double[] score, int[] error, String message, Type type) {
            this.callback = callback;
            this.result = result;
            this.error = error;
            this.message = message;
            this.score = score;
            data = null;
            this.type = type;
        }

        @Override
        public void run() {
            // A null callback drops the result; error[0] and score[0] hold what the native call
            // wrote before posting.
            if (callback != null) {
                if (type == Type.Enrol) {
                    callback.enrollComplete(data, error[0], message);
                } else if (type == Type.Verify) {
                    callback.verifyComplete(result, score[0], error[0], message);
                } else if (type == Type.EnrolReplay) {
                    callback.enrollReplayComplete(data, error[0], message);
                } else if (type == Type.VerifyReplay) {
                    callback.verifyReplayComplete(result, score[0], error[0], message);
                }

            }
        }
    }

    public void enrollAudio(final Collection<byte[]> audioDatas, final DaonVoiceCallback callback) {

        // Input checks run on the caller's thread and report through the callback before
        // returning, so callback must be non-null on these paths.
        if(audioDatas == null || audioDatas.size() == 0) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Null or zero audio data");
            return;
        }

        // A single null or empty recording rejects the whole set.
        for(byte[] e : audioDatas) {
            if(e == null || e.length == 0) {
                callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Null or zero-bytes audio");
                return;
            }
        }

        // Missing language and missing phrase each get their own message, and a third message
        // covers both.
        if(language == null && phraseId == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Language and PhraseId must be set");
            return;
        } else if(language == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Language must be set");
            return;
        } else if(phraseId == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "PhraseId must be set");
            return;
        }

        // Settings are copied now so the worker uses the values current at the call, even if they
        // change before it runs.
        final String localLanguage = language;
        final String localPhraseId = phraseId;
        final int localFrequency = frequency;

        // Single-element array that native enrol writes its error code into; ResultRunnable reads
        // index 0.
        final int[] error = {0};

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Holding sharedLock serialises the native work of every request that uses this
                // lock, and keeps each result post inside the same critical section.
                synchronized (sharedLock) {

                    StringBuffer buffer = new StringBuffer("");

                    // Returns the enrolment template bytes; buffer collects any detailed error
                    // text, which is passed on as an empty string when there is none.
                    byte[] enrolmentData = enrol(handle, audioDatas.iterator(), localLanguage, localPhraseId, localFrequency, error, buffer);

                    // Posting to the main looper makes callbacks run on the UI thread, in the
                    // order workers acquired the lock.
                    new Handler(Looper.getMainLooper()).post(new ResultRunnable(
                            callback,
                            enrolmentData,
                            error,
                            buffer.toString(),
                            ResultRunnable.Type.Enrol
                    ));
                }
            }
        }).start();
    }

    public void enrollReplayAudio(final Collection<byte[]> audioDatas, final DaonVoiceCallback callback) {

        // Invalid input is reported through enrollComplete with ERROR_INCORRECT_PARAMETERS, using
        // the same messages as enrollAudio.
        if(audioDatas == null || audioDatas.size() == 0) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Null or zero audio data");
            return;
        }

        for(byte[] e : audioDatas) {
            if(e == null || e.length == 0) {
                callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Null or zero-bytes audio");
                return;
            }
        }

        // enrolReplay takes no language, phrase or frequency, so those settings are not checked
        // here.
        final int[] error = {0};

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (sharedLock) {
                    StringBuffer buffer = new StringBuffer("");
                    byte[] enrolmentData = enrolReplay(handle, audioDatas.iterator(), error, buffer);

                    new Handler(Looper.getMainLooper()).post(new ResultRunnable(
                            callback,
                            enrolmentData,
                            error,
                            buffer.toString(),
                            ResultRunnable.Type.EnrolReplay
                    ));
                }
            }
        }).start();
    }

    public void setVerifyThreshold(float threshold) throws DaonVoiceException {
        // A handle of 0 is treated as not initialised, and the call is refused with
        // ERROR_NOT_INITIALIZED.
        if (handle == 0) {
            throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
        }
        // The threshold is tied to the current language, phraseId and frequency; these accessors
        // do not take sharedLock.
        set_verifyThreshold(handle, language, phraseId, frequency, threshold);
    }

    public float getVerifyThreshold() throws DaonVoiceException {
        if (handle == 0) {
            throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
        }
        return get_verifyThreshold(handle, language, phraseId, frequency);
    }

    public void setVerifyReplayThreshold(float threshold) throws DaonVoiceException {
        if (handle == 0) {
            throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
        }
        set_verifyReplayThreshold(handle, language, phraseId, frequency, threshold);
    }

    public float getVerifyReplayThreshold() throws DaonVoiceException {
        if (handle == 0) {
            throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
        }
        return get_verifyReplayThreshold(handle, language, phraseId, frequency);
    }

    public void verifyAudio(final byte[] audioData, final byte[] template, final DaonVoiceCallback callback) {

        // No input checks are made; the arguments go straight to native verify.
        final int[] error = {0};
        final double[] score = {0.0};

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (sharedLock) {

                    StringBuffer buffer = new StringBuffer("");
                    boolean match = verify(handle, audioData, template, score, error, buffer);
                    // An empty detail buffer becomes a null message, whereas the enrol paths pass
                    // an empty string.
                    String message = buffer.length() < 1 ? null : buffer.toString();

                    new Handler(Looper.getMainLooper()).post(new ResultRunnable(
                            callback,
                            match,
                            score,
                            error,
                            message,
                            ResultRunnable.Type.Verify
                    ));
                }
            }
        }).start();
    }

    public void verifyReplayAudio(final byte[] audioData, final byte[] template, final DaonVoiceCallback callback) {

        // Validation failures are reported through enrollComplete, with the same messages as
        // enrollAudio.
        if(language == null && phraseId == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Language and PhraseId must be set");
            return;
        } else if(language == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "Language must be set");
            return;
        } else if(phraseId == null) {
            callback.enrollComplete(null, ERROR_INCORRECT_PARAMETERS, "PhraseId must be set");
            return;
        }

        final String localLanguage = language;
        final String localPhraseId = phraseId;
        final int localFrequency = frequency;

        final int[] error = {0};
        final double[] score = {0.0};

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (sharedLock) {

                    StringBuffer buffer = new StringBuffer("");
                    // Unlike verify, verifyReplay receives the phrase settings captured above.
                    boolean match = verifyReplay(handle, audioData, template, localLanguage, localPhraseId, localFrequency, score, error, buffer);
                    String message = buffer.length() < 1 ? null : buffer.toString();

                    new Handler(Looper.getMainLooper()).post(new ResultRunnable(
                            callback,
                            match,
                            score,
                            error,
                            message,
                            ResultRunnable.Type.VerifyReplay
                    ));
                }
            }
        }).start();
    }
}
