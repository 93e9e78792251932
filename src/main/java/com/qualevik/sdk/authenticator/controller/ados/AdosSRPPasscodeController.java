package com.qualevik.sdk.authenticator.controller.ados;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.controller.AuthenticatorError;
import com.qualevik.sdk.authenticator.controller.BaseAdosCaptureController;

import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The SRP-6a client of the ADoS passcode (RFC 5054 2048-bit group, SHA-256, identity = the
 * authenticator id): the server keeps only a verifier and never sees the passcode. Registration
 * sends {"srp":"register","salt","verifier"}; authentication sends {"srp":"begin"}, answers the
 * server's {"salt","B"} with {"srp":"verify","A","M1"} and checks the server's proof {"M2"}, which
 * completes the authentication.
 * In VERIFY_AND_REENROL the new passcode's verifier follows a successful verification.
 */
public class AdosSRPPasscodeController extends BaseAdosCaptureController {

    private final SecureRandom random = new SecureRandom();
    private String passcode;
    private String newPasscode;
    private SRP6Client client;

    private byte[] identity() {
        return getAuthenticatorId().getBytes(StandardCharsets.UTF_8);
    }

    private void send(JsonObject message) {
        completeCaptureWithData(message.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Sends the verifier of a new passcode.
     */
    public void register(String passcode) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // A non-zero first digit keeps the hex form the same after the server's BigInteger round trip.
        salt[0] |= 0x10;
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
        BigInteger verifier = generator.generateVerifier(salt, identity(), passcode.getBytes(StandardCharsets.UTF_8));
        JsonObject message = new JsonObject();
        message.addProperty("srp", "register");
        message.addProperty("salt", new BigInteger(1, salt).toString(16));
        message.addProperty("verifier", verifier.toString(16));
        send(message);
    }

    /**
     * Starts the proof of a passcode; the server answers with its challenge (onServerData).
     */
    public void authenticate(String passcode) {
        this.passcode = passcode;
        JsonObject message = new JsonObject();
        message.addProperty("srp", "begin");
        send(message);
    }

    /**
     * Proves the current passcode, then registers the new one.
     */
    public void verifyAndReenrol(String passcode, String newPasscode) {
        this.newPasscode = newPasscode;
        authenticate(passcode);
    }

    @Override
    public void onServerData(byte[] answer) {
        JsonObject data = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
        try {
            if (data.has("B") && passcode != null) {
                client = new SRP6Client();
                client.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), random);
                byte[] salt = new BigInteger(data.get("salt").getAsString(), 16).toByteArray();
                if (salt[0] == 0 && salt.length > 1) {
                    salt = Arrays.copyOfRange(salt, 1, salt.length);
                }
                BigInteger a = client.generateClientCredentials(salt, identity(), passcode.getBytes(StandardCharsets.UTF_8));
                client.calculateSecret(new BigInteger(data.get("B").getAsString(), 16));
                passcode = null;
                JsonObject message = new JsonObject();
                message.addProperty("srp", "verify");
                message.addProperty("A", a.toString(16));
                message.addProperty("M1", client.calculateClientEvidenceMessage().toString(16));
                send(message);
            } else if (data.has("M2") && client != null) {
                boolean serverProved = client.verifyServerEvidenceMessage(new BigInteger(data.get("M2").getAsString(), 16));
                client = null;
                if (!serverProved) {
                    completeCaptureWithError(new AuthenticatorError(AbstractAuthenticator.ERROR_OPERATION_FAILED, "The server's passcode proof is wrong"));
                } else if (newPasscode != null) {
                    String next = newPasscode;
                    newPasscode = null;
                    register(next);
                } else {
                    // Proven both ways: the authentication succeeds (nothing more for the server).
                    completeCaptureWithData(null, null);
                }
            }
        } catch (Exception e) {
            completeCaptureWithError(new AuthenticatorError(AbstractAuthenticator.ERROR_OPERATION_FAILED, e.getMessage()));
        }
    }
}
