package com.qualevik.custom_ui;

import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.microphone;
import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.speech;
import static com.qualevik.sdk.voiceauthenticator.VoiceAuthenticatorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.qualevik.custom_ui.fragments.CustomAuthenticateVoiceFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterVoiceFragment;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own voice screens, as its capture fragment factory hands them to the voice
 * authenticator: three samples register the voice, a fourth authenticates.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomVoiceScreensTest {

    private static final String KEY = "voice-key";

    private static class Callback implements Authenticator.AuthenticatorCallback {
        String registered;
        String[] authenticated;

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
            throw new AssertionError("attempt failed " + result);
        }

        @Override
        public void onRegisterComplete(Authenticator authenticator, String instanceId) {
            registered = instanceId;
        }
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Shows the screen and waits for the phrase. */
    private static View show(FragmentActivity activity, Fragment fragment) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView phrase = fragment.getView().findViewById(R.id.record_phrase);
        waitFor(() -> phrase.getText().length() > 0);
        assertEquals("\"My identity is secure because my voice is my passport, verify me.\"", phrase.getText().toString());
        return fragment.getView();
    }

    /** Records one sample with the record button, and waits for the screen's answer. */
    private static void say(View screen, long seed, java.util.function.BooleanSupplier answered) throws Exception {
        View record = screen.findViewById(R.id.record_button);
        short[] pcm = speech(110, 1, seed);
        AtomicInteger heard = microphone(pcm);
        assertTrue(record.isEnabled());
        record.performClick();
        waitFor(() -> heard.get() == pcm.length);
        record.performClick();
        waitFor(answered);
    }

    @Test
    public void registersAndAuthenticatesOnTheAppsVoiceScreens() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AuthenticatorSdk.getInstance().initialise(application, new Bundle(), new CustomCaptureFragmentFactory());
        Authenticator voice = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.VOICE);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Callback callback = new Callback();

        String id = voice.register(KEY, voice.getExtensions(), callback);
        Fragment registration = voice.getRegistrationFragment(id, KEY, voice.getExtensions(), callback);
        assertTrue(registration instanceof CustomRegisterVoiceFragment);
        View screen = show(activity, registration);
        screen.findViewById(R.id.voice_continue_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.capture_layout).getVisibility());
        View record = screen.findViewById(R.id.record_button);
        say(screen, 1, record::isEnabled);
        say(screen, 2, record::isEnabled);
        say(screen, 3, () -> callback.registered != null);
        assertEquals(id, callback.registered);

        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo(KEY)};
        id = voice.authenticate(keys, voice.getExtensions(), callback);
        Fragment authentication = voice.getAuthenticationFragment(id, keys, voice.getExtensions(), callback);
        assertTrue(authentication instanceof CustomAuthenticateVoiceFragment);
        say(show(activity, authentication), 4, () -> callback.authenticated != null);
        assertNotNull(callback.authenticated);
    }
}
