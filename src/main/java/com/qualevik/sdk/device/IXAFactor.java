package com.qualevik.sdk.device;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import java.security.UnrecoverableKeyException;

/**
 * The fingerprint factor's key: making one creates the EC key pair of the alias in the key store
 * (a software key store here: the device's hardware key store, which would bind the key to the
 * fingerprint, isn't available). An existing key that can't be read throws
 * UnrecoverableKeyException, as an invalidated key does.
 */
public class IXAFactor {
    /** Flag: the key is invalidated when a new finger is enrolled. */
    public static final int FLAG_INVALIDATE_ON_ENROLMENT = 64;

    private final String keyAlias;
    private final int flags;

    public IXAFactor(Context context, String keyAlias, Bundle keyParameters, int flags, Object listener) throws Exception {
        this.keyAlias = keyAlias;
        this.flags = flags;
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context, params);
        if (keyStore.hasKey(keyAlias)) {
            try {
                keyStore.getPrivateKey(keyAlias);
            } catch (Exception e) {
                throw new UnrecoverableKeyException("Key " + keyAlias + " is not usable");
            }
        } else {
            keyStore.generateKeyPair(keyAlias);
        }
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public int getFlags() {
        return flags;
    }
}
