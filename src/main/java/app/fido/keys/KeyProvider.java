package app.fido.keys;

import java.security.SecureRandom;

/**
 * Supplies the data-encryption key (DEK) for PII: a fresh 256-bit AES key per encryptor.
 */
public class KeyProvider {

    public static byte[] getDek() {
        byte[] dek = new byte[32];
        new SecureRandom().nextBytes(dek);
        return dek;
    }
}
