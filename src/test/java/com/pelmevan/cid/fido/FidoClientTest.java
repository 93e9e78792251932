/*
 * Runs the FIDO SDK end to end against a relying-party server on localhost. Each test starts with
 * a freshly initialised SDK and a newly sponsored user account, then registers and authenticates
 * through RelyingPartyComms. The two callback objects answer the SDK's prompts in code: they pick
 * the authenticator set whose first AAID equals the field chosen, store the SDK's response in
 * outcome[0] and any error in failure[0]. The helpers assert on those fields after each SDK call.
 * showCaptureScreen runs the capture activity the SDK requests for an authenticator with a screen,
 * because Robolectric only records started activities.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.CreateAuthenticator;
import com.pelmevan.cid.fido.model.CreateAuthenticatorResponse;
import com.pelmevan.cid.fido.model.CreateRegRequestResponse;
import com.pelmevan.cid.fido.model.CreateSession;
import com.pelmevan.cid.fido.model.CreateSessionResponse;
import com.pelmevan.cid.fido.model.CreateTransactionAuthRequest;
import com.pelmevan.cid.fido.model.ValidateTransactionAuth;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * The FIDO client against the running relying-party stand-in (port -Dstub.server.port, default
 * 8085), with the OTP authenticator, which needs no screen, and the silent one, whose screen
 * the capture host shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientTest {

    /**
     * A system property can override the port; 8085 is used otherwise.
     */
    private static final int PORT = Integer.getInteger("stub.server.port", 8085);
    private static final String OTP = "D409#0702";
    private static final String SILENT = "D409#0602";

    private final RelyingPartyComms comms = new RelyingPartyComms();
    private IFidoSdk sdk;
    private String profile;
    /**
     * One-element arrays let the anonymous callbacks write results the test methods read back. The
     * helpers reset outcome[0] to null before each SDK call, so a value from an earlier step
     * cannot satisfy the next assertNotNull.
     */
    private final String[] outcome = new String[1];
    private final Error[] failure = new Error[1];
    /**
     * The AAID that choose compares with the first authenticator of each offered set; tests
     * reassign it before registering a different authenticator.
     */
    private String chosen = OTP;
    /**
     * The transaction text captured by displayTransaction, compared with the text the server was
     * asked to have signed.
     */
    private String shown;

    @Before
    public void newUserOnTheStandIn() throws Exception {
        CoreApplication.setContext(RuntimeEnvironment.getApplication());
        // Each test starts without a session and with the server environment set to the local
        // server's /cid path before any RelyingPartyComms call.
        CoreApplication.setSessionId(null);
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + PORT + "/cid");
        sdk = FidoSdkFactory.getFidoSdk(RuntimeEnvironment.getApplication());
        Bundle params = new Bundle();
        // The healthCheck parameter asks the SDK for a healthCheck extension in its responses,
        // which extensionsAppearInTheResponse looks for.
        params.putString("com.qualevik.sdk.healthCheck", "true");
        sdk.initialise(params, new DefaultCaptureFragmentFactory(), new IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
                outcome[0] = "initialised";
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                failure[0] = new Error(code, message);
            }
        });
        // Asserting right after initialise relies on the completion callback having run before
        // initialise returned; a later completion would leave outcome[0] null here.
        assertEquals("initialised", outcome[0]);
        // The Standard choice UI sends the authenticator choice through the callbacks'
        // chooseAuthenticator methods below.
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);

        // A random login id gives each test its own account, so keys registered in earlier tests
        // do not show up in this one.
        String loginId = "user-" + UUID.randomUUID();
        String code = operatorSponsor(loginId);
        CreateAccount account = new CreateAccount();
        account.setLoginId(loginId);
        account.setSponsorshipToken(code);
        // The returned profile serves as the user name in isRegistered, generateOOTP and getKeys,
        // and createAuthRequest takes it too.
        profile = comms.createAccount(account).getCidProfile();
        CoreApplication.setCidProfile(profile);
    }

    /**
     * Posts a JSON body holding the login id to the operator's sponsor endpoint and returns the
     * "code" field of the JSON reply, which createAccount takes as its sponsorship token.
     */
    private static String operatorSponsor(String loginId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/operator/sponsor").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"loginId\":\"" + loginId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes Scanner.next return the whole response body as one token.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject().get("code").getAsString();
        }
    }

    /** Picks the set holding the chosen authenticator. */
    private void choose(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
        // Only the first authenticator of each set is compared. The first matching set is passed
        // back alone, and null is passed when no set matches.
        for (Authenticator[] set : sets) {
            if (set[0].getAaid().equals(chosen)) {
                callback.onChooseAuthenticatorComplete(new Authenticator[][] { set });
                return;
            }
        }
        callback.onChooseAuthenticatorComplete(null);
    }

    private final IUafRegistrationExCallback registration = new IUafRegistrationExCallback() {
        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            choose(sets, callback);
        }

        @Override
        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
        }

        @Override
        public void onUafRegistrationComplete(String response) {
            outcome[0] = response;
        }

        @Override
        public void onUafRegistrationFailed(Error error) {
            failure[0] = error;
        }

        @Override
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        }
    };

    private final AuthenticationCallback authentication = new AuthenticationCallback() {
        @Override
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            // The first account offered is taken without any prompt.
            callback.onChooseAccountComplete(accounts[0]);
        }

        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            choose(sets, callback);
        }

        @Override
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            // Records the text a user would see and confirms at once, so the SDK goes on to sign
            // without a transaction screen.
            shown = TransactionUtils.getTransactionContent(transaction).getText();
            callback.onDisplayTransactionComplete(transaction);
        }

        @Override
        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
        }

        @Override
        public void onUafAuthenticationComplete(String response) {
            outcome[0] = response;
        }

        @Override
        public void onUafAuthenticationFailed(Error error) {
            failure[0] = error;
        }
    };

    /**
     * Registers the chosen authenticator in three steps. It fetches a challenge from the server,
     * lets the SDK build the registration response (running a capture screen if one was started),
     * then posts that response to createAuthenticator and hands the server's confirmation and code
     * back through notifyUafResult. It returns the SDK's registration response JSON.
     */
    private String register() {
        CreateRegRequestResponse request = comms.createRegRequest();
        outcome[0] = null;
        sdk.register(request.getFidoRegistrationRequest(), registration);
        showCaptureScreen();
        assertNotNull("registration failed: " + failure[0], outcome[0]);
        CreateAuthenticator created = new CreateAuthenticator();
        created.setRegistrationChallengeId(request.getRegistrationRequestId());
        created.setFidoReqistrationResponse(outcome[0]);
        CreateAuthenticatorResponse answer = comms.createAuthenticator(created);
        // The server's message is the assertion text, so a rejected registration shows the reason
        // the server gave.
        assertEquals(answer.getFidoResponseMsg(), 1200, answer.getFidoResponseCode().intValue());
        sdk.notifyUafResult(answer.getFidoRegistrationConfirmation(), answer.getFidoResponseCode().shortValue());
        return outcome[0];
    }

    /** Authenticates for a new login request; the response, tampered or not, goes to createSession. */
    private CreateSessionResponse login(boolean tamper) {
        // Every login fetches a fresh challenge for this profile, so the tampered and the intact
        // attempts each answer their own request.
        CreateAuthRequestResponse request = comms.createAuthRequest(profile);
        outcome[0] = null;
        sdk.authenticate(request.getFidoAuthenticationRequest(), IFidoSdk.AuthenticatorFilter.Unregistered, authentication);
        showCaptureScreen();
        assertNotNull("authentication failed: " + failure[0], outcome[0]);
        CreateSession session = new CreateSession();
        session.setAuthenticationRequestId(request.getAuthenticationRequestId());
        // Only the signature byte changes and the request id is the genuine one, so any difference
        // in the server's answer comes from the flipped byte.
        session.setFidoAuthenticationResponse(tamper ? tamperSignature(outcome[0]) : outcome[0]);
        return comms.createSession(session);
    }

    /** An authenticator with a screen has the capture host started: the system brings it up. */
    private static void showCaptureScreen() {
        // getNextStartedActivity pops the next intent the application recorded; null means no
        // screen was requested, as with the OTP authenticator.
        Intent capture = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (capture != null) {
            // setup runs the host through its lifecycle and idling the main looper lets its queued
            // work complete, after which the host must be finishing.
            CustomCaptureActivity host = Robolectric.buildActivity(CustomCaptureActivity.class, capture).setup().get();
            ShadowLooper.idleMainLooper();
            assertTrue(host.isFinishing());
        }
    }

    /**
     * The SDK response is JSON whose uafProtocolMessage field is itself a JSON string holding an
     * array; the first element of that array is the UAF message returned.
     */
    private static JsonObject message(String response) {
        String array = JsonParser.parseString(response).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(array).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** Flips the last byte of the assertion, which is inside its signature. */
    private static String tamperSignature(String response) {
        JsonObject m = message(response);
        JsonObject assertion = m.getAsJsonArray("assertions").get(0).getAsJsonObject();
        // Assertions are URL-safe base64 without padding or line wrapping, so the same flags
        // decode the value and encode it again.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        byte[] tlv = Base64.decode(assertion.get("assertion").getAsString(), flags);
        // XOR with 0x01 flips the lowest bit of the final byte, for example 0x5A becomes 0x5B,
        // leaving length and structure intact.
        tlv[tlv.length - 1] ^= 0x01;
        assertion.addProperty("assertion", Base64.encodeToString(tlv, flags));
        // Rewraps the changed message the way message() unwraps it: a one-element array serialised
        // as a string under uafProtocolMessage.
        JsonArray array = new JsonArray();
        array.add(m);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("uafProtocolMessage", array.toString());
        return wrapper.toString();
    }

    @Test
    public void registeredKeyGivesOtpsAuthenticatesAndSignsATransactionButATamperedSignatureIsRejected() {
        register();
        // The SDK must report the OTP key as registered for this profile under the app id the
        // server gives.
        assertTrue(sdk.isRegistered(OTP, profile, comms.getFidoAppId().getFidoAppId()));

        outcome[0] = null;
        sdk.generateOOTP(new OOTPGenerationParams.Builder().setAppID(comms.getFidoAppId().getFidoAppId())
                .setUsername(profile).build(), new OOTPGenerationCallback() {
            @Override
            public void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle info) {
                outcome[0] = otp;
            }
        });
        // The OTP itself is the failure message; it must be six to eight digits.
        assertTrue(outcome[0], outcome[0].matches("[0-9]{6,8}"));

        // The tampered login runs first and must get a code other than 1200; the intact login
        // after it must still succeed.
        assertNotEquals(1200, login(true).getFidoResponseCode().intValue());
        CreateSessionResponse session = login(false);
        assertEquals(session.getFidoResponseMsg(), 1200, session.getFidoResponseCode().intValue());
        assertNotNull(session.getSessionId());

        // A transaction is shown, confirmed and signed.
        CoreApplication.setSessionId(session.getSessionId());
        CreateTransactionAuthRequest payment = new CreateTransactionAuthRequest();
        payment.setTransactionContentType("text/plain");
        payment.setTransactionContent("Pay 10 EUR to Bob");
        CreateAuthRequestResponse request = comms.createTransactionAuthRequest(payment);
        outcome[0] = null;
        // No showCaptureScreen runs here; the assertions that follow rely on displayTransaction
        // and completion having happened during this authenticate call.
        sdk.authenticate(request.getFidoAuthenticationRequest(), IFidoSdk.AuthenticatorFilter.Unregistered, authentication);
        assertEquals("Pay 10 EUR to Bob", shown);
        ValidateTransactionAuth confirmation = new ValidateTransactionAuth();
        confirmation.setAuthenticationRequestId(request.getAuthenticationRequestId());
        // The response produced for the transaction goes back under the transaction's own request
        // id.
        confirmation.setFidoAuthenticationResponse(outcome[0]);
        assertEquals(1200, comms.validateTransactionAuthRequest(confirmation).getFidoResponseCode().intValue());
    }

    @Test
    public void extensionsAppearInTheResponse() {
        // register returns the SDK's registration response, and the header's exts array must
        // contain the healthCheck extension id.
        JsonObject header = message(register()).getAsJsonObject("header");
        boolean healthCheck = false;
        for (JsonElement ext : header.getAsJsonArray("exts")) {
            // The |= operator keeps the flag true once any extension matches, whatever its
            // position in the array.
            healthCheck |= ext.getAsJsonObject().get("id").getAsString().equals("com.qualevik.sdk.response.healthCheck");
        }
        assertTrue(healthCheck);
    }

    @Test
    public void deregistrationRemovesTheKey() {
        register();
        // A session is set first, before the server calls that list and delete authenticators.
        CoreApplication.setSessionId(login(false).getSessionId());
        String appId = comms.getFidoAppId().getFidoAppId();
        // The first listed authenticator is deleted on the server, and the deregistration request
        // it returns is passed to the SDK.
        String dereg = comms.deleteAuthenticator(comms.listAuthenticators().getAuthenticatorInfoList()[0].getId());
        sdk.deregister(dereg, new IUafDeregistrationCallback() {
            @Override
            public void onUafDeregistrationComplete() {
                outcome[0] = "deregistered";
            }

            @Override
            public void onUafDeregistrationFailed(int code, String message) {
                failure[0] = new Error(code, message);
            }
        });
        assertEquals("deregistered", outcome[0]);
        // After deregistration the SDK neither reports the OTP key as registered nor holds any key
        // for this app id and profile.
        assertFalse(sdk.isRegistered(OTP, profile, appId));
        assertTrue(sdk.getKeys(appId, profile).isEmpty());
    }

    @Test
    public void silentAuthenticatorRegistersAndAuthenticatesThroughItsCaptureScreen() {
        // The silent authenticator requests the capture host, which showCaptureScreen runs during
        // both register and login.
        chosen = SILENT;
        register();
        CreateSessionResponse session = login(false);
        assertEquals(session.getFidoResponseMsg(), 1200, session.getFidoResponseCode().intValue());
    }

    /** The app's setting pref_silent_finger_reg reaches the fingerprint authenticator: no sensor screen. */
    @Test
    public void silentFingerprintSettingRegistersWithoutTheSensorScreen() {
        // Robolectric's fingerprint shadow is set to report sensor hardware and one enrolled
        // fingerprint before the SDK is initialised again.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Bundle params = new Bundle();
        // Re-initialises the SDK with the silent-finger parameter; a failure would be stored in
        // failure[0], and completion itself is not asserted.
        params.putString("com.qualevik.finger.silent", "true");
        sdk.initialise(params, new DefaultCaptureFragmentFactory(), new IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                failure[0] = new Error(code, message);
            }
        });
        // chosen now names the authenticator this test expects to register without any screen.
        chosen = "D409#0102";
        outcome[0] = null;
        sdk.register(comms.createRegRequest().getFidoRegistrationRequest(), registration);
        // No activity may have been started, and the response must already be present once
        // register returns.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull("registration failed: " + failure[0], outcome[0]);
    }

    @Test
    public void policyThatNoAuthenticatorMeetsFails() {
        // Every AAID matching the pattern in the server's policy is replaced by one no
        // authenticator has, so the SDK must fail with NO_SUITABLE_AUTHENTICATOR.
        String request = comms.createRegRequest().getFidoRegistrationRequest()
                .replaceAll("D409#[0-9]{4}", "FFFF#0000");
        sdk.register(request, registration);
        assertEquals(Error.NO_SUITABLE_AUTHENTICATOR.getCode(), failure[0].getCode());
    }
}
