package app.fido.extensions;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;

/**
 * Stores all extension values.
 */
public interface ExtensionStore {

    /**
     * Any specific extension data associated with an aaid.
     * @param aaid the aaid that the extensions belong to.
     * @param tag the extension tag.
     * @param bundle the extension data.
     */
    void addAaidExtensions(String aaid, String tag, Bundle bundle);
    /**
     * Extract any specific extension data associated with an aaid.
     * @param aaid the aaid to get extensions for.
     * @return the extensions, or null if there are none.
     */
    Extension[] getAaidExtensions(String aaid);

    /**
     * Sets the single client specific extension bundle.
     * This is only needed in the scenario when raw bundles are used to define key/value pairs of extensions.
     * @param bundle the raw bundle.
     */
    void setBundle(Bundle bundle);

    /**
     * Set the already formed extensions.
     * @param extensions the extension list.
     */
    void setOwnExtensions(Extension[] extensions);
    
    /**
     * Define which client defined extensions will be encrypted.
     * Own extensions with the same keys are removed.
     * @param extensions the client defined extension list.
     */
    void setPiiExtensions(Bundle extensions);

    /**
     * Sets the parsed auth request extensions.
     * Only adds extensions not already present.
     * Own extensions with the same id but different data will be removed.
     * @param extensions the parsed auth request extensions.
     */
    void setAuthExtensions(Extension[] extensions);

    /**
     * Sets any raw data bundles.
     * Ignored when the no Daon extensions setting is enabled.
     * @param bundle the extension extensions.
     */
    void setBundleExtensions(Bundle bundle);

    /**
     * Create a digest of the current extensions.
     * @param authenticator the current authenticator.
     * @return the digest, or null if there are no extensions.
     */
    byte[] getExtensionDigest(Authenticator authenticator);

    /**
     * Extract all known extensions.
     * This is useful for sending a complete list of the extensions on an authentication.
     * @return a list of extensions, or null if there are none.
     */
    Extension[] getAllExtensions();

    /**
     * Obtain all extensions matching the pattern.
     * @param filter the filter.
     * @return the bundle only containing the user defined bundle and extensions from the ownExtensions that match the pattern.
     */
    Bundle getExtensionBundle(String filter);

    /**
     * Reset extensions, including aaidExtensions.
     */
    void reset();

    /**
     * Obtain a prefixed bundle.
     * @param aaid the aaid of the prefix.
     * @param bundle the bundle to check.
     * @return a bundle containing all values prefixed for the aaid, with the prefix removed.
     */
    Bundle getPrefixedBundle(String aaid, Bundle bundle);

    /**
     * Check if an auth extension is set.
     * @param extensionName an extension to check for.
     * @return true if found, else false.
     */
    boolean hasExtension(String extensionName);

    /**
     * Get a named extension.
     * @param name the name of the extension.
     * @param defaultValue the value to return if nothing is found.
     * @return the extension value.
     */
    String getExtensionValue(String name, String defaultValue);

    /**
     * Get the device info for an aaid.
     * @param aaid the aaid to get the device info for.
     * @return bundle with client and aaid scoped data and the license.
     */
    Bundle getDeviceInfo(final String aaid);

    /**
     * Extract the UAF extensions from a message.
     * @param message the UAF message to get data from.
     * @param aaid the aaid of the response.
     * @return the extensions matching the aaid prefix.
     */
    Bundle extractUafExtensions(String message, String aaid);

    /**
     * Gets the extension value, falling back to the persisted value.
     * The result is persisted unless it was read from storage.
     * @param name the name of the data to get.
     * @param defaultValue the default fallback value.
     * @return the obtained value.
     */
    String getPersistedValue(String name, String defaultValue);

    /**
     * Perform PII encryption of response extensions.
     */
	void encryptStoredPii();
}
