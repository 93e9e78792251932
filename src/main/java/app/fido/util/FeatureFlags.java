package app.fido.util;

import app.fido.extensions.ExtensionStore;

/**
 * Feature switches read from the extension store.
 */
public class FeatureFlags {

    /** PII in response extensions is encrypted only when "com.qualevik.sdk.piiEncryption" is "true". */
    public static boolean isPiiEncryptionEnabled(ExtensionStore store) {
        return Boolean.parseBoolean(store.getExtensionValue("com.qualevik.sdk.piiEncryption", "false"));
    }
}
