/*
 * Stores each alias's key pair as one encrypted SecureStorage entry. The entry holds a 4-byte
 * big-endian length of the X.509 public key, then the public key bytes, then the PKCS#8 private
 * key bytes. generateKeyPair writes that layout, load splits it, and the getters rebuild keys with
 * a KeyFactory for the same algorithm. The algorithm is fixed per instance, so reading with
 * another one fails to parse.
 */
package com.qualevik.sdk.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Key pairs (EC P-256 by default) by alias, made with java.security and kept encrypted in the
 * app's private storage (SecureStorage). It stands where the device's hardware key store would be,
 * which isn't available here: the keys are software keys.
 */
public class SecureKeyStore {
    private final SecureStorage storage;
    /**
     * Either "EC" or "RSA", as the factory allows; it picks both the generator settings and the
     * KeyFactory.
     */
    private final String algorithm;

    /**
     * Package-private, so instances come from the factory, which picks the storage folder per
     * algorithm.
     */
    SecureKeyStore(SecureStorage storage, String algorithm) {
        this.storage = storage;
        this.algorithm = algorithm;
    }

    public boolean hasKey(String alias) {
        // A null alias gives false without touching storage; otherwise only the file's existence
        // is checked, not whether it decrypts.
        return alias != null && storage.exists(alias);
    }

    /**
     * Makes (or replaces) the key pair of an alias.
     */
    public KeyPair generateKeyPair(String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // EC uses the named curve secp256r1 (P-256); any other algorithm, meaning RSA here, gets a
        // 2048-bit key.
        if ("EC".equals(algorithm)) {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator.initialize(2048);
        }
        KeyPair keyPair = generator.generateKeyPair();
        byte[] publicKey = keyPair.getPublic().getEncoded();
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        // The length prefix lets load find the split: for a 91-byte public key the buffer begins
        // with the int 91. The write replaces any entry already stored under the alias.
        storage.write(alias, ByteBuffer.allocate(4 + publicKey.length + privateKey.length)
                .putInt(publicKey.length).put(publicKey).put(privateKey).array());
        return keyPair;
    }

    private byte[][] load(String alias) throws Exception {
        // A missing entry throws UnrecoverableKeyException here, so callers never see a null key.
        byte[] stored = hasKey(alias) ? storage.read(alias) : null;
        if (stored == null) {
            throw new UnrecoverableKeyException("No key " + alias);
        }
        int publicLength = ByteBuffer.wrap(stored).getInt();
        // With publicLength 91, bytes 4 to 94 hold the public key and byte 95 to the end holds the
        // private key.
        return new byte[][]{Arrays.copyOfRange(stored, 4, 4 + publicLength), Arrays.copyOfRange(stored, 4 + publicLength, stored.length)};
    }

    public PublicKey getPublicKey(String alias) throws Exception {
        // Parse and decryption errors pass through unchanged here, unlike in getPrivateKey.
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(load(alias)[0]));
    }

    public PrivateKey getPrivateKey(String alias) throws Exception {
        try {
            // Because load is inside the try, a decryption failure from storage is also wrapped as
            // UnrecoverableKeyException.
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(load(alias)[1]));
        } catch (GeneralSecurityException e) {
            throw new UnrecoverableKeyException("Key " + alias + " can't be read: " + e.getMessage());
        }
    }

    public void removeKey(String alias) throws KeyStoreException {
        // delete returns false when there is no file, and that case is turned into a
        // KeyStoreException.
        if (!storage.remove(alias)) {
            throw new KeyStoreException("No key " + alias);
        }
    }
}
