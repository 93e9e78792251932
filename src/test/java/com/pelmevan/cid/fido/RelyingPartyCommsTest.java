/*
 * Exercises the relying-party communications client against a live HTTP server on the local host,
 * whose port comes from a system property. Each test first resets the static CoreApplication
 * state: context, no session and the server base URL. Tests then call the server's operator
 * endpoints directly to create sponsorships and pending transactions, and check either what the
 * client returns or which ServerError code it raises. Random login ids give each run users the
 * server has not seen before.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;
import com.pelmevan.cid.fido.model.AddDeviceRequest;
import com.pelmevan.cid.fido.model.CreateAccount;
import com.pelmevan.cid.fido.model.CreateAuthRequestResponse;
import com.pelmevan.cid.fido.model.GetPendingTransactionResponse;
import com.pelmevan.cid.fido.model.GetUserPendingTransaction;
import com.pelmevan.cid.fido.model.ValidateSponsorshipRequest;
import com.pelmevan.cid.fido.model.ValidateSponsorshipResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.UUID;

/** The comms client against the running relying-party stand-in (port: -Dstub.server.port, default 8085). */
@RunWith(RobolectricTestRunner.class)
public class RelyingPartyCommsTest {

    /**
     * This is read once when the class loads; Integer.getInteger falls back to 8085 when the
     * property is absent or not a number.
     */
    private static final int PORT = Integer.getInteger("stub.server.port", 8085);

    private final RelyingPartyComms comms = new RelyingPartyComms();

