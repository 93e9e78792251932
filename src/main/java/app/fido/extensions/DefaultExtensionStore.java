/*
 * Collects UAF extensions from several sources, keeps them in separate lists, and turns them into
 * a flat list, a per-aaid list or a digest TLV. Settings such as initParamsToServer, noDaonExts
 * and the decryption chain are read through getExtensionValue, so own extensions win over the
 * client bundle. The setters are meant to run before the readers: setPiiExtensions must create the
 * PII list before PII encryption adds cipher extensions to it, and buildAttestation must strip the
 * attestation key before the rest of an aaid bundle is mapped. Scoped lookups strip a
 * "com.qualevik.<id>." prefix, trying the resolved legacy id first and letting the aaid override
 * it. reset clears this per-operation state.
 */
package app.fido.extensions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.engine.Engine;
import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fido.crypto.DataCipher;
import app.fido.keys.KeyProvider;
import app.fido.logging.Logger;
import app.fido.tlv.TlvEncoder;
import app.fido.tlv.TlvTag;
import app.fido.util.FeatureFlags;

/**
 * Default implementation of an ExtensionStore.
 */
public class DefaultExtensionStore implements ExtensionStore {

    /**
     * Turns a bundle key into an extension id; addMappedExtensions keeps the key unchanged when no
     * mapper is given.
     */
    private interface KeyMapper {
        public String mapKey(String key);
    }

    /**
     * Used by addAaidExtensions so every key of an aaid bundle is stored under a
     * "com.qualevik."-prefixed id.
     */
    private class PrefixKeyMapper implements KeyMapper {
        @Override
        public String mapKey(String key) {
            // For example, key "sdk.x" becomes extension id "com.qualevik.sdk.x".
            return "com.qualevik." + key;
        }
    }

    /**
     * Handed to PiiEncryptor.encrypt as nonRequiredKeys by encryptStoredPii.
     */
    private static final String[] responseKeys = new String[] {
            "com.qualevik.sdk.response.deviceInfo",
            "com.qualevik.sdk.response.deviceInfo.ext",
            "com.qualevik.sdk.response.location" };
	/**
	 * Empty nonRequiredKeys handed to the encryptor for aaid extensions in addAaidExtensions.
	 */
	private static final String[] noKeys = new String[] { };

    /**
     * Maps an aaid to the legacy id whose "com.qualevik.<id>." prefix is tried before the aaid's
     * own prefix in the scoped lookups.
     */
    private IdResolver idResolver = new DefaultIdResolver();

    /**
     * Created lazily by getPiiEncryptor and dropped by reset, so one encryptor serves all PII
     * encryption until the next reset.
     */
    private PiiEncryptor piiEncryptor;
    private SecureRandom random;
    /**
     * Set only once both an IV and an encrypted DEK came back, so the three cipher extensions
     * enter the PII list once until reset.
     */
    private boolean piiEncrypted;
    /**
     * Raw client key/value pairs; a fallback for getExtensionValue, and sent as extensions only
     * when initParamsToServer is "true".
     */
    private Bundle clientBundle;
    /**
     * Copies of the caller's extensions; consulted first by getExtensionValue and trimmed by
     * setAuthExtensions and setPiiExtensions when ids clash.
     */
    private List<Extension> ownExtensions;
    /**
     * Request extensions not already held as own extensions with the same value; the only list
     * hasExtension checks.
     */
    private List<Extension> authExtensions;
    /**
     * Raw bundle extensions appended across calls; stays null when noDaonExts is "true".
     */
    private List<Extension> bundleExtensions;
    /**
     * Client PII extensions plus, after a successful encryption, the scheme, IV and encrypted DEK
     * extensions.
     */
    private List<Extension> piiExtensions;
    /**
     * Per-aaid lists; left out of getAllExtensions, but the authenticator's own list is part of
     * its digest.
     */
    private Map<String, List<Extension>> aaidExtensions;

    
    /**
     * Writes each key and then its value back to back, with no delimiter or length, in the
     * bundle's key-set order; every value is expected to be a String. The bytes only feed the
     * extension hash, so any change here changes the digest.
     */
    protected byte[] serializeBundle(Bundle bundle) throws Exception {
        if (bundle == null) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for (String key: bundle.keySet()) {
            baos.write(key.getBytes());
            baos.write(bundle.getString(key).getBytes());
        }

        return baos.toByteArray();
    }
    
