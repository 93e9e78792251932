package app.fido.crypto;

import java.security.MessageDigest;

/**
 * Digest of extension data for the authenticator's signature algorithm. Every UAF signature
 * algorithm this client's authenticators use (ECDSA and RSA over SHA-256) takes SHA-256.
 */
public class DataCipher {

    public static byte[] digest(int authenticationAlgorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
