/*
 * Drives the OTP authenticator through the SDK singleton. Each test initialises AuthenticatorSdk
 * with a parameter Bundle and takes the OTP authenticator from AuthenticatorFactory. It then
 * registers and authenticates key aliases, reading results from the AuthenticationBroker by the
 * instance id each call returns. Registration has to come before authentication, signing or lock
 * checks, since each later step looks up the key or the operation by that id. The lock test
 * initialises the SDK again with lock parameters, which replaces the authenticator set up before
 * every test.
 */
package com.qualevik.sdk.authenticator.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The authenticator life cycle through the OTP authenticator, as the FIDO client drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpAuthenticatorTest {

    /**
     * Records only what the assertions read, and each callback overwrites its field, so each
     * operation gets a fresh instance to keep one call's result from hiding another's.
     */
    private static class Callback implements Authenticator.AuthenticatorCallback {
        String registered;
        String[] authenticated;
        int errorCode;
        String errorMessage;

        @Override
        public void onAuthenticateComplete(Authenticator authenticator, String[] extensions) {
            authenticated = extensions;
        }

        @Override
        public void onFailed(Authenticator authenticator, int code, String message) {
            errorCode = code;
            errorMessage = message;
        }

        /**
         * Attempt failures are not recorded here; the lock test calls onAttemptFailed directly
         * instead.
         */
        @Override
        public void onVerificationAttemptFailed(Authenticator authenticator, Bundle result) {
        }

        @Override
        public void onRegisterComplete(Authenticator authenticator, String instanceId) {
            registered = instanceId;
        }
    }

    private Authenticator otp;

    /**
     * Calling this again replaces the authenticator held in otp, so a test that needs other SDK
     * parameters calls it after setUp.
     */
    private void initialise(Bundle sdkParameters) {
        Context context = RuntimeEnvironment.getApplication();
        AuthenticatorSdk.getInstance().initialise(context, sdkParameters, new DefaultCaptureFragmentFactory());
        otp = AuthenticatorFactory.getAuthenticator(Authenticator.Factor.OTP);
    }

    @Before
    public void setUp() {
        initialise(new Bundle());
    }

    /**
     * The equality check passes only if onRegisterComplete ran before register returned. The
     * helper returns the instance id that the broker uses as the key for the result bundle.
     */
    private String register(String key) throws Exception {
        Callback callback = new Callback();
        String id = otp.register(key, otp.getExtensions(), callback);
        assertEquals(id, callback.registered);
        return id;
    }

    /**
     * Returns the callback without asserting, so the caller can inspect either a success or an
     * onFailed code and message.
     */
    private Callback authenticate(String key) throws Exception {
        Callback callback = new Callback();
        otp.authenticate(new Authenticator.KeyInfo[]{new Authenticator.KeyInfo(key)}, otp.getExtensions(), callback);
        return callback;
    }

    @Test
    public void registrationProvisionsAndAuthenticationSignsWithTheRegisteredKey() throws Exception {
        String registration = register("key-1");
        assertNotNull(AuthenticationBroker.getInstance().getResultBundle(registration).getString("otp.seed"));
        assertTrue(otp.isRegistered("key-1"));
        byte[] publicKey = otp.getPublicKey(registration);

        Callback callback = new Callback();
        String authentication = otp.authenticate(new Authenticator.KeyInfo[]{new Authenticator.KeyInfo("key-1")}, otp.getExtensions(), callback);
        assertNotNull(callback.authenticated);
        assertTrue(AuthenticationBroker.getInstance().getResultBundle(authentication).getString("otp").matches("\\d{6}"));

        byte[] data = "challenge".getBytes();
        Signature verifier = Signature.getInstance(otp.getAlgorithm());
        // The bytes from getPublicKey are decoded as an X.509 EC public key, and the verifier uses
        // the algorithm name the authenticator reports, so both sides use the same signature
        // scheme.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(data);
        // sign takes the authentication instance id, not the key alias, so the signature is
        // produced for the operation just completed.
        assertTrue(verifier.verify(otp.sign(authentication, data)));
    }

    @Test
    public void resetRemovesTheKey() throws Exception {
        register("key-1");
        otp.reset();
        assertFalse(otp.isRegistered("key-1"));
        // The key store is queried for the alias as well, so the test checks that the key itself
        // is gone and not only the authenticator's record of it.
        assertFalse(SecureStorageFactory.getKeyStoreInstance(RuntimeEnvironment.getApplication(), null).hasKey("key-1"));
    }

    @Test
    public void failedAttemptsLockTemporarilyThenPermanently() throws Exception {
        Bundle parameters = new Bundle();
        // The values go in as strings: two failures give a temporary lock, three give a permanent
        // one, and the temporary lock has a duration of 1.
        parameters.putString("com.qualevik.otp.lock.temporary.attempts", "2");
        parameters.putString("com.qualevik.otp.lock.permanent.attempts", "3");
        parameters.putString("com.qualevik.otp.lock.temporary.duration", "1");
        initialise(parameters);
        register("key-1");

        Bundle failure = new Bundle();
        failure.putInt("errorCode", 322);
        // An authentication is started only to obtain a broker operation; the failures are then
        // passed straight to onAttemptFailed with error code 322, not through a capture screen.
        String id = otp.authenticate(new Authenticator.KeyInfo[]{new Authenticator.KeyInfo("key-1")}, otp.getExtensions(), new Callback());
        AuthenticationBroker.Operation operation = AuthenticationBroker.getInstance().getOperation(id);
        String counter = operation.authenticator.getAttemptCounterId();

        // Trace: failure 1 leaves the count at 1, below 2, so the state is UNLOCKED; failure 2
        // reaches 2 and gives TEMPORARY; after the wait, failure 3 reaches 3 and gives PERMANENT,
        // so the count is kept when the temporary lock ends.
        assertEquals(Authenticator.Lock.UNLOCKED, operation.authenticator.onAttemptFailed(operation, counter, failure).getLockState());
        assertEquals(Authenticator.Lock.TEMPORARY, operation.authenticator.onAttemptFailed(operation, counter, failure).getLockState());
        Callback locked = authenticate("key-1");
        assertEquals(7, locked.errorCode);
        assertTrue(locked.errorMessage, locked.errorMessage.contains("1 minutes"));

        // Under these parameters the test expects 1100 ms to outlast the temporary lock, so
        // isLocked reports false again.
        Thread.sleep(1100);
        assertFalse(otp.isLocked());
        assertEquals(Authenticator.Lock.PERMANENT, operation.authenticator.onAttemptFailed(operation, counter, failure).getLockState());
        locked = authenticate("key-1");
        assertEquals(7, locked.errorCode);
        // Under the permanent lock the message is exactly the authenticator_locked string, with no
        // duration, unlike the temporary case.
        assertEquals(RuntimeEnvironment.getApplication().getString(com.qualevik.sdk.authenticator.R.string.authenticator_locked), locked.errorMessage);
    }
}
