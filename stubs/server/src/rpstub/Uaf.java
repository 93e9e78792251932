/*
 * Stand-in for the relying-party server (not the real sign-in service): the FIDO UAF 1.1 server side.
 * Builds the UAF request messages and checks the responses as the public UAF 1.1 specs define them
 * (final challenge in fcParams, UAFV1TLV assertions, signature against the key kept at registration).
 * The wire forms are those of stubs/server/UAF.md.
 */
package rpstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class Uaf {

    static final int OK = 1200, BAD_REQUEST = 1400, UNAUTHORIZED = 1401, UNKNOWN_AAID = 1480,
            UNKNOWN_KEYID = 1481, REQUEST_INVALID = 1491, UNACCEPTABLE_AUTHENTICATOR = 1492,
            REVOKED = 1493, UNACCEPTABLE_ALGORITHM = 1495, UNACCEPTABLE_ATTESTATION = 1496,
            UNACCEPTABLE_CONTENT = 1498;

    static final int REG_ASSERTION = 0x3E01, AUTH_ASSERTION = 0x3E02, KRD = 0x3E03, SIGNED_DATA = 0x3E04,
            ATTESTATION_CERT = 0x2E05, SIGNATURE = 0x2E06, BASIC_FULL = 0x3E07, BASIC_SURROGATE = 0x3E08,
            KEYID = 0x2E09, FINAL_CHALLENGE_HASH = 0x2E0A, AAID = 0x2E0B, PUB_KEY = 0x2E0C, COUNTERS = 0x2E0D,
            ASSERTION_INFO = 0x2E0E, AUTHENTICATOR_NONCE = 0x2E0F, TRANSACTION_CONTENT_HASH = 0x2E10;

    /** A UAF check that failed, with its UAF status code. */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a verified response tells: the authenticator, its key and its counter. */
    static final class Result {
        String aaid, keyId;
        PublicKey key;
        int sigAlg;
        long signCounter;
    }

    private Uaf() {
    }

    static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] unb64url(String text) {
        return Base64.getUrlDecoder().decode(text.replace("=", ""));
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static JsonObject header(String op, String appId, String serverData) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 1);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        if (serverData != null) {
            header.addProperty("serverData", serverData);
        }
        return header;
    }

    /** One MatchCriteria: the given AAIDs, and the key ids when known. */
    static JsonObject criteria(Iterable<String> aaids, String keyId) {
        JsonObject match = new JsonObject();
        JsonArray list = new JsonArray();
        aaids.forEach(list::add);
        match.add("aaid", list);
        if (keyId != null) {
            JsonArray keys = new JsonArray();
            keys.add(keyId);
            match.add("keyIDs", keys);
        }
        return match;
    }

    /** The first message of a UAF response, from a UAFMessage {"uafProtocolMessage": ...} or a bare array. */
    static JsonObject message(String response) throws Failure {
        try {
            JsonElement root = JsonParser.parseString(response);
            if (root.isJsonObject() && root.getAsJsonObject().has("uafProtocolMessage")) {
                root = JsonParser.parseString(root.getAsJsonObject().get("uafProtocolMessage").getAsString());
            }
            JsonArray array = root.getAsJsonArray();
            if (array.size() != 1) {
                throw new Failure(BAD_REQUEST, "Expected one UAF message");
            }
            return array.get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(BAD_REQUEST, "Malformed UAF message");
        }
    }

    /**
     * Checks the header and fcParams of a response against the request that was issued, then
     * returns the TLV of its single UAFV1TLV assertion.
     */
    static byte[] checkCommon(JsonObject msg, String op, String appId, String serverData, String challenge,
                              byte[][] fcHashOut) throws Failure {
        try {
            JsonObject header = msg.getAsJsonObject("header");
            JsonObject upv = header.getAsJsonObject("upv");
            if (upv.get("major").getAsInt() != 1 || upv.get("minor").getAsInt() > 1
                    || !op.equals(header.get("op").getAsString())) {
                throw new Failure(REQUEST_INVALID, "Unexpected protocol version or operation");
            }
            if (!appId.equals(header.get("appID").getAsString())) {
                throw new Failure(REQUEST_INVALID, "Wrong appID");
            }
            if (!header.has("serverData") || !serverData.equals(header.get("serverData").getAsString())) {
                throw new Failure(REQUEST_INVALID, "Unknown serverData");
            }
            String fcParams = msg.get("fcParams").getAsString();
            JsonObject fc = JsonParser.parseString(
                    new String(unb64url(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!appId.equals(fc.get("appID").getAsString()) || !challenge.equals(fc.get("challenge").getAsString())) {
                throw new Failure(UNAUTHORIZED, "The final challenge does not match the request");
            }
            fcHashOut[0] = sha256(fcParams.getBytes(StandardCharsets.UTF_8));
            JsonArray assertions = msg.getAsJsonArray("assertions");
            if (assertions == null || assertions.size() != 1) {
                throw new Failure(BAD_REQUEST, "Expected one assertion");
            }
            JsonObject assertion = assertions.get(0).getAsJsonObject();
            if (!"UAFV1TLV".equals(assertion.get("assertionScheme").getAsString())) {
                throw new Failure(BAD_REQUEST, "Unsupported assertion scheme");
            }
            return unb64url(assertion.get("assertion").getAsString());
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(BAD_REQUEST, "Malformed UAF response: " + e);
        }
    }

    /** Checks a registration assertion; policy: the accepted AAIDs. */
    static Result verifyRegistration(byte[] tlv, byte[] fcHash, java.util.Set<String> accepted) throws Failure {
        Map<Integer, byte[]> top = children(tlv, 0, tlv.length, null);
        byte[] assertion = need(top, REG_ASSERTION);
        Map<Integer, byte[]> raw = new HashMap<>();
        Map<Integer, byte[]> parts = children(assertion, 0, assertion.length, raw);
        byte[] krd = need(parts, KRD);
        Map<Integer, byte[]> k = children(krd, 0, krd.length, null);
        Result r = new Result();
        r.aaid = new String(need(k, AAID), StandardCharsets.US_ASCII);
        byte[] info = need(k, ASSERTION_INFO);
        if (info.length != 7) {
            throw new Failure(BAD_REQUEST, "Bad assertion info");
        }
        r.sigAlg = u16(info, 3);
        int keyAlg = u16(info, 5);
        if (!Arrays.equals(fcHash, need(k, FINAL_CHALLENGE_HASH))) {
            throw new Failure(UNAUTHORIZED, "Final challenge hash mismatch");
        }
        r.keyId = b64url(need(k, KEYID));
        byte[] counters = need(k, COUNTERS);
        if (counters.length != 8) {
            throw new Failure(BAD_REQUEST, "Bad counters");
        }
        r.signCounter = u32(counters, 0);
        if (!accepted.contains(r.aaid)) {
            throw new Failure(UNACCEPTABLE_AUTHENTICATOR, "Authenticator not accepted by the policy: " + r.aaid);
        }
        if (!knownSignature(r.sigAlg)) {
            throw new Failure(UNACCEPTABLE_ALGORITHM, "Unsupported signature algorithm " + r.sigAlg);
        }
        r.key = publicKey(keyAlg, need(k, PUB_KEY));
        byte[] signedKrd = raw.get(KRD);
        boolean valid;
        if (parts.containsKey(BASIC_SURROGATE)) {
            byte[] att = parts.get(BASIC_SURROGATE);
            valid = verify(r.sigAlg, r.key, signedKrd, need(children(att, 0, att.length, null), SIGNATURE));
        } else if (parts.containsKey(BASIC_FULL)) {
            byte[] att = parts.get(BASIC_FULL);
            Map<Integer, byte[]> a = children(att, 0, att.length, null);
            valid = verifyWithCertificate(need(a, ATTESTATION_CERT), signedKrd, need(a, SIGNATURE));
        } else {
            throw new Failure(UNACCEPTABLE_ATTESTATION, "No attestation");
        }
        if (!valid) {
            throw new Failure(UNACCEPTABLE_ATTESTATION, "Attestation signature does not verify");
        }
        return r;
    }

    /** The AAID and key id of an authentication assertion, before the key is looked up. */
    static String[] authKeyHandle(byte[] tlv) throws Failure {
        Map<Integer, byte[]> s = signedData(tlv, null);
        return new String[]{new String(need(s, AAID), StandardCharsets.US_ASCII), b64url(need(s, KEYID))};
    }

    /** Checks an authentication assertion against the kept key and counter; returns the new counter. */
    static long verifyAuthentication(byte[] tlv, byte[] fcHash, byte[] transactionContent, PublicKey key,
                                     long keptCounter) throws Failure {
        Map<Integer, byte[]> raw = new HashMap<>();
        Map<Integer, byte[]> s = signedData(tlv, raw);
        byte[] info = need(s, ASSERTION_INFO);
        if (info.length != 5) {
            throw new Failure(BAD_REQUEST, "Bad assertion info");
        }
        int sigAlg = u16(info, 3);
        if (!knownSignature(sigAlg)) {
            throw new Failure(UNACCEPTABLE_ALGORITHM, "Unsupported signature algorithm " + sigAlg);
        }
        if (need(s, AUTHENTICATOR_NONCE).length < 8) {
            throw new Failure(BAD_REQUEST, "Authenticator nonce too short");
        }
        if (!Arrays.equals(fcHash, need(s, FINAL_CHALLENGE_HASH))) {
            throw new Failure(UNAUTHORIZED, "Final challenge hash mismatch");
        }
        byte[] txHash = s.getOrDefault(TRANSACTION_CONTENT_HASH, new byte[0]);
        byte[] expected = new byte[0];
        if (transactionContent != null) {
            try {
                expected = sha256(transactionContent);
            } catch (Exception e) {
                throw new Failure(BAD_REQUEST, e.toString());
            }
        }
        if (!Arrays.equals(expected, txHash)) {
            throw new Failure(UNACCEPTABLE_CONTENT, "Transaction content hash mismatch");
        }
        byte[] counters = need(s, COUNTERS);
        long counter = u32(counters, 0);
        if (counter <= keptCounter && !(counter == 0 && keptCounter == 0)) {
            throw new Failure(UNAUTHORIZED, "Signature counter did not increase");
        }
        Map<Integer, byte[]> top = children(tlv, 0, tlv.length, null);
        byte[] assertion = top.get(AUTH_ASSERTION);
        byte[] signature = need(children(assertion, 0, assertion.length, null), SIGNATURE);
        if (!verify(sigAlg, key, raw.get(SIGNED_DATA), signature)) {
            throw new Failure(UNAUTHORIZED, "Signature does not verify");
        }
        return counter;
    }

    /** ECDSA P-256 SHA-256 raw (1) or DER (2); RSA PKCS#1 v1.5 SHA-256 raw (8) or DER (9). */
    private static boolean knownSignature(int sigAlg) {
        // Only four signature algorithm codes pass here. The UAF 1.1 algorithm list also defines
        // others, such as RSASSA-PSS and secp256k1 forms, and this stub turns those away with
        // UNACCEPTABLE_ALGORITHM (1495) instead of checking them.
        return sigAlg == 1 || sigAlg == 2 || sigAlg == 8 || sigAlg == 9;
    }

    private static Map<Integer, byte[]> signedData(byte[] tlv, Map<Integer, byte[]> raw) throws Failure {
        Map<Integer, byte[]> top = children(tlv, 0, tlv.length, null);
        byte[] assertion = need(top, AUTH_ASSERTION);
        Map<Integer, byte[]> parts = children(assertion, 0, assertion.length, raw);
        byte[] signed = need(parts, SIGNED_DATA);
        return children(signed, 0, signed.length, null);
    }

    /** The direct children of a TLV sequence: tag -> value; raw (if given) gets tag -> whole TLV. */
    static Map<Integer, byte[]> children(byte[] buf, int from, int to, Map<Integer, byte[]> raw) throws Failure {
        Map<Integer, byte[]> out = new HashMap<>();
        int p = from;
        while (p < to) {
            if (p + 4 > to) {
                throw new Failure(BAD_REQUEST, "Truncated TLV");
            }
            int tag = u16(buf, p);
            int len = u16(buf, p + 2);
            if (p + 4 + len > to) {
                throw new Failure(BAD_REQUEST, "TLV length beyond its container");
            }
            out.put(tag, Arrays.copyOfRange(buf, p + 4, p + 4 + len));
            if (raw != null) {
                raw.put(tag, Arrays.copyOfRange(buf, p, p + 4 + len));
            }
            p += 4 + len;
        }
        return out;
    }

    private static byte[] need(Map<Integer, byte[]> map, int tag) throws Failure {
        byte[] v = map.get(tag);
        if (v == null) {
            throw new Failure(BAD_REQUEST, String.format("Missing TLV tag 0x%04X", tag));
        }
        return v;
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private static long u32(byte[] b, int p) {
        return (u16(b, p) | (long) u16(b, p + 2) << 16) & 0xFFFFFFFFL;
    }

    /**
     * Only three public key encodings are read: raw X9.62 P-256 points, DER EC keys and DER RSA
     * keys. UAF also defines a raw RSA encoding and a COSE encoding, which reach the final throw
     * here and fail with UNACCEPTABLE_ALGORITHM.
     */
    static PublicKey publicKey(int keyAlg, byte[] encoded) throws Failure {
        try {
            if (keyAlg == 0x0101 || keyAlg == 0x0103) {
                return KeyFactory.getInstance(keyAlg == 0x0101 ? "EC" : "RSA")
                        .generatePublic(new X509EncodedKeySpec(encoded));
            }
            if (keyAlg == 0x0100 && encoded.length == 65 && encoded[0] == 4) {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec("secp256r1"));
                ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65)));
                return KeyFactory.getInstance("EC").generatePublic(
                        new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class)));
            }
        } catch (Exception e) {
            throw new Failure(BAD_REQUEST, "Unreadable public key");
        }
        throw new Failure(UNACCEPTABLE_ALGORITHM, "Unsupported public key encoding " + keyAlg);
    }

    private static boolean verify(int sigAlg, PublicKey key, byte[] data, byte[] signature) {
        try {
            if (sigAlg == 1) {
                if (signature.length != 64) {
                    return false;
                }
                signature = derSignature(signature);
            }
            Signature verifier = Signature.getInstance(sigAlg >= 8 ? "SHA256withRSA" : "SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For Basic Full attestation, this stub only checks that the certificate's own key verifies
     * the signature over the KRD TLV. It does not validate the certificate chain against trust
     * roots from authenticator metadata, which a UAF 1.1 server does. It also picks the signature
     * form from the certificate key type rather than from the assertion's sigAlg, so a raw
     * (64-byte) ECDSA attestation signature gives false here.
     */
    private static boolean verifyWithCertificate(byte[] certificate, byte[] data, byte[] signature) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            String alg = "EC".equals(cert.getPublicKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            Signature verifier = Signature.getInstance(alg);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** Raw r||s (32 bytes each) to an ASN.1 DER SEQUENCE of two INTEGERs. */
    private static byte[] derSignature(byte[] rs) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        byte[] out = new byte[6 + r.length + s.length];
        out[0] = 0x30;
        out[1] = (byte) (4 + r.length + s.length);
        out[2] = 0x02;
        out[3] = (byte) r.length;
        System.arraycopy(r, 0, out, 4, r.length);
        out[4 + r.length] = 0x02;
        out[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, out, 6 + r.length, s.length);
        return out;
    }
}