    /**
     * Created on first use and kept across reset, so later operations reuse the same generator.
     */
    private SecureRandom getRandom() {
    	if (this.random == null) {
    		this.random = new SecureRandom();
    	}
    	return this.random;
    }
    
    /**
     * Cached until reset: init runs once per encryptor with a fresh random 16-byte "iv" and, only
     * when decChain is set, the "dek".
     */
    protected PiiEncryptor getPiiEncryptor() throws Exception {
    	
    	if (this.piiEncryptor == null) {
	    	this.piiEncryptor = new PiiEncryptor();
	    	
	    	Bundle b = new Bundle();
	    	
	    	// The DEK is only supplied when a decryption chain is configured
	    	if (this.getExtensionValue("com.qualevik.sdk.ados.decChain", null) != null) {
                b.putByteArray("dek", KeyProvider.getDek());
	    	}
	    	
	    	byte[] iv = new byte[16];
	    	this.getRandom().nextBytes(iv);
	    	b.putByteArray("iv", iv);
	    	
			piiEncryptor.init(b);
    	}
    	
    	return this.piiEncryptor;
    }
    
    /**
     * Appends the scheme id "CDEM1" and the returned IV and encrypted DEK as URL-safe Base64
     * without line breaks. Needs piiExtensions to exist, which setPiiExtensions ensures. If either
     * value is missing nothing is added and the flag stays false, so a later call can still add
     * them.
     */
    protected void addPiiCipherExtensions(Bundle cBundle) {
    	// Only adds the cipher extensions once
    	if (!this.piiEncrypted) {
	    	byte[] iv = cBundle.getByteArray("iv");
	    	byte[] edek = cBundle.getByteArray("edek");
	    	if (iv != null && edek != null) {
				Extension ext = new Extension();
				ext.id = "com.qualevik.capture.schemeId";
				ext.data = "CDEM1";
				this.piiExtensions.add(ext);
		    	
				ext = new Extension();
				ext.id = "com.qualevik.capture.iv";
				ext.data = Base64.encodeToString(iv, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
				this.piiExtensions.add(ext);
		    	
				ext = new Extension();
				ext.id = "com.qualevik.capture.edek";
				ext.data = Base64.encodeToString(edek, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
				this.piiExtensions.add(ext);

	    		this.piiEncrypted = true;
	    	}
    	}
    }
    
    /**
     * Does nothing when either argument is null or the feature flag is off. Failures, a missing
     * DEK included, are logged and swallowed, so the caller goes on without cipher extensions from
     * this call.
     */
    protected void encryptPii(List<Extension> extensions, String[] nonRequiredKeys) {
    	if (extensions != null && nonRequiredKeys != null) {
			// Encrypt PII if required
        	if (FeatureFlags.isPiiEncryptionEnabled(this)) {
        		try {
	        		Bundle cBundle = this.getPiiEncryptor().encrypt(extensions, nonRequiredKeys);
	        		this.addPiiCipherExtensions(cBundle);
        		}
        		catch (NoDekException e) {
        			Logger.warn("PII encryption not supported. No DEK supplied");
        		}
        		catch (Exception e) {
        			Logger.error("Failed to encrypt PII data: " + e.getMessage());
        			Logger.error(Logger.getStackTrace(e));
        		}
        	}
    	}
    }

    /**
     * Takes "key.attestation" out of the caller's bundle so it is not mapped again later. It
     * becomes the single "fido.uaf.android.key_attestation" extension only when that id is set in
     * the client bundle or own extensions; otherwise the list is empty.
     */
    protected List<Extension> buildAttestation(String aaid, String tag, Bundle b) {
        List<Extension> extensions = new ArrayList<Extension>();

        String key = b.getString("key.attestation");
        b.remove("key.attestation");

        // String.matches needs the whole key to match, so this escaped pattern selects exactly the
        // id "fido.uaf.android.key_attestation".
        Bundle eBundle = this.getExtensionBundle("^" + "fido.uaf.android.key_attestation".replace(".", "\\."));

        // The attestation is only added when the key attestation extension was requested
        if (key != null && eBundle.containsKey("fido.uaf.android.key_attestation")) {
        	Extension ext = new Extension();
        	ext.id = "fido.uaf.android.key_attestation";
        	ext.data = key;
        	extensions.add(ext);
        }

        return extensions;
    }

    protected void addBundleExtensions(Bundle bundle, List<Extension> extensions) {
        this.addMappedExtensions(bundle, extensions, null);
    }

    /**
     * Appends one extension per key, data from getString, and keeps any existing entries with the
     * same id as well.
     */
    protected void addMappedExtensions(Bundle bundle, List<Extension> extensions, KeyMapper mapper) {
        for (String key: bundle.keySet()) {
            Extension ext = new Extension();
            if (mapper == null) {
                ext.id = key;
            }
            else {
                ext.id = mapper.mapKey(key);
            }
            ext.data = bundle.getString(key);
            extensions.add(ext);
        }
    }

    protected String getExtensionData(String id, List<Extension> extensions) {
        Extension ext = this.findExtension(id, extensions);
        return ext == null ? null : ext.data;
    }

    /**
     * Same unframed id-then-data layout as serializeBundle, in list order; a null list adds
     * nothing, which covers an aaid with no stored list.
     */
    protected byte[] serializeExtensions(List<Extension> extensions) throws Exception {
        if (extensions == null) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (Extension ext : extensions) {
            baos.write(ext.id.getBytes());
            baos.write(ext.data.getBytes());
        }

        return baos.toByteArray();
    }

    /**
     * The whole key must match the pattern; a null bundle gives an empty bundle, never null, which
     * filterBundle needs.
     */
    protected Bundle filterByPattern(String pattern, Bundle bundle) {
        Bundle extBundle = new Bundle();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (key.matches(pattern)) {
                    extBundle.putString(key, bundle.getString(key));
                }
            }
        }

        return extBundle;
    }

