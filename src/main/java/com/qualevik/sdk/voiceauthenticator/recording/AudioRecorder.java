package com.qualevik.sdk.voiceauthenticator.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the recording actions and operations related to the collection of a raw pcm audio
 * stream.
 */
public class AudioRecorder implements Runnable, Recorder {

    public static short channelCount = 1; // Mono
    private static short bitsPerSample = 16; // PCM 16bit
    public static int defaultSampleRate = 16000;
    private ArrayList<short[]> audioChunks;
    private AudioRecord recorder = null;
    private int bufferSize;
    private volatile boolean stopped = false;
    private Thread recordingThread = null;
    private int dataLength;

    private Timer timer = new Timer();
    private int sampleRate = defaultSampleRate;
    private int signalLevel;

    /**
     * Creates a new instance for the audio recorder with the default parameters.
     */
    public AudioRecorder() {
        audioChunks = new ArrayList<short[]>();
        dataLength = 0;
    }

    /**
     * @param sampleRate the sample rate used for the next recording.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * @return Sample rate as input of the current instance.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Generates the recorded audio as wave bytes.
     * @return Wave bytes, or null if nothing was recorded or writing failed.
     */
    public byte[] toWavBytes() {
        // Size of the canonical PCM WAV header that follows.
        int headersLength = 44;
        if (audioChunks.size() > 0) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // WAV fields are little-endian while DataOutputStream writes big-endian, hence
                // every reverseBytes.
                dos.writeBytes("RIFF");
                // RIFF size excludes the 8 bytes of "RIFF" and this field: 32000 data bytes give
                // 32000 + 44 - 8 = 32036.
                dos.writeInt(Integer.reverseBytes(dataLength + headersLength - 8));
                dos.writeBytes("WAVE");
                dos.writeBytes("fmt ");
                dos.writeInt(Integer.reverseBytes(16)); // chunk size
                dos.writeShort(Short.reverseBytes((short) 1)); // PCM format
                dos.writeShort(Short.reverseBytes(channelCount));
                dos.writeInt(Integer.reverseBytes(getSampleRate()));
                // At 16000 Hz, 16 bits and mono: 16000 * 16 * 1 / 8 = 32000 bytes per second.
                // Block align is 2.
                dos.writeInt(Integer.reverseBytes(getSampleRate() * bitsPerSample * channelCount / 8)); // Byte rate
                dos.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // Align
                dos.writeShort(Short.reverseBytes(bitsPerSample)); // 16
                dos.writeBytes("data");
                // dataLength counts 2 bytes per recorded sample, matching the samples written
                // below.
                dos.writeInt(Integer.reverseBytes(dataLength));

                for (int i = 0; i < audioChunks.size(); i++) {
                    short[] shorts = audioChunks.get(i);
                    for (int j = 0; j < shorts.length; j++) {
                        dos.writeShort(Short.reverseBytes(shorts[j]));
                    }
                }
                dos.close();
                return bos.toByteArray();
            } catch (Exception e) {
                Log.e(AudioRecorder.class.getSimpleName(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Lets know if this instance is still working actively.
     * @return true if it is working, otherwise false.
     */
    public boolean isRecording() {
        return recorder != null && !stopped;
    }

    /**
     * Stops the recorder
     */
    public void stop() {

        // Repeated calls return at once.
        if (stopped) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }

        stopped = true;
        try {
            if (null != recordingThread) {
                recordingThread.join();
            }
        } catch (Exception e) {
            Log.e(AudioRecorder.class.getSimpleName(), e.getMessage());
        }
        recordingThread = null;
        // Cleared so isRecording() reports false.
        recorder = null;
    }

    /**
     * Records audio chunks until the recorder is stopped.
     */
    @Override
    public void run() {
        // Each recording discards the chunks of the previous one.
        audioChunks.clear();
        dataLength = 0;
        try {
            short data[] = new short[bufferSize];

            recorder.startRecording();
            // stop() sets this flag and then joins this thread, so the loop exits after its
            // current read.
            while (!stopped) {
                int len = recorder.read(data, 0, data.length);
                if (len > 0) {
                    short chunkData[] = new short[len];
                    System.arraycopy(data, 0, chunkData, 0, len);
                    signalLevel = computeSignalLevel(chunkData);
                    audioChunks.add(chunkData);
                    // len is a count of 16-bit samples, so it adds 2 bytes each.
                    dataLength += len * 2;
                }
            }
            recorder.release();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        } finally {
            // Only reached with the recorder still recording when an exception skipped the normal
            // stop and release.
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                recorder.release();
            }
        }
    }

    /**
     * Returns the signal level of the last recorded chunk.
     * @return the root mean square of the last chunk's samples around their mean.
     */
    public int getSignalLevel() {
        return signalLevel;
    }

    // Root mean square of the samples around their mean, rounded to an int.
    private int computeSignalLevel(final short chuncksV[]) {
        if (chuncksV == null || chuncksV.length == 0) return 0;
        double promedio = 0;
        for (int i = 0; i < chuncksV.length; i++) {
            promedio += chuncksV[i];
        }
        // Removing the mean leaves DC offset out of the level. Samples {1, 3} give mean 2,
        // deviations of plus and minus 1, and an RMS of 1.
        promedio /= chuncksV.length;
        double powerSum = 0;
        for (int i = 0; i < chuncksV.length; i++) {
            powerSum += Math.pow(chuncksV[i] - promedio, 2);
        }
        powerSum /= chuncksV.length;
        powerSum = Math.pow(powerSum, 0.5);
        // Adding 0.5 before truncating rounds the non-negative RMS to the nearest int.
        return (int) (powerSum + 0.5);
    }

    /**
     * Starts the recorder with a timeout, after which the recorder is stopped and the listener
     * is notified on the main thread.
     * @param delay the timeout in milliseconds.
     * @param listener is the input listener that is to be notified, when this task has timed out.
     * @return true if the recording was started, otherwise false.
     */
    public boolean startWithTimeout(long delay, final TimeoutListener listener) {
        // A cancelled Timer cannot schedule again, so a new one replaces any earlier timeout.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops on the timer thread, which waits for the recording thread, before the
                // listener is notified on the main thread.
                stop();
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTimeout();
                        }
                    });
                }
            }
        }, delay);
        try {
            bufferSize = AudioRecord.getMinBufferSize(getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            // If the platform recorder did not initialise, it is released, no thread starts and
            // false is returned.
            boolean isAudioRecorderInitialized = recorder.getState() == AudioRecord.STATE_INITIALIZED;

            if (isAudioRecorderInitialized) {
                // Cleared before the thread starts, so a stop() that comes before run() still ends it.
                stopped = false;
                recordingThread = new Thread(this);
                recordingThread.start();
                return true;
            }
            recorder.release();
        } catch (Exception e) {
            Log.e(AudioRecorder.class.getSimpleName(), e.getMessage());
        }
        // Nothing is recording, so the timeout must not fire.
        timer.cancel();
        return false;
    }
}
