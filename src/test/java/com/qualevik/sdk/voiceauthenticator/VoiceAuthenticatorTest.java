package com.qualevik.sdk.voiceauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualevik.sdk.ados.voiceauthenticator.model.VoiceData;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.voiceauthenticator.controller.VoiceControllerProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;

/**
 * Voice registration and authentication on the SDK's voice screens, with the engine stand-in and
 * a synthesised speaker talking into the microphone (Robolectric's AudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAuthenticatorTest {

    private static final int RATE = 16000;
    private static final String KEY = "voice-key";

    private static class Callback implements Authenticator.AuthenticatorCallback {
        String registered;
        String[] authenticated;
        Bundle attemptFailed;
        byte[] captureData;

        @Override
        public void onAuthenticateComplete(Authenticator authenticator, String[] extensions) {
            authenticated = extensions;
        }

        @Override
        public void onFailed(Authenticator authenticator, int code, String message) {
            throw new AssertionError(code + " " + message);
        }

        @Override
        public void onVerificationAttemptFailed(Authenticator authenticator, Bundle result) {
            attemptFailed = result;
        }

        @Override
        public void onRegisterComplete(Authenticator authenticator, String instanceId) {
            registered = instanceId;
            captureData = AuthenticationBroker.getInstance().getResultBundle(instanceId).getByteArray("captureData");
        }
    }

    private final Callback callback = new Callback();
    private Authenticator voice;
    private FragmentActivity activity;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void initialise(boolean ados) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Bundle parameters = new Bundle();
        parameters.putString("com.qualevik.sdk.ados.enabled", String.valueOf(ados));
        AuthenticatorSdk.getInstance().initialise(application, parameters, new DefaultCaptureFragmentFactory());
        voice = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.VOICE);
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Shows the screen and waits until the engine has given the phrase. */
    private View show(Fragment fragment) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final TextView phrase = fragment.getView().findViewById(R.id.voice_ui_phrase);
        waitFor(() -> phrase.getText().length() > 0);
        assertEquals("My identity is secure because my voice is my passport, verify me.", phrase.getText().toString());
        return fragment.getView();
    }

    /** Makes the microphone hear pcm once; returns how many samples it has heard so far. */
    public static AtomicInteger microphone(short[] pcm) {
        final AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int count = Math.min(size, pcm.length - heard.get());
                if (count <= 0) {
                    // A blocking read waits for sound, as a microphone's does: returning at once
                    // would spin the recorder thread and starve the main thread on a loaded machine.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(pcm, heard.get(), data, offset, count);
                heard.addAndGet(count);
                return count;
            }
        });
        return heard;
    }

    /** Taps record, lets the microphone hear pcm, taps stop, and waits for the screen's answer. */
    private void say(View screen, short[] pcm, BooleanSupplier answered) throws Exception {
        AtomicInteger heard = microphone(pcm);
        View mic = screen.findViewById(R.id.voice_ui_mic_button);
        assertTrue(mic.isEnabled());
        mic.performClick();
        waitFor(() -> heard.get() == pcm.length);
        mic.performClick();
        waitFor(answered);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock bound: the engine works on its own threads, which a loaded machine slows down. The main
        // looper's clock moves no faster than the wall clock, so the screens' timeouts keep their real length.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            long before = System.currentTimeMillis();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** 2.5 s of a speaker: syllables of harmonics of f0, shaped by three formants scaled by tract. */
    public static short[] speech(double f0, double tract, long seed) {
        Random random = new Random(seed);
        short[] pcm = new short[RATE * 5 / 2];
        double[][] vowels = {{700, 1200, 2600}, {300, 2300, 3000}, {500, 900, 2500}};
        for (int start = RATE / 5, syllable = 0; start < pcm.length - RATE / 5; syllable++) {
            int length = (int) (RATE * (0.15 + 0.1 * random.nextDouble()));
            double pitch = f0 * (0.95 + 0.1 * random.nextDouble());
            for (int h = 1; h * pitch < 4000; h++) {
                double amplitude = 0, phase = random.nextDouble() * 2 * Math.PI;
                for (double formant : vowels[syllable % 3]) {
                    amplitude += 1 / (1 + Math.pow((h * pitch - formant * tract) / (80 * tract), 2));
                }
                amplitude *= 5000 / (h + 1.0);
                for (int i = 0; i < length && start + i < pcm.length; i++) {
                    pcm[start + i] += (short) (amplitude * Math.sin(2 * Math.PI * h * pitch * i / RATE + phase) * Math.sin(Math.PI * i / length));
                }
            }
            start += length + RATE * 6 / 100;
        }
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] += (short) (random.nextGaussian() * 30);
        }
        return pcm;
    }

    /** Registers three samples of the first speaker; silence before them is refused. */
    private void register() throws Exception {
        register(voice.getExtensions(), 1);
    }

    /** Registers three samples of the first speaker after the given number of silences, each refused. */
    private void register(Bundle extensions, int silences) throws Exception {
        String id = voice.register(KEY, extensions, callback);
        View screen = show(voice.getRegistrationFragment(id, KEY, extensions, callback));
        TextView steps = screen.findViewById(R.id.voice_ui_steps);
        View mic = screen.findViewById(R.id.voice_ui_mic_button);
        assertEquals("Sample 1 of 3", steps.getText().toString());

        for (int i = 0; i < silences; i++) {
            say(screen, new short[RATE * 2], mic::isEnabled);
        }
        assertEquals(activity.getString(R.string.voice_too_soft), ShadowToast.getTextOfLatestToast());
        assertEquals("Sample 1 of 3", steps.getText().toString());

        for (int seed = 1; seed <= 3; seed++) {
            say(screen, speech(110, 1, seed), seed < 3 ? mic::isEnabled : () -> callback.registered != null);
        }
        assertEquals(id, callback.registered);
    }

    /** Authenticates with one sample, and waits for success or a failed attempt. */
    private void authenticate(short[] pcm) throws Exception {
        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo(KEY)};
        String id = voice.authenticate(keys, voice.getExtensions(), callback);
        View screen = show(voice.getAuthenticationFragment(id, keys, voice.getExtensions(), callback));
        say(screen, pcm, () -> callback.authenticated != null || callback.attemptFailed != null);
    }

    @Test
    public void registersThreeSamplesAndVerifiesAFourthOfTheSameVoice() throws Exception {
        initialise(false);
        register();
        authenticate(speech(110, 1, 4));
        assertNotNull(callback.authenticated);
        assertNull(callback.attemptFailed);
    }

    @Test
    public void refusesAnotherVoice() throws Exception {
        initialise(false);
        register();
        authenticate(speech(210, 1.2, 4));
        assertNull(callback.authenticated);
        assertEquals(0, callback.attemptFailed.getInt("errorCode"));
        assertTrue(callback.attemptFailed.getDouble("score") < 0.5);
    }

    @Test
    public void aFailedEnrolmentStartsAgainAtTheFirstOfThreeSamples() throws Exception {
        initialise(false);
        // Thresholds of 0 let silence through the quality check; the engine then refuses it at enrolment.
        Bundle extensions = voice.getExtensions();
        for (String key : new String[]{"min.signal.level.threshold", "min.activity.level.threshold", "min.duration.threshold"}) {
            extensions.putString(key, "0");
        }
        extensions.putString("text.validation.enabled", "false");
        register(extensions, 3);
    }

    @Test
    public void adosRegistrationSendsOggVorbisSamples() throws Exception {
        initialise(true);
        register();
        Inflater inflater = new Inflater();
        inflater.setInput(callback.captureData);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            json.write(buffer, 0, inflater.inflate(buffer));
        }
        VoiceData data = new Gson().fromJson(json.toString("UTF-8"), VoiceData.class);
        assertEquals("ogg", data.formatID);
        assertEquals(3, data.samples.length);
        for (String sample : data.samples) {
            String ogg = new String(Base64.decode(sample, Base64.DEFAULT), "ISO-8859-1");
            assertTrue(ogg.startsWith("OggS") && ogg.contains("\u0001vorbis"));
        }
    }

    @Test
    public void adosControllerChecksEncodesAndSendsASample() throws Exception {
        initialise(true);
        VoiceControllerProtocol controller = (VoiceControllerProtocol) voice.getRegistrationController(KEY, voice.getExtensions(), callback);
        AtomicReference<Exception> initialised = new AtomicReference<>(new Exception("not yet"));
        controller.startVoiceCapture(initialised::set, null);
        waitFor(() -> initialised.get() == null);

        AtomicInteger heard = microphone(speech(110, 1, 1));
        controller.startRecording(null);
        waitFor(() -> heard.get() == RATE * 5 / 2);
        byte[] wav = controller.stopRecording();
        AtomicReference<VoiceControllerProtocol.AudioProcessingCompleteResult> result = new AtomicReference<>();
        controller.processAudio(wav, true, result::set);
        waitFor(() -> result.get() != null);
        assertEquals(0, result.get().getCode());
        assertEquals("ogg", result.get().getAudioFormat());
        assertTrue(new String(result.get().getAudioData(), "ISO-8859-1").startsWith("OggS"));

        controller.completeVoiceCapture(new byte[][]{result.get().getAudioData()}, "ogg");
        assertNotNull(callback.captureData);
    }
}
