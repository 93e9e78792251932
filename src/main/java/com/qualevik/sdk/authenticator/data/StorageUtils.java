package com.qualevik.sdk.authenticator.data;

import android.content.Context;

import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureStorageFactory;

/**
 * Access to the SDK's storages.
 */
public class StorageUtils {

    public static Storage getEnrolmentStorage(Context context, String authenticatorId) throws Exception {
        if (authenticatorId == null) {
            throw new IllegalArgumentException("No authenticator id");
        }
        return new Storage(SecureStorageFactory.getSecureStorage(context, "enrolment/" + authenticatorId));
    }

    /**
     * The SDK's own storage, not tied to one authenticator.
     */
    public static Storage getDefaultStorage(Context context) {
        return new Storage(SecureStorageFactory.getSecureStorage(context, "default"));
    }

    /**
     * Prepares an authenticator's enrolment storage for a new enrolment and records the key-store
     * order that its keys use.
     */
    public static void updateEnrolmentStorage(Context context, String authenticatorId, String[] keyStoreOrder) throws Exception {
        getEnrolmentStorage(context, authenticatorId);
        SharedPreference.putString(context, authenticatorId + ".keyStoreOrder", String.join(",", keyStoreOrder));
    }
}
