/*
 * Drives the authenticator SDK's capture screens as the app customises them. Each test gets an
 * authenticator from AuthenticatorFactory, opens a register or authenticate operation, and hosts
 * the fragment it returns in a bare FragmentActivity. It then types PIN digits, draws patterns or
 * fires fingerprint sensor results. Results arrive on the shared Outcome callback, which tests
 * read after advancing the main looper's clock, because the screens change messages and complete
 * on delays.
 */
package com.qualevik.custom_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;

/**
 * The capture screens as the SDK hosts them: the authenticator opens the operation and hands out
 * its screen (chosen through CustomCaptureFragmentFactory), which runs in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {

    private Context context;
    /**
     * JUnit creates a new test instance for each test, so the Outcome counters start at zero in
     * every test.
     */
    private final Outcome outcome = new Outcome();
    /**
     * show() replaces this each time, so view lookups always search the most recently shown
     * screen.
     */
    private FragmentActivity activity;

    /**
     * Records what the SDK reports: the last registered instance id, counts of successful and
     * failed verification attempts, and the last failure as code plus message.
     */
    static class Outcome implements Authenticator.AuthenticatorCallback {
        String registered;
        int authentications;
        int failedAttempts;
        String failure;

        @Override
        public void onAuthenticateComplete(Authenticator authenticator, String[] extensions) {
            authentications++;
        }

        @Override
        public void onFailed(Authenticator authenticator, int errorCode, String errorMessage) {
            failure = errorCode + " " + errorMessage;
        }

        @Override
        public void onVerificationAttemptFailed(Authenticator authenticator, Bundle result) {
            failedAttempts++;
        }

        @Override
        public void onRegisterComplete(Authenticator authenticator, String instanceId) {
            registered = instanceId;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Bundle sdkParameters = new Bundle();
        // Comma-separated PINs that registration must refuse; 123456 is the one typed to check the
        // weak-PIN message.
        sdkParameters.putString("com.qualevik.passcode.weakcodes", "000000,111111,123456");
        AuthenticatorSdk.getInstance().initialise(context, sdkParameters, new CustomCaptureFragmentFactory());
    }

    private void show(Fragment fragment) {
        // A fresh activity per call means an authentication screen never shares a host with an
        // earlier registration screen.
        activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // idle(0) runs work posted during the commit without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs each task due by then. This
        // is how timed message resets and completions take place in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private void typePin(String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character such as '4' into index 4 of KEYS; a non-digit
            // character would index outside the array.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private String pinInfo() {
        return ((TextView) activity.findViewById(R.id.pin_info)).getText().toString();
    }

    /**
     * Types the PIN twice, waiting 500 ms for the confirm prompt in between and 1000 ms at the end
     * so registration completes before the authenticator is returned.
     */
    private Authenticator registerPin(String pin) throws Exception {
        Authenticator passcode = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.PASSCODE);
        String id = passcode.register("pin-key", passcode.getExtensions(), outcome);
        show(passcode.getRegistrationFragment(id, "pin-key", passcode.getExtensions(), outcome));
        typePin(pin);
        idle(500);
        typePin(pin);
        idle(1000);
        return passcode;
    }

    @Test
    public void pinRegistrationRefusesWeakAndMismatchedCodes() throws Exception {
        Authenticator passcode = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.PASSCODE);
        String id = passcode.register("pin-key", passcode.getExtensions(), outcome);
        show(passcode.getRegistrationFragment(id, "pin-key", passcode.getExtensions(), outcome));

        // The weak code is refused at once, and after 3000 ms the screen asks for a PIN again.
        typePin("123456");
        assertEquals(context.getString(R.string.pin_weak), pinInfo());
        idle(3000);
        assertEquals(context.getString(R.string.enter_pin), pinInfo());

        // A strong PIN moves to the confirm prompt after 500 ms. A different confirmation shows
        // the mismatch message, and nothing is registered even after 2500 ms.
        typePin("250913");
        idle(500);
        assertEquals(context.getString(R.string.confirm_pin), pinInfo());
        typePin("250914");
        assertEquals(context.getString(R.string.pin_mismatch), pinInfo());
        idle(2500);
        assertNull(outcome.registered);

        // Entering the same PIN twice then completes registration with the id that register()
        // returned.
        typePin("250913");
        idle(500);
        typePin("250913");
        idle(1000);
        assertEquals(id, outcome.registered);
        assertTrue(passcode.isRegistered("pin-key"));
    }

    @Test
    public void pinAuthenticationCountsWrongPinAndPassesRightOne() throws Exception {
        Authenticator passcode = registerPin("250913");
        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo("pin-key")};
        String id = passcode.authenticate(keys, passcode.getExtensions(), outcome);
        show(passcode.getAuthenticationFragment(id, keys, passcode.getExtensions(), outcome));

        // A wrong PIN counts as one failed attempt without completing. After 2500 ms the prompt
        // returns, and the right PIN is accepted and completes after 1000 ms with no failure
        // reported.
        typePin("250914");
        assertEquals(context.getString(R.string.pin_mismatch), pinInfo());
        assertEquals(1, outcome.failedAttempts);
        assertEquals(0, outcome.authentications);
        idle(2500);
        assertEquals(context.getString(R.string.enter_pin_auth), pinInfo());

        typePin("250913");
        assertEquals(context.getString(R.string.pin_correct), pinInfo());
        idle(1000);
        assertEquals(1, outcome.authentications);
        assertNull(outcome.failure);
    }

    private void draw(View collector, int... dots) {
        // The collector is treated as a 3 by 3 grid sized on its shorter side, with dots numbered
        // 1 to 9 row by row.
        float cell = Math.min(collector.getWidth(), collector.getHeight()) / 3f;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot presses, the last lifts and those between move, forming one gesture
            // with a shared down time. A single dot gives only ACTION_DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // For dot 6, (6-1)%3 = 2 and (6-1)/3 = 1, so the touch lands at (2.5 cell, 1.5 cell),
            // the centre of the middle row's right column.
            float x = ((dots[i] - 1) % 3 + 0.5f) * cell;
            float y = ((dots[i] - 1) / 3 + 0.5f) * cell;
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, action, x, y, 0);
            collector.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private PatternCollect collector() {
        // Takes the pattern view to be the first child of the layout view the fragment inflates.
        return (PatternCollect) ((android.view.ViewGroup) activity.findViewById(R.id.layout)).getChildAt(0);
    }

    @Test
    public void patternRegistersAndAuthenticates() throws Exception {
        Authenticator pattern = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.PATTERN);
        String id = pattern.register("pattern-key", pattern.getExtensions(), outcome);
        show(pattern.getRegistrationFragment(id, "pattern-key", pattern.getExtensions(), outcome));
        // Drawing the same five-dot path twice registers it. During authentication the four-dot
        // path counts as one failed attempt, and redrawing the registered path authenticates.
        draw(collector(), 1, 2, 3, 6, 9);
        draw(collector(), 1, 2, 3, 6, 9);
        idle(1000);
        assertEquals(id, outcome.registered);

        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo("pattern-key")};
        id = pattern.authenticate(keys, pattern.getExtensions(), outcome);
        show(pattern.getAuthenticationFragment(id, keys, pattern.getExtensions(), outcome));
        draw(collector(), 1, 4, 7, 8);
        assertEquals(1, outcome.failedAttempts);
        draw(collector(), 1, 2, 3, 6, 9);
        idle(1000);
        assertEquals(1, outcome.authentications);
    }

    @Test
    public void fingerprintRegistersAndAuthenticatesWithTheSensor() throws Exception {
        // The shadow switches on a sensor with one enrolled fingerprint and lets the test decide
        // each scan's result. The system feature is set too, and the SDK is initialised again
        // afterwards so that FINGERPRINT comes back non-null.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        AuthenticatorSdk.getInstance().initialise(context, new Bundle(), new CustomCaptureFragmentFactory());
        Authenticator finger = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.FINGERPRINT);
        assertNotNull(finger);

        String id = finger.register("finger-key", finger.getExtensions(), outcome);
        show(finger.getRegistrationFragment(id, "finger-key", finger.getExtensions(), outcome));
        // Each sensor result is delivered through the main looper, so idle(0) runs it before the
        // outcome is checked.
        sensor.authenticationSucceeds();
        idle(0);
        assertEquals(id, outcome.registered);

        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo("finger-key")};
        id = finger.authenticate(keys, finger.getExtensions(), outcome);
        show(finger.getAuthenticationFragment(id, keys, finger.getExtensions(), outcome));
        sensor.authenticationFails();
        idle(0);
        assertEquals(1, outcome.failedAttempts);
        assertEquals(0, outcome.authentications);
        sensor.authenticationSucceeds();
        idle(0);
        assertEquals(1, outcome.authentications);
    }

    private JsonObject captureData(String id) {
        // Reads the capture data the broker holds for the operation id and parses it as UTF-8
        // JSON. A missing byte array makes the String constructor throw.
        byte[] data = AuthenticationBroker.getInstance().getResultBundle(id).getByteArray("captureData");
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Plays the server's side of one SRP authentication (as the relying party does); true when the client's proof holds. */
    private boolean srpAuthentication(Authenticator passcode, BigInteger salt, BigInteger verifier, String pin) throws Exception {
        Authenticator.KeyInfo[] keys = {new Authenticator.KeyInfo("pin-key")};
        String id = passcode.authenticate(keys, passcode.getExtensions(), outcome);
        show(passcode.getAuthenticationFragment(id, keys, passcode.getExtensions(), outcome));
        typePin(pin);
        // Typing the PIN does not finish authentication; the first capture data only marks the
        // start of the SRP exchange.
        assertEquals("begin", captureData(id).get("srp").getAsString());
        // The server side uses the stored verifier with the 2048-bit group and SHA-256, so the
        // client must use the same parameters for its proof to verify.
        SRP6Server server = new SRP6Server();
        server.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA256Digest(), new SecureRandom());
        JsonObject challenge = new JsonObject();
        challenge.addProperty("salt", salt.toString(16));
        challenge.addProperty("B", server.generateServerCredentials().toString(16));
        ((AbstractAdosAuthenticator) passcode).onServerData(id, challenge.toString().getBytes(StandardCharsets.UTF_8));
        // Running posted work lets the client turn the salt and B into its public value A and
        // proof M1, which it publishes as new capture data.
        idle(0);
        JsonObject proof = captureData(id);
        server.calculateSecret(new BigInteger(proof.get("A").getAsString(), 16));
        // A wrong PIN yields a proof the server rejects, so the method returns before sending M2
        // and nothing completes.
        if (!server.verifyClientEvidenceMessage(new BigInteger(proof.get("M1").getAsString(), 16))) {
            return false;
        }
        JsonObject serverProof = new JsonObject();
        serverProof.addProperty("M2", server.calculateServerEvidenceMessage().toString(16));
        int completions = outcome.authentications;
        ((AbstractAdosAuthenticator) passcode).onServerData(id, serverProof.toString().getBytes(StandardCharsets.UTF_8));
        idle(0);
        assertEquals(completions + 1, outcome.authentications);
        // Once the operation completes, no capture data remains for the id.
        assertNull(AuthenticationBroker.getInstance().getResultBundle(id).getByteArray("captureData"));
        return true;
    }

    @Test
    public void adosPinKeepsOnlyAnSrpVerifierAndProvesThePin() throws Exception {
        Bundle sdkParameters = new Bundle();
        sdkParameters.putString("com.qualevik.passcode.weakcodes", "123456");
        // Together these parameters switch the passcode authenticator to the ADOS type, which the
        // getType assertion below confirms.
        sdkParameters.putString("com.qualevik.sdk.passcode.ados.version", "2");
        AuthenticatorSdk.getInstance().initialise(context, sdkParameters, new CustomCaptureFragmentFactory());
        Authenticator passcode = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.PASSCODE);
        assertEquals(Authenticator.Type.ADOS, passcode.getType());
        String id = passcode.register("pin-key", passcode.getExtensions(), outcome);
        show(passcode.getRegistrationFragment(id, "pin-key", passcode.getExtensions(), outcome));
        typePin("250913");
        idle(500);
        typePin("250913");
        JsonObject registration = captureData(id);
        assertEquals(id, outcome.registered);
        // The registration data must not contain the PIN, only the salt and verifier parsed below.
        assertFalse(registration.toString().contains("250913"));
        BigInteger salt = new BigInteger(registration.get("salt").getAsString(), 16);
        BigInteger verifier = new BigInteger(registration.get("verifier").getAsString(), 16);

        // The same salt and verifier serve both rounds: the wrong PIN fails the server's proof
        // check and the right one passes.
        assertFalse(srpAuthentication(passcode, salt, verifier, "250914"));
        assertTrue(srpAuthentication(passcode, salt, verifier, "250913"));
    }
}
