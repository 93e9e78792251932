/*
 * Builds the byte strings a UAF authenticator returns: the key registration data and the signed
 * data, each a TLV of nested TLVs in a fixed order. It also builds the assertions that wrap one of
 * them with a signature TLV. A caller builds the KRD or signed data first, signs those bytes, then
 * passes both to registrationAssertion or authenticationAssertion. Integers inside the values are
 * little-endian; the tags and framing come from TlvEncoder.
 */
package com.qualevik.fido.client.sdk.uaf;

import android.util.Base64;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.fido.tlv.TlvEncoder;
import app.fido.tlv.TlvTag;

/**
 * The UAFV1TLV assertions (UAF 1.1 authenticator commands, section 4): key registration data and
 * signed data, each followed by its signature.
 */
public class TlvAssertions {

    /** UAF_ALG_KEY_ECC_X962_DER or UAF_ALG_KEY_RSA_2048_DER, after the signature algorithm. */
    private static int publicKeyAlgorithm(Authenticator authenticator) {
        // Only authentication algorithm 0x09 maps to 0x103; every other value, unknown ones
        // included, gives 0x101.
        return authenticator.getAuthenticationAlgorithm() == 0x09 ? 0x103 : 0x101;
    }

    private static byte[] keyId(String keyId) {
        return Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Writes each value as a 4-byte little-endian int and keeps only its low 32 bits, so size must
     * be four times the number of values: littleEndian(8, 5, 1) gives 05 00 00 00 01 00 00 00.
     */
    private static byte[] littleEndian(int size, long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            buffer.putInt((int) value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped, which lets callers pass a null extension.
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] assertionInfo(Authenticator authenticator, int mode, boolean withPublicKey) {
        // Layout: major version (2 bytes, 1 when the version is missing), mode (1), authentication
        // algorithm (2), then the public key algorithm (2) for registration. Version 1, mode 0x01
        // and algorithm 0x09 with the key give 01 00 01 09 00 03 01.
        ByteBuffer buffer = ByteBuffer.allocate(withPublicKey ? 7 : 5).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (authenticator.getVersion() == null ? 1 : authenticator.getVersion().major));
        buffer.put((byte) mode);
        buffer.putShort((short) authenticator.getAuthenticationAlgorithm());
        if (withPublicKey) {
            buffer.putShort((short) publicKeyAlgorithm(authenticator));
        }
        return buffer.array();
    }

    /** TAG_UAFV1_KRD, ending with the extension TLV when there is one. */
    public static byte[] keyRegistrationData(Authenticator authenticator, byte[] finalChallengeHash, String keyId,
                                             long signCounter, long regCounter, byte[] publicKey, byte[] extension) {
        // The key id is decoded from base64url back to raw bytes, the AAID uses the platform
        // default charset, and the counters hold the sign counter then the registration counter, 4
        // bytes each.
        byte[] value = concat(
                TlvEncoder.encode(TlvTag.TAG_AAID, authenticator.getAaid().getBytes()),
                TlvEncoder.encode(TlvTag.TAG_ASSERTION_INFO, assertionInfo(authenticator, 0x01, true)),
                TlvEncoder.encode(TlvTag.TAG_FINAL_CHALLENGE_HASH, finalChallengeHash),
                TlvEncoder.encode(TlvTag.TAG_KEYID, keyId(keyId)),
                TlvEncoder.encode(TlvTag.TAG_COUNTERS, littleEndian(8, signCounter, regCounter)),
                TlvEncoder.encode(TlvTag.TAG_PUB_KEY, publicKey),
                extension);
        return TlvEncoder.encode(TlvTag.TAG_UAFV1_KRD, value);
    }

    /** TAG_UAFV1_REG_ASSERTION: the KRD and a basic surrogate attestation (signed with the new key). */
    public static byte[] registrationAssertion(byte[] krd, byte[] signature) {
        byte[] attestation = TlvEncoder.encode(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE,
                TlvEncoder.encode(TlvTag.TAG_SIGNATURE, signature));
        // krd is expected to be the full tagged output of keyRegistrationData; it is placed before
        // the attestation TLV.
        return TlvEncoder.encode(TlvTag.TAG_UAFV1_REG_ASSERTION, concat(krd, attestation));
    }

    /** TAG_UAFV1_SIGNED_DATA; mode 0x02 when a transaction was confirmed, its hash empty otherwise. */
    public static byte[] signedData(Authenticator authenticator, boolean transactionConfirmed, byte[] nonce,
                                    byte[] finalChallengeHash, byte[] transactionHash, String keyId, long signCounter,
                                    byte[] extension) {
        // A null transaction hash still adds the content hash TLV, with an empty value. The
        // counter here is the sign counter alone, in 4 bytes.
        byte[] value = concat(
                TlvEncoder.encode(TlvTag.TAG_AAID, authenticator.getAaid().getBytes()),
                TlvEncoder.encode(TlvTag.TAG_ASSERTION_INFO, assertionInfo(authenticator, transactionConfirmed ? 0x02 : 0x01, false)),
                TlvEncoder.encode(TlvTag.TAG_AUTHENTICATOR_NONCE, nonce),
                TlvEncoder.encode(TlvTag.TAG_FINAL_CHALLENGE_HASH, finalChallengeHash),
                TlvEncoder.encode(TlvTag.TAG_TRANSACTION_CONTENT_HASH, transactionHash == null ? new byte[0] : transactionHash),
                TlvEncoder.encode(TlvTag.TAG_KEYID, keyId(keyId)),
                TlvEncoder.encode(TlvTag.TAG_COUNTERS, littleEndian(4, signCounter)),
                extension);
        return TlvEncoder.encode(TlvTag.TAG_UAFV1_SIGNED_DATA, value);
    }

    /** TAG_UAFV1_AUTH_ASSERTION: the signed data and its signature. */
    public static byte[] authenticationAssertion(byte[] signedData, byte[] signature) {
        return TlvEncoder.encode(TlvTag.TAG_UAFV1_AUTH_ASSERTION, concat(signedData, TlvEncoder.encode(TlvTag.TAG_SIGNATURE, signature)));
    }
}