    /**
     * List counterpart of filterByPattern; a later extension with the same id overwrites an
     * earlier one in the result.
     */
    protected Bundle filterExtensions(String pattern, List<Extension> extensions) {
        Bundle extBundle = new Bundle();

        if (extensions != null) {
            for (Extension ext : extensions) {
                if (ext.id.matches(pattern)) {
                    extBundle.putString(ext.id, ext.data);
                }
            }
        }

        return extBundle;
    }

    /**
     * Client bundle keys "com.qualevik.<id>.<name>" become "<name>", first for the resolved id and
     * then for the aaid, so an aaid-scoped value wins on the same name. Both ids go into the regex
     * unescaped. Example: "com.qualevik.A1.color" with aaid "A1" gives "color".
     */
    protected Bundle getDeviceScopedBundle(String aaid) {

        // Dots are escaped so they match only literal dots in the keys.
        String prefix = "com.qualevik".replace(".", "\\.");

        final String legacyId = this.getIdResolver().resolveId(aaid);

        // Values scoped by the resolved id, then by the aaid itself.
        Bundle bundleLegacy = this.filterByPattern("^" + prefix + "\\." + legacyId + "\\..*", this.clientBundle);
        bundleLegacy = this.filterBundle("com.qualevik." + legacyId + ".", bundleLegacy);

        final Bundle bundleDEV = this.filterByPattern("^" + prefix + "\\." + aaid + "\\..*", this.clientBundle);
        bundleLegacy.putAll(this.filterBundle("com.qualevik." + aaid + ".", bundleDEV));

        return bundleLegacy;
    }

    /**
     * String.replace removes every occurrence of the literal prefix, not only a leading one;
     * prefix "com.qualevik.A1." turns "com.qualevik.A1.mode" into "mode". If two keys reduce to
     * the same name, the one iterated last wins. The bundle must not be null.
     */
    protected Bundle filterBundle(String prefix, Bundle bundle) {
        Bundle newBundle = new Bundle();
        for (String k : bundle.keySet()) {
            newBundle.putString(k.replace(prefix, ""), bundle.getString(k));
        }
        return newBundle;
    }

