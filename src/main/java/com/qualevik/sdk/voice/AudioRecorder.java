/*
 * Captures 16-bit mono PCM from the microphone on a worker thread and packages it as an in-memory
 * WAV file. start() builds an AudioRecord and launches AudioRecorderThread. That thread reads
 * blocks into the shared data list and counts their bytes until the volatile recording flag drops.
 * stop() clears the flag and joins the worker. With a listener present, platform position
 * callbacks report elapsed time and, if setMaxDuration gave a positive value, stop capture at that
 * length. getWavData() builds its output from data and numberOfBytes, which the worker fills while
 * recording.
 */
package com.qualevik.sdk.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class AudioRecorder {
    /**
     * Sample format constants used in the WAV header and to turn sample counts into bytes; 16 bits
     * means 2 bytes per sample.
     */
    private static short BITS_PER_SAMPLE = 16;
    private static short CHANNELS = 1;
    /**
     * Position-notification step in frames; at the default 16000 Hz, 160 frames is 10 ms.
     */
    private static short NOTIFICATION_PERIOD = 160;
    private AudioRecord recorder = null;
    private int sampleRate;
    /**
     * Volatile because start() and stop() write it on the caller's thread while the worker loop
     * polls it.
     */
    private volatile boolean recording = false;
    private int bufferSize;
    private Thread thread = null;
    /**
     * Maximum length in seconds; the default -1, or any value not above zero, sets no timeout
     * marker.
     */
    private int seconds = -1;
    private IAudioRecorderListener listener;
    /**
     * Each entry is a copy of one successful read, in capture order; numberOfBytes holds their
     * total size in bytes.
     */
    private ArrayList<short[]> data = new ArrayList<>();
    private int numberOfBytes = 0;
    /**
     * Milliseconds held as a double so the divisions by 1000 below give fractional seconds.
     */
    private double startTime = 0.0;
    private double duration = 0.0;
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord audioRecord) {
            stop();
            if(listener != null) { listener.onAudioStoppedOnTimeout(); }
        }

        @Override
        public void onPeriodicNotification(AudioRecord audioRecord) {
            // Ignores ticks that arrive after capture has stopped.
            if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) { return; }
            // Raises the notification period by another 160 frames on each tick.
            audioRecord.setPositionNotificationPeriod(audioRecord.getPositionNotificationPeriod() + NOTIFICATION_PERIOD);
            // Elapsed wall-clock seconds; 2500 ms after start gives 2.5.
            duration = (System.currentTimeMillis() - startTime) / 1000;
            if(listener != null) { listener.onRecordingTimeTick(duration); }
        }
    };

    public double getDuration() {
        // While capturing, refreshes duration from the clock; otherwise returns the last value
        // stored by a tick or by the worker's finally block.
        if(recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            duration = (System.currentTimeMillis() - startTime) / 1000;
        }
        return duration;
    }

    public byte[] getWavData() {

        byte[] l_bytes_wav = null;

        // Returns null when nothing has been recorded; an exception below also leaves the result
        // null.
        if(data.size() <= 0) { return l_bytes_wav; }

        try {
            ByteArrayOutputStream l_out = new ByteArrayOutputStream();
            DataOutputStream l_output = new DataOutputStream(l_out);
            // RIFF/WAVE header, little-endian, PCM format tag 1
            l_output.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each field is byte-reversed to get WAV's
            // little-endian order. The RIFF size is the 36 header bytes that follow plus the
            // sample bytes; for one second at 16000 Hz, numberOfBytes is 32000 and this writes
            // 32036.
            l_output.writeInt(Integer.reverseBytes(36 + numberOfBytes));
            l_output.writeBytes("WAVE");
            l_output.writeBytes("fmt ");
            // The fmt chunk body is 16 bytes, and format tag 1 marks uncompressed PCM.
            l_output.writeInt(Integer.reverseBytes(16));
            l_output.writeShort(Short.reverseBytes((short) 1));
            l_output.writeShort(Short.reverseBytes(CHANNELS));
            l_output.writeInt(Integer.reverseBytes(sampleRate));
            // At 16000 Hz mono 16-bit, byte rate is 16000 * 16 * 1 / 8 = 32000, and the next
            // field, block align, is 1 * 16 / 8 = 2 bytes per frame.
            l_output.writeInt(Integer.reverseBytes(sampleRate * BITS_PER_SAMPLE * CHANNELS / 8));
            l_output.writeShort(Short.reverseBytes((short)(CHANNELS * BITS_PER_SAMPLE / 8)));
            l_output.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
            l_output.writeBytes("data");
            l_output.writeInt(Integer.reverseBytes(numberOfBytes));
            // Samples are appended block by block in capture order, each short reversed to
            // little-endian.
            for(int i = 0; i < data.size(); i++) {
                for(int j = 0; j < data.get(i).length; j++) {
                    l_output.writeShort(Short.reverseBytes(data.get(i)[j]));
                }
            }
            l_output.close();
            l_bytes_wav = l_out.toByteArray();

        } catch (Exception ex) {
            Log.e(AudioRecorder.class.getSimpleName(), ex.getMessage());
            if(listener != null) { listener.onError(ex); }
        }

        return l_bytes_wav;
    }

    public boolean isRecording() {
        return recording;
    }

    public AudioRecorder() {
        this(null, 16000);
    }

    public AudioRecorder(IAudioRecorderListener listener) {
        this(listener, 16000);
    }

    public AudioRecorder(int sampleRate) {
        this(null, sampleRate);
    }

    public AudioRecorder(IAudioRecorderListener listener, int sampleRate) {
        this.sampleRate = sampleRate;
        this.listener = listener;
    }

    public void setMaxDuration(int seconds) {
        this.seconds = seconds;
    }

    public boolean start() {

        boolean l_bol_recording = true;
        // Set before the worker exists so that its while loop runs; each failure path below resets
        // it.
        recording = true;

        try {
            // getMinBufferSize gives the platform minimum in bytes; the worker later uses the same
            // number as the length of its short array.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            // Position callbacks are registered only when there is a listener, so without one
            // there are no ticks and no max-duration stop.
            if(listener != null) {
                recorder.setRecordPositionUpdateListener(updateListener);
                recorder.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
                if(seconds > 0) {
                    // The marker is counted in frames: a 10-second limit at 16000 Hz places it at
                    // 160000.
                    recorder.setNotificationMarkerPosition(seconds * sampleRate);
                }
            }

            // An uninitialised recorder is released and starts no worker; start() returns false.
            l_bol_recording = recorder.getState() == AudioRecord.STATE_INITIALIZED;

            if(l_bol_recording) {
                thread = new Thread(new AudioRecorderThread());
                thread.start();
            } else {
                recorder.release();
                recording = false;
            }

        } catch (Exception ex) {
            // Any failure while building the recorder is logged, passed to the listener and
            // reported as false.
            Log.e(AudioRecorder.class.getSimpleName(), ex.getMessage());
            if(listener != null) { listener.onError(ex); }
            l_bol_recording = false;
            recording = false;
        }

        return l_bol_recording;
    }

    public void stop() {

        // Repeat calls, and calls after a failed start, do nothing.
        if(!recording) { return; }

        recording = false;

        try {
            // Waits for the worker to leave its loop and release the recorder, so data is complete
            // when stop() returns.
            if(thread != null) { thread.join(); }
        } catch (Exception ex) {
            Log.e(AudioRecorder.class.getSimpleName(), ex.getMessage());
            if(listener != null) { listener.onError(ex); }
        }

        thread = null;
    }

    class AudioRecorderThread implements Runnable {

        @Override
        public void run() {

            // Each recording starts from an empty list and zero byte count, discarding the
            // previous capture.
            data.clear();
            numberOfBytes = 0;

            try {
                short[] l_sha_buffer = new short[bufferSize];
                recorder.startRecording();
                // Taken after startRecording so that elapsed time counts from the start of
                // capture.
                startTime = System.currentTimeMillis();
                short l_sho_levels = -1;
                short[] l_data;
                short l_sho_level;
                int l_int_read;

                while(recording) {
                    // Zero or negative returns, meaning nothing read or an error code, are
                    // skipped.
                    l_int_read = recorder.read(l_sha_buffer, 0, l_sha_buffer.length);
                    if(l_int_read > 0) {
                        l_data = new short[l_int_read];
                        // Copies only the samples actually read, because the reused buffer is
                        // overwritten by the next read.
                        System.arraycopy(l_sha_buffer, 0, l_data, 0, l_int_read);
                        data.add(l_data);
                        // Converts samples to bytes: 320 samples add 640.
                        numberOfBytes += l_int_read * BITS_PER_SAMPLE / 8;
                        if(listener != null) {
                            // Peak amplitude of the samples read, reported only when it changes
                            l_sho_level = 0;
                            for(short e : l_data) { if(Math.abs(e) > l_sho_level) { l_sho_level = (short)Math.abs(e); } }
                            // l_sho_levels holds the previous peak and starts at -1, so the first
                            // block always reports a level.
                            if(l_sho_level != l_sho_levels) { listener.onLevelChanged(l_sho_level); }
                            l_sho_levels = l_sho_level;
                        }
                    }
                }

                recorder.release();

            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage());
                if(listener != null) { listener.onError(ex); }
            } finally {
                // Runs after a normal exit and after an exception, so getDuration() has a final
                // value either way.
                duration = (System.currentTimeMillis() - startTime) / 1000;
                // Only a recorder that is still capturing is stopped here; the normal path has
                // already released it above.
                if(recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                    recorder.release();
                }
            }
        }
    }
}
