package com.qualevik.sdk.crypto;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.File;

/**
 * Makes the key store and the encrypted storages, all under the app's private files folder.
 */
public class SecureStorageFactory {
    public static final String KEY_STORE_SOFTWARE = "software";
    private static final String ROOT = "qualevik_sdk";

    private static File root(Context context) {
        return new File(context.getFilesDir(), ROOT);
    }

    /**
     * The key store; params "key.property.algorithm" ("EC" by default, or "RSA").
     */
    public static SecureKeyStore getKeyStoreInstance(Context context, Bundle params) throws SecurityFactoryException {
        if (context == null) {
            throw new SecurityFactoryException("No context");
        }
        String algorithm = params != null ? params.getString("key.property.algorithm", "EC") : "EC";
        if (!"EC".equals(algorithm) && !"RSA".equals(algorithm)) {
            throw new SecurityFactoryException("Unsupported key algorithm " + algorithm);
        }
        return new SecureKeyStore(getSecureStorage(context, "keys" + File.separator + algorithm), algorithm);
    }

    /**
     * The encrypted storage named name (a folder of its own).
     */
    public static SecureStorage getSecureStorage(Context context, String name) {
        File root = root(context);
        return new SecureStorage(new File(root, name), new File(root, "storage.key"));
    }
}
