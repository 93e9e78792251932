package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * The FIDO client against the running relying-party stand-in (port -Dstub.server.port, default
 * 8085), with the silent authenticator, which needs no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientTest {

    private static final int PORT = Integer.getInteger("stub.server.port", 8085);
    private static final String SILENT = "D409#0602";

    private final RelyingPartyComms comms = new RelyingPartyComms();
    private IFidoSdk sdk;
    private String profile;
    private final String[] outcome = new String[1];
    private final Error[] failure = new Error[1];

    @Before
    public void newUserOnTheStandIn() throws Exception {
        CoreApplication.setContext(RuntimeEnvironment.getApplication());
        CoreApplication.setSessionId(null);
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + PORT + "/cid");
        sdk = FidoSdkFactory.getFidoSdk(RuntimeEnvironment.getApplication());
        Bundle params = new Bundle();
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
        assertEquals("initialised", outcome[0]);
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);

        String loginId = "user-" + UUID.randomUUID();
        String code = operatorSponsor(loginId);
        CreateAccount account = new CreateAccount();
        account.setLoginId(loginId);
        account.setSponsorshipToken(code);
        profile = comms.createAccount(account).getCidProfile();
        CoreApplication.setCidProfile(profile);
    }

    private static String operatorSponsor(String loginId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/operator/sponsor").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"loginId\":\"" + loginId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject().get("code").getAsString();
        }
    }

    /** Picks the set holding the silent authenticator. */
    private static void chooseSilent(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
        for (Authenticator[] set : sets) {
            if (set[0].getAaid().equals(SILENT)) {
                callback.onChooseAuthenticatorComplete(new Authenticator[][] { set });
                return;
            }
        }
        callback.onChooseAuthenticatorComplete(null);
    }

    private final IUafRegistrationExCallback registration = new IUafRegistrationExCallback() {
        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            chooseSilent(sets, callback);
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
            callback.onChooseAccountComplete(accounts[0]);
        }

        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            chooseSilent(sets, callback);
        }

        @Override
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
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

    private String register() {
        CreateRegRequestResponse request = comms.createRegRequest();
        outcome[0] = null;
        sdk.register(request.getFidoRegistrationRequest(), registration);
        assertNotNull("registration failed: " + failure[0], outcome[0]);
        CreateAuthenticator created = new CreateAuthenticator();
        created.setRegistrationChallengeId(request.getRegistrationRequestId());
        created.setFidoReqistrationResponse(outcome[0]);
        CreateAuthenticatorResponse answer = comms.createAuthenticator(created);
        assertEquals(answer.getFidoResponseMsg(), 1200, answer.getFidoResponseCode().intValue());
        sdk.notifyUafResult(answer.getFidoRegistrationConfirmation(), answer.getFidoResponseCode().shortValue());
        return outcome[0];
    }

    /** Authenticates for a new login request; the response, tampered or not, goes to createSession. */
    private CreateSessionResponse login(boolean tamper) {
        CreateAuthRequestResponse request = comms.createAuthRequest(profile);
        outcome[0] = null;
        sdk.authenticate(request.getFidoAuthenticationRequest(), IFidoSdk.AuthenticatorFilter.Unregistered, authentication);
        assertNotNull("authentication failed: " + failure[0], outcome[0]);
        CreateSession session = new CreateSession();
        session.setAuthenticationRequestId(request.getAuthenticationRequestId());
        session.setFidoAuthenticationResponse(tamper ? tamperSignature(outcome[0]) : outcome[0]);
        return comms.createSession(session);
    }

    private static JsonObject message(String response) {
        String array = JsonParser.parseString(response).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(array).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** Flips the last byte of the assertion, which is inside its signature. */
    private static String tamperSignature(String response) {
        JsonObject m = message(response);
        JsonObject assertion = m.getAsJsonArray("assertions").get(0).getAsJsonObject();
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        byte[] tlv = Base64.decode(assertion.get("assertion").getAsString(), flags);
        tlv[tlv.length - 1] ^= 0x01;
        assertion.addProperty("assertion", Base64.encodeToString(tlv, flags));
        JsonArray array = new JsonArray();
        array.add(m);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("uafProtocolMessage", array.toString());
        return wrapper.toString();
    }

    @Test
    public void registeredKeyAuthenticatesAndATamperedSignatureIsRejected() {
        register();
        assertTrue(sdk.isRegistered(SILENT, profile, comms.getFidoAppId().getFidoAppId()));

        assertNotEquals(1200, login(true).getFidoResponseCode().intValue());
        CreateSessionResponse session = login(false);
        assertEquals(session.getFidoResponseMsg(), 1200, session.getFidoResponseCode().intValue());
        assertNotNull(session.getSessionId());
    }

    @Test
    public void extensionsAppearInTheResponse() {
        JsonObject header = message(register()).getAsJsonObject("header");
        boolean healthCheck = false;
        for (JsonElement ext : header.getAsJsonArray("exts")) {
            healthCheck |= ext.getAsJsonObject().get("id").getAsString().equals("com.qualevik.sdk.response.healthCheck");
        }
        assertTrue(healthCheck);
    }

    @Test
    public void deregistrationRemovesTheKey() {
        register();
        CoreApplication.setSessionId(login(false).getSessionId());
        String appId = comms.getFidoAppId().getFidoAppId();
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
        assertFalse(sdk.isRegistered(SILENT, profile, appId));
        assertTrue(sdk.getKeys(appId, profile).isEmpty());
    }

    @Test
    public void policyThatNoAuthenticatorMeetsFails() {
        String request = comms.createRegRequest().getFidoRegistrationRequest()
                .replaceAll("D409#[0-9]{4}", "FFFF#0000");
        sdk.register(request, registration);
        assertEquals(Error.NO_SUITABLE_AUTHENTICATOR.getCode(), failure[0].getCode());
    }
}
