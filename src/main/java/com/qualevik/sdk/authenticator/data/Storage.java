package com.qualevik.sdk.authenticator.data;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.util.BundleUtil;
import com.qualevik.sdk.crypto.SecureStorage;

import java.nio.charset.StandardCharsets;

/**
 * An authenticator's enrolment storage (templates, OTP seed ...): named entries, encrypted.
 */
public class Storage {
    private final SecureStorage secureStorage;

    Storage(SecureStorage secureStorage) {
        this.secureStorage = secureStorage;
    }

    public SecureStorage getSecureStorage() {
        return secureStorage;
    }

    public boolean exists(String name) {
        return secureStorage.exists(name);
    }

    public void remove(String name) {
        secureStorage.remove(name);
    }

    /**
     * Null when there is no such entry.
     */
    public String read(String name) throws Exception {
        byte[] data = secureStorage.read(name);
        return data != null ? new String(data, StandardCharsets.UTF_8) : null;
    }

    public void write(String name, String value) throws Exception {
        secureStorage.write(name, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The time (ms) the user has to confirm a signature with an authenticator: its setting
     * "sign.timeout", 30000 by default.
     */
    public int getSignTimeout(String authenticatorId) {
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(authenticatorId);
        return BundleUtil.getInt(authenticator != null ? authenticator.getExtensions() : null, "sign.timeout", 30000);
    }
}