    /**
     * Same two-step lookup as getDeviceScopedBundle, but over the own extensions instead of the
     * client bundle.
     */
    protected Bundle getScopedBundle(String aaid) {

        String prefix = "com.qualevik".replace(".", "\\.");

        final String legacyId = this.getIdResolver().resolveId(aaid);
        // Values scoped by the resolved id, then by the aaid itself.
        Bundle extBundleLegacy = this.filterExtensions("^" + prefix + "\\." + legacyId + "\\..*", this.ownExtensions);
        extBundleLegacy = this.filterBundle("com.qualevik." + legacyId + ".", extBundleLegacy);

        final Bundle extBundleDEV = this.filterExtensions("^" + prefix + "\\." + aaid + "\\..*", this.ownExtensions);
        extBundleLegacy.putAll(this.filterBundle("com.qualevik." + aaid + ".", extBundleDEV));

        return extBundleLegacy;
    }

    /**
     * Returns the first extension whose id equals the given one, or null for a null list or no
     * match; later entries with that id are never seen.
     */
    protected Extension findExtension(String id, List<Extension> extensions) {
        Extension e = null;

        if (extensions == null) {
            return e;
        }

        for (Extension ext: extensions) {
            if (ext.id.equals(id)) {
                e = ext;
                break;
            }
        }

        return e;
    }

    /**
     * Inner TLV: TAG_EXTENSION_ID, length and the fixed id, then TAG_EXTENSION_DATA, length and
     * the digest of extBytes; every tag and length is run through TlvEncoder.encode.
     */
    protected byte[] buildHashTlv(Authenticator authenticator, byte[] extBytes) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Add the extension id.
        baos.write(TlvEncoder.encode(TlvTag.TAG_EXTENSION_ID.value));

        // Always the same for each extension data hash.
        byte[] extIdBytes = "com.qualevik.sdk.extensionsHash".getBytes();
        baos.write(TlvEncoder.encode(extIdBytes.length));
        baos.write(extIdBytes);

        // Add the extension data.
        // The hash comes from the ids and values of the extensions.
        baos.write(TlvEncoder.encode(TlvTag.TAG_EXTENSION_DATA.value));

        byte[] extDataBytes = this.hashExtensions(authenticator, extBytes);
        baos.write(TlvEncoder.encode(extDataBytes.length));
        baos.write(extDataBytes);