    /**
     * CoreApplication keeps these values statically across tests, so resetting them here stops a
     * test that points at a closed port from leaking into the next one. Clearing the session id is
     * what makes the session-bound calls fail later.
     */
    @Before
    public void pointAtTheStandIn() {
        CoreApplication.setContext(RuntimeEnvironment.getApplication());
        CoreApplication.setSessionId(null);
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + PORT + "/cid");
    }

    /** The bank's operator, through the stand-in's operator call. */
    private static JsonObject operator(String call, String name, String value, String name2, String value2)
            throws Exception {
        // This goes around the client under test and posts straight to the operator path, so setup
        // does not depend on the code being tested. A null name2 sends a single field.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/operator/" + call)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty(name, value);
        if (name2 != null) {
            body.addProperty(name2, value2);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \\A delimiter makes next() return the whole body as one token. An HTTP error status
        // makes getInputStream throw, which fails the test during setup.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }

    /**
     * Passes only when call throws ServerError with the expected code. A normal return hits
     * fail(), and any other exception, including CommunicationsException, propagates and fails the
     * test.
     */
    private static void assertServerError(CidFidoError expected, Runnable call) {
        try {
            call.run();
            fail("expected ServerError " + expected);
        } catch (ServerError e) {
            assertEquals(expected.getCode(), e.getError().getCode());
        }
    }

    @Test
    public void sponsorshipCodeCreatesTheAccountOnce() throws Exception {
        String loginId = "user-" + UUID.randomUUID();
        String code = operator("sponsor", "loginId", loginId, null, null).get("code").getAsString();

        ValidateSponsorshipRequest validate = new ValidateSponsorshipRequest();
        validate.setSponsorCode(code);
        validate.setSponsoredLoginId(loginId);
        ValidateSponsorshipResponse sponsorship = comms.validateRegSponsorCode(validate);
        assertEquals(loginId, sponsorship.getLoginId());
        assertEquals("DEFAULT", sponsorship.getSponsorshipEnvID());

        CreateAccount account = new CreateAccount();
        account.setLoginId(loginId);
        account.setSponsorshipToken(code);
        // The first createAccount consumes the sponsorship code and returns the same profile the
        // validation reported, so the second call with the same code must be rejected.
        assertEquals(sponsorship.getCidProfile(), comms.createAccount(account).getCidProfile());
        assertServerError(CidFidoError.INVALID_SPONSORSHIP_CODE, () -> comms.createAccount(account));

        AddDeviceRequest device = new AddDeviceRequest();
        device.setDeviceCode(code);
        device.setCidProfile(sponsorship.getCidProfile());
        // The consumed code is also refused as a device-add code, so it cannot be reused through a
        // different call.
        assertServerError(CidFidoError.INVALID_SPONSORSHIP_CODE, () -> comms.validateAddDeviceCode(device));
    }

    @Test
    public void outOfBandTransactionIsPendingUntilCancelled() throws Exception {
        String loginId = "user-" + UUID.randomUUID();
        operator("sponsor", "loginId", loginId, null, null);
        operator("transaction", "userId", loginId, "description", "Pay 10 EUR to Bob");

        GetUserPendingTransaction query = new GetUserPendingTransaction();
        query.setUserId(loginId);
        GetPendingTransactionResponse pending = comms.getUserFidoPendingTransaction(query);
        assertEquals("Pay 10 EUR to Bob", pending.getDescription());
        // Looking the transaction up by its id must lead to the same href as the per-user query.
        assertEquals(pending.getHrefId(), comms.getFidoPendingTransaction(pending.getTransactionId()).getHrefId());
        assertEquals("Valid", comms.pendingValidation(pending.getHrefId()).getStatus());

        CreateAuthRequestResponse push = comms.createAuthRequestPush(pending.getHrefId());
        assertEquals("PENDING", push.getAuthRequestStatus());
        // The push carries a JSON array of FIDO requests. The first request's first transaction
        // holds the description as base64url text, which is decoded here to compare with what the
        // operator queued.
        String content = JsonParser.parseString(push.getFidoAuthenticationRequest()).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonArray("transaction").get(0).getAsJsonObject().get("content").getAsString();
        assertEquals("Pay 10 EUR to Bob", new String(Base64.getUrlDecoder().decode(content), StandardCharsets.UTF_8));

        // Cancelling with the fraud flag set reports FRAUD. Afterwards the href turns Invalid, the
        // user has no pending transaction, and a new push on the old href reports FRAUD instead of
        // PENDING.
        assertEquals("FRAUD", comms.cancelTransaction(push.getAuthenticationRequestId(), true).getStatus());
        assertEquals("Invalid", comms.pendingValidation(pending.getHrefId()).getStatus());
        assertNull(comms.getUserFidoPendingTransaction(query).getHrefId());
        assertEquals("FRAUD", comms.createAuthRequestPush(pending.getHrefId()).getAuthRequestStatus());
    }

    @Test
    public void callsThatNeedASessionAreRefusedWithout() {
        // With the session id cleared in setup, each session-bound call is refused with the same
        // code. createAuthRequest for an unknown login fails with ACCOUNT_NOT_FOUND instead.
        assertServerError(CidFidoError.UNKNOWN_SESSION_IDENTIFIER, () -> comms.getTransactionHistory(null));
        assertServerError(CidFidoError.UNKNOWN_SESSION_IDENTIFIER, comms::listAuthenticators);
        assertServerError(CidFidoError.UNKNOWN_SESSION_IDENTIFIER, () -> comms.deleteSession("no-such-session"));
        assertServerError(CidFidoError.ACCOUNT_NOT_FOUND, () -> comms.createAuthRequest("nobody-" + UUID.randomUUID()));
    }

    @Test
    public void serverDownGivesCommunicationsException() throws Exception {
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves a
        // port with nothing listening, so connecting to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + closedPort + "/cid");
        try {
            comms.getFidoAppId();
            fail("expected CommunicationsException");
        } catch (CommunicationsException e) {
            assertEquals(CidFidoError.COMMUNICATION_FAILURE.getCode(), e.getError().getCode());
        }
        // Switching back to the live server shows the same client instance works again after the
        // failure. The app id must begin with the server's base address.
        CoreApplication.setCidServerEnv("TEST", "http://127.0.0.1:" + PORT + "/cid");
        assertTrue(comms.getFidoAppId().getFidoAppId().startsWith("http://127.0.0.1:" + PORT));
    }
}