        return baos.toByteArray();
    }

    /**
     * Concatenates in a fixed order the client bundle (only when initParamsToServer is "true"),
     * own, auth, bundle and PII extensions, then the list for this authenticator's aaid;
     * reordering changes the digest. Unlike getAllExtensions it includes the aaid list.
     */
    protected byte[] buildExtensionBytes(Authenticator authenticator) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (this.clientBundle != null && this.shouldSendInitParams()) {
            baos.write(this.serializeBundle(this.clientBundle));
        }

        if (this.ownExtensions != null) {
            baos.write(this.serializeExtensions(this.ownExtensions));
        }

        if (this.authExtensions != null) {
            baos.write(this.serializeExtensions(this.authExtensions));
        }

        if (this.bundleExtensions != null) {
        	baos.write(this.serializeExtensions(this.bundleExtensions));
        }

        if (this.piiExtensions != null) {
        	baos.write(this.serializeExtensions(this.piiExtensions));
        }

        if (this.aaidExtensions != null) {
            baos.write(this.serializeExtensions(this.aaidExtensions.get(authenticator.getAaid())));
        }

        return baos.toByteArray();
    }

    /**
     * Returns whatever DataCipher.digest yields for the authenticator's authentication algorithm.
     */
    protected byte[] hashExtensions(Authenticator authenticator, byte[] data) throws Exception {
    	return DataCipher.digest(authenticator.getAuthenticationAlgorithm(), data);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
     * setting means false.
     */
    protected boolean shouldSendInitParams() {
        String value = this.getExtensionValue("com.qualevik.sdk.initParamsToServer", "false");
        return Boolean.parseBoolean(value);
    }
    
    public IdResolver getIdResolver() {
        return idResolver;
    }

    @Override
    public void addAaidExtensions(String aaid, String tag, Bundle bundle) {
        // The map is created even for a null bundle, but only a non-null bundle touches the aaid's
        // list.
        if (this.aaidExtensions == null) {
            this.aaidExtensions = new HashMap<String, List<Extension>>();
        }

        if (bundle != null) {
            List<Extension> extensions = this.aaidExtensions.get(aaid);
            if (extensions == null) {
                extensions = new ArrayList<Extension>();
                this.aaidExtensions.put(aaid, extensions);
            }
            else {
                // Clearing keeps the same list object but makes each call replace, not extend,
                // this aaid's extensions.
                extensions.clear();
            }

            // Must run before addMappedExtensions, because it removes "key.attestation" from the
            // bundle so that key never turns into "com.qualevik.key.attestation".
            List<Extension> aExts = this.buildAttestation(aaid, tag, bundle);
            extensions.addAll(aExts);

            String noDaonExts = getExtensionValue("com.qualevik.sdk.noDaonExts", "false");
            boolean isNoDaonExts = Boolean.parseBoolean(noDaonExts);
            // With noDaonExts "true" only the attestation extension is stored and no encryption
            // runs; otherwise every key is stored prefixed and the whole list, attestation
            // included, goes to encryptPii.
            if (!isNoDaonExts) {
                this.addMappedExtensions(bundle, extensions, new PrefixKeyMapper());
                this.encryptPii(extensions, noKeys);
            }
        }
    }

    @Override
    public Extension[] getAaidExtensions(String aaid) {
        if (this.aaidExtensions == null) {
            return null;
        }
        else if (!this.aaidExtensions.containsKey(aaid)) {
            return null;
        }

        List<Extension> extensions = this.aaidExtensions.get(aaid);
        if (extensions.size() == 0) {
            return null;
        }

        return extensions.toArray(new Extension[extensions.size()]);
    }

    @Override
    public void setBundle(Bundle bundle) {
        // The reference is stored as given, so later changes to the caller's bundle show through
        // in every lookup.
        this.clientBundle = bundle;
    }

    @Override
    public void setOwnExtensions(Extension[] extensions) {
        this.ownExtensions = new ArrayList<Extension>();

        if (extensions != null) {
            for (Extension ext: extensions) {
                Extension e = new Extension();
                e.id = ext.id;
                e.data = ext.data;
                this.ownExtensions.add(e);
            }
        }
    }

    /**
     * Example: own {mode=x} with incoming {mode=y, z=1} drops own mode and adds mode=y and z=1 to
     * the auth list, while incoming {mode=x} adds nothing. Incoming data must be non-null when its
     * id matches an own one. Only the first survivor per id is copied, and an id already in the
     * auth list keeps its old value, even on a later call.
     */
    @Override
    public void setAuthExtensions(Extension[] extensions) {
        if (this.authExtensions == null) {
            this.authExtensions = new ArrayList<Extension>();
        }

        if (extensions != null) {
            // Remove any duplicates before they hit the copy loop.
            List<Extension> unknown = new ArrayList<Extension>(Arrays.asList(extensions));
            for (Extension ext: extensions) {
                Extension found = this.findExtension(ext.id, this.ownExtensions);
                if (found != null) {
                    // A differing value replaces the own extension.
                    // An identical one is only kept as the own extension.
                    if (!ext.data.equals(found.data)) {
                        this.ownExtensions.remove(found);
                    }
                    else {
                        unknown.remove(ext);
                    }
                }
            }

            for (Extension ext: unknown) {
                Extension found = this.findExtension(ext.id, this.authExtensions);
                if (found == null) {
                    Extension e = new Extension();
                    e.id = ext.id;
                    e.data = ext.data;
                    this.authExtensions.add(e);
                }
            }
        }
    }
    
    /**
     * Returns before creating the list when noDaonExts is "true"; otherwise keys are appended
     * unchanged and accumulate across calls until reset.
     */
    @Override
    public void setBundleExtensions(Bundle bundle) {
        String noDaonExts = getExtensionValue("com.qualevik.sdk.noDaonExts", "false");
        boolean isNoDaonExts = Boolean.parseBoolean(noDaonExts);
        if (isNoDaonExts) {
            return;
        }
        else if (this.bundleExtensions == null) {
        	this.bundleExtensions = new ArrayList<Extension>();
        }

        if (bundle != null) {
        	this.addBundleExtensions(bundle, this.bundleExtensions);
        }
    }

    /**
     * Each bundle key drops the first own extension with that id, so the value is no longer read
     * or listed as an own extension and getExtensionValue falls back to the client bundle. The
     * list is created even for a null bundle, which PII encryption needs.
     */
    @Override
    public void setPiiExtensions(Bundle bundle) {
    	if (this.piiExtensions == null) {
    		this.piiExtensions = new ArrayList<Extension>();
    	}

        if (bundle != null) {
            for (String k : bundle.keySet()) {
                Extension e = this.findExtension(k, this.ownExtensions);
                if (e != null) {
                    this.ownExtensions.remove(e);
                }
            }
            this.addBundleExtensions(bundle, this.piiExtensions);
        }
    }
    
    /**
     * Same source order as buildExtensionBytes without the aaid lists. Client bundle entries are
     * built fresh each call, but the rest are the stored Extension objects, not copies. Returns
     * null rather than an empty array.
     */
    @Override
    public Extension[] getAllExtensions() {

        List<Extension> extensions = new ArrayList<Extension>();

        if (this.clientBundle != null && this.shouldSendInitParams()) {
        	this.addBundleExtensions(this.clientBundle, extensions);
        }

        if (this.ownExtensions != null) {
            extensions.addAll(this.ownExtensions);
        }

        if (this.authExtensions != null) {
            extensions.addAll(this.authExtensions);
        }
        
        if (this.bundleExtensions != null) {
        	extensions.addAll(this.bundleExtensions);
        }
        
        if (this.piiExtensions != null) {
        	extensions.addAll(this.piiExtensions);
        }

        if (extensions.size() == 0) {
            return null;
        }

        return extensions.toArray(new Extension[extensions.size()]);
    }
    
    /**
     * A no-op while setPiiExtensions has not yet created the PII list.
     */
    @Override
    public void encryptStoredPii() {
        this.encryptPii(this.piiExtensions, responseKeys);    	
    }

    /**
     * Whole-key regex over the client bundle, then own extensions; putAll lets an own extension
     * replace a client value with the same key.
     */
    @Override
    public Bundle getExtensionBundle(String filter) {
    	Bundle b = filterByPattern(filter, this.clientBundle);
        b.putAll(filterExtensions(filter, this.ownExtensions));
        return b;
    }

    /**
     * Same two-step lookup as getDeviceScopedBundle, but over the given bundle; a null bundle
     * yields an empty result.
     */
    @Override
    public Bundle getPrefixedBundle(String aaid, Bundle bundle) {
        String prefix = "com.qualevik".replace(".", "\\.");

        final String legacyId = this.getIdResolver().resolveId(aaid);
        // Values scoped by the resolved id, then by the aaid itself.
        Bundle extBundleLegacy = this.filterByPattern("^" + prefix + "\\." + legacyId + "\\..*", bundle);
        extBundleLegacy = this.filterBundle("com.qualevik." + legacyId + ".", extBundleLegacy);

        final Bundle extBundleDEV = this.filterByPattern("^" + prefix + "\\." + aaid + "\\..*", bundle);
        extBundleLegacy.putAll(this.filterBundle("com.qualevik." + aaid + ".", extBundleDEV));

        return extBundleLegacy;
    }

    /**
     * Checks only the auth list, so an id held only as an own, bundle or PII extension reports
     * false.
     */
    @Override
    public boolean hasExtension(String id) {
        if (id == null) {
            return false;
        }
        else if (this.authExtensions == null) {
            return false;
        }

        boolean exists = false;

        for (Extension e : this.authExtensions) {
            if (e.id.equals(id)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Settings throughout this class are read here, so an own extension overrides the client
     * bundle. Bundle.getString yields null for a non-String value, which also falls through to the
     * default.
     */
    @Override
    public String getExtensionValue(String key, String defaultValue) {
        String value = null;

        if (this.ownExtensions != null) {
            // Use local extensions for own internal settings.
            value = this.getExtensionData(key, this.ownExtensions);
        }

        if (value == null && this.clientBundle != null) {
            // Use any client specified settings if the internal settings are undefined.
            value = this.clientBundle.getString(key);
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Client-bundle values scoped to the aaid, then own-extension values with the same name
     * replacing them, then "license" from the engine's license manager replacing any scoped
     * "license"; its bytes are decoded with the platform default charset.
     */
    @Override
    public Bundle getDeviceInfo(String aaid) {
        final Bundle dInfo = this.getDeviceScopedBundle(aaid);

        // Add the already scoped bundle.
        final Bundle extDev = this.getScopedBundle(aaid);
        dInfo.putAll(extDev);

        dInfo.putString("license", new String(Engine.getInstance().getLicenseManager().getLicense()));

        return dInfo;
    }

    /**
     * Outer TLV is TAG_EXTENSION_NON_CRITICAL, the encoded length of the inner hash TLV, then that
     * TLV. With no extension bytes it returns null so no extension is emitted; any failure
     * surfaces as a RuntimeException.
     */
    @Override
    public byte[] getExtensionDigest(Authenticator authenticator) {
        try {
            byte[] extBytes = this.buildExtensionBytes(authenticator);
            if (extBytes != null && extBytes.length != 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                baos.write(TlvEncoder.encode(TlvTag.TAG_EXTENSION_NON_CRITICAL.value));

                byte[] hashTlv = this.buildHashTlv(authenticator, extBytes);
                baos.write(TlvEncoder.encode(hashTlv.length));
                baos.write(hashTlv);

                return baos.toByteArray();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to create extension digest extension TLV.", e);
        }

        return null;
    }

    /**
     * Clears all per-operation state; the random source and id resolver stay. Dropping
     * piiEncrypted and the encryptor means the next encryption gets a new IV and adds its cipher
     * extensions again.
     */
    @Override
    public void reset() {
        this.piiEncrypted = false;
        this.clientBundle = null;
        this.ownExtensions = null;
        this.authExtensions = null;
        this.bundleExtensions = null;
        this.piiExtensions = null;
        this.aaidExtensions = null;
        this.piiEncryptor = null;
    }

    /**
     * An extension value is returned and written to the default shared preferences; otherwise a
     * stored value is returned without rewriting; otherwise the default is stored and returned.
     * Example: nothing set with default "15000" stores and returns "15000". A null default stores
     * null, which SharedPreferences treats as removing the key.
     */
    @Override
    public String getPersistedValue(String key, String defaultValue) {
        Context context = Engine.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String value = this.getExtensionValue(key, null);
        boolean persist = true;

        if (value == null) {
            value = prefs.getString(key, null);
            persist = value == null;
            if (value == null) {
                value = defaultValue;
            }
        }

        if (persist) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }

        return value;
    }

    @Override
    public Bundle extractUafExtensions(final String uaf, final String aaid) {
        UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(uaf, UafMessageUtils.OpDirection.Response, null);
        // Exactly one message must come out of validation in the response direction; none or
        // several raise a PROTOCOL_ERROR.
        if (messages.length != 1) {
            Logger.error("Invalid number of UAF messages in the request.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.PROTOCOL_ERROR);
        }

        UafProtocolMessageBase message = messages[UafMessageUtils.getMostPreferredMessageIndex(messages)];
        // The aaid goes into the regex unescaped. Example: "com.qualevik.A1.mode" for aaid "A1" is
        // returned as "mode".
        final String prefix = "^" + "com.qualevik".replace(".", "\\.") + "\\." + aaid + "\\..*";

        final Bundle extBundle = new Bundle();
        for (Extension ext : message.header.exts) {
            if (ext.id.matches(prefix)) {
                extBundle.putString(ext.id, ext.data);
            }
        }

        // Only ids carrying the aaid prefix reached the bundle; stripping leaves their short
        // names.
        return this.filterBundle("com.qualevik." + aaid + ".", extBundle);
    }

}
