/*
 * Runs a FIDO UAF client over the authenticators of the authenticator SDK, exposed to apps as a
 * process-wide singleton. initialise must run first: it registers each supported SDK authenticator
 * under a derived AAID and builds its UAF descriptor, and every other public call except
 * setContext, status and locator calls fails until that has finished. Registration, authentication
 * and OTP each hand off to a ClientOperation, which reports back through setCurrent and
 * operationEnded; notifyUafResult later consumes the last completed one. Policy checks,
 * deregistration and key queries parse the request, resolve the app id and filter the available
 * descriptors with match, matches and combine against the KeyRegistry.
 */
package com.qualevik.fido.client.sdk.core.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.state.Key;
import com.qualevik.fido.client.sdk.state.KeyRegistry;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.scottyab.rootbeer.RootBeer;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.fido.extensions.ExtensionStore;
import app.fido.extensions.ExtensionStoreFactory;
import app.fido.extensions.LocationService;
import app.fido.logging.Logger;
import app.fido.protocol.UafRequest;

/**
 * The FIDO UAF 1.1 client. Each authenticator of the authenticator SDK is offered under the AAID
 * "D409#ffvv" (ff = factor code, vv = 02 on-device, 03 ADoS); keys are kept per app id, user and
 * AAID in the KeyRegistry.
 */
public class Engine implements IFidoSdk {

    /**
     * Prefix of every AAID this client builds; match also uses it to tell this client's own
     * authenticators from others.
     */
    static final String VENDOR = "D409";
    /** UAF user verification flags by factor code (index): presence, fingerprint, passcode, ... */
    private static final long[] USER_VERIFICATION = { 0, 0x02, 0x04, 0x10, 0x08, 0x80, 0x200, 0x200, 0x40, 0x100, 0x20 };

    /**
     * Lazily created by getInstance under the class lock, so all callers share one registry, one
     * set of authenticators and one current operation.
     */
    private static Engine instance;

    /**
     * Must be set through setContext before initialise, getStatus, getFacetId or the locator
     * calls, which all read it without a null check.
     */
    private Context context;
    /**
     * Replaced by a copy of the caller's bundle on each initialise; it starts empty so getParams
     * never returns null.
     */
    private Bundle params = new Bundle();
    private final LicenseManager licenseManager = new LicenseManager();
    /**
     * checkInitialised rejects calls while initialising is true or initialised is false;
     * initialise sets initialised only after the KeyRegistry exists.
     */
    private boolean initialised;
    private boolean initialising;
    /**
     * Stays null until initialise succeeds; reenrol is the only caller that tests it for null
     * before use.
     */
    private KeyRegistry keys;
    private AuthenticatorChoiceUI choiceUI = AuthenticatorChoiceUI.Standard;
    /**
     * Both maps are keyed by AAID and filled together in initialise, so each descriptor has an SDK
     * authenticator under the same key; LinkedHashMap keeps the factory's order, which
     * getAvailable and discover pass on.
     */
    private final Map<String, Authenticator> descriptors = new LinkedHashMap<String, Authenticator>();
    private final Map<String, com.qualevik.sdk.authenticator.Authenticator> authenticators =
            new LinkedHashMap<String, com.qualevik.sdk.authenticator.Authenticator>();
    /**
     * The running operation, set by setCurrent and cleared by operationEnded only when it is still
     * the same one, so an operation that ends late cannot clear a newer one.
     */
    private ClientOperation current;
    /**
     * Held until the next notifyUafResult or reset, which both clear it, so a server result is
     * applied to at most one operation.
     */
    private ClientOperation lastCompleted;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    Bundle getParams() {
        return params;
    }

    AuthenticatorChoiceUI getChoiceUI() {
        return choiceUI;
    }

    KeyRegistry getKeyRegistry() {
        return keys;
    }

    ExtensionStore getExtensionStore() {
        return ExtensionStoreFactory.create();
    }

    Authenticator getDescriptor(String aaid) {
        return descriptors.get(aaid);
    }

    com.qualevik.sdk.authenticator.Authenticator getAuthenticator(String aaid) {
        return authenticators.get(aaid);
    }

    /**
     * Factor ordinal maps through FACTOR_CODES to a two-digit code, then 03 for ADoS or 02
     * otherwise; for example FINGERPRINT has ordinal 3, FACTOR_CODES[3] is 1, giving "D409#0102"
     * on-device or "D409#0103" for ADoS.
     */
    String getAaid(com.qualevik.sdk.authenticator.Authenticator authenticator) {
        int code = authenticator.getFactor().ordinal();
        int factorCode = FACTOR_CODES[code];
        return String.format(java.util.Locale.ROOT, "%s#%02d%s", VENDOR, factorCode,
                authenticator.getType() == com.qualevik.sdk.authenticator.Authenticator.Type.ADOS ? "03" : "02");
    }

    /** Factor codes by Authenticator.Factor ordinal (FACE, VOICE, PASSCODE, FINGERPRINT, PATTERN, SILENT, LOCATION, EYE, HAND, OTP, UNSUPPORTED). */
    private static final int[] FACTOR_CODES = { 3, 4, 2, 1, 5, 6, 10, 8, 9, 7, 0 };

    void setCurrent(ClientOperation operation) {
        current = operation;
    }

    /**
     * completed decides whether notifyUafResult can later reach this operation; a cancelled or
     * failed one only leaves the current slot.
     */
    void operationEnded(ClientOperation operation, boolean completed) {
        if (current == operation) {
            current = null;
        }
        if (completed) {
            lastCompleted = operation;
        }
    }

    ClientOperation getCurrent() {
        return current;
    }

    void checkInitialised() {
        if (initialising) {
            throw new UafProcessingException(Error.SDK_INITIALISING);
        }
        if (!initialised) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }
    }

    @Override
    public void initialise(Bundle params, CaptureFragmentFactory captureFragmentFactory, IUafInitialiseCallback callback) {
        // A second initialise while one is running is refused through the callback rather than
        // thrown, so the running one keeps its state.
        if (initialising) {
            callback.onUafInitialiseFailed(Error.SDK_INITIALISING.getCode(), Error.SDK_INITIALISING.getMessage());
            return;
        }
        initialising = true;
        try {
            // Copying the bundle means later changes the caller makes to its own bundle do not
            // reach the engine or the extension store.
            this.params = params != null ? new Bundle(params) : new Bundle();
            licenseManager.setLicense(this.params.getString("com.qualevik.sdk.license"));
            AuthenticatorSdk.getInstance().initialise(context, this.params, captureFragmentFactory);
            // Clearing both maps first means a repeated initialise rebuilds the AAID tables from
            // the factory's present list rather than adding to the old one.
            descriptors.clear();
            authenticators.clear();
            for (com.qualevik.sdk.authenticator.Authenticator authenticator : AuthenticatorFactory.getAuthenticators()) {
                // UNSUPPORTED maps to factor code 0 and is left out entirely, so it never appears
                // in discovery, matching or deregistration.
                if (authenticator.getFactor() == com.qualevik.sdk.authenticator.Authenticator.Factor.UNSUPPORTED) {
                    continue;
                }
                String aaid = getAaid(authenticator);
                authenticators.put(aaid, authenticator);
                descriptors.put(aaid, describe(aaid, authenticator));
            }
            // The registry is created after the authenticators are set up, and initialised becomes
            // true only after that and after the extension store has the bundle.
            keys = new KeyRegistry(context);
            getExtensionStore().setBundle(this.params);
            initialised = true;
            initialising = false;
        } catch (RuntimeException e) {
            initialising = false;
            Logger.error("Initialisation failed: " + Logger.getStackTrace(e));
            callback.onUafInitialiseFailed(Error.UNEXPECTED_ERROR.getCode(), e.getMessage());
            return;
        }
        // The success callback sits outside the try so an exception thrown by the callback itself
        // is not reported as a failed initialisation.
        callback.onUafInitialiseComplete();
    }

    /**
     * Builds the UAF descriptor an app sees in discovery and policy matching from the SDK
     * authenticator's algorithm, key protection, icon and the factor code held inside the AAID.
     */
    private Authenticator describe(String aaid, com.qualevik.sdk.authenticator.Authenticator authenticator) {
        String algorithm = authenticator.getAlgorithm();
        // UAF_ALG_SIGN_RSA_EMSA_PKCSV15_SHA256_DER or UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER
        int signAlgorithm = algorithm != null && algorithm.contains("RSA") ? 0x09 : 0x02;
        com.qualevik.sdk.authenticator.Authenticator.Protection protection = authenticator.getKeyProtection();
        // KEY_PROTECTION_SOFTWARE, _HARDWARE, _TEE
        int keyProtection = protection == com.qualevik.sdk.authenticator.Authenticator.Protection.HARDWARE ? 0x02
                : protection == com.qualevik.sdk.authenticator.Authenticator.Protection.TEE ? 0x06 : 0x01;
        // The icon is optional: a missing bitmap or a failure while encoding only leaves it null
        // and logs a warning, so one bad icon cannot stop initialisation.
        String icon = null;
        try {
            Bitmap bitmap = authenticator.getIcon();
            if (bitmap != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                icon = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            }
        } catch (RuntimeException e) {
            Logger.warn("No icon for " + aaid);
        }
        // Characters 5 and 6 of the AAID are the factor code written by getAaid; for "D409#0102"
        // this reads 1 and USER_VERIFICATION[1] gives 0x02, while a code past the table falls back
        // to 0x200.
        int code = Integer.parseInt(aaid.substring(5, 7));
        return new Authenticator(aaid, authenticator.getName(), authenticator.getDescription(), signAlgorithm,
                code < USER_VERIFICATION.length ? USER_VERIFICATION[code] : 0x200, keyProtection, icon);
    }

    @Override
    public Bundle getStatus() {
        // Needs no initialisation; it reports a root check through the RootBeer library and a
        // heuristic emulator check as "Passed"/"NotPassed" and "Emulator"/"Device".
        Bundle status = new Bundle();
        boolean rooted = new RootBeer(context).isRooted();
        status.putString("device", rooted ? "NotPassed" : "Passed");
        status.putString("environment", isEmulator() ? "Emulator" : "Device");
        return status;
    }

    private static boolean isEmulator() {
        // Matches well-known build properties of stock emulator images; a device that matches none
        // of them reports as a real device.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator");
    }

    /** The available authenticators (those the device supports). */
    List<Authenticator> getAvailable() {
        // Asks each SDK authenticator at call time whether the device supports it, so the result
        // can change between calls while the descriptor tables do not.
        List<Authenticator> available = new ArrayList<Authenticator>();
        for (Map.Entry<String, Authenticator> entry : descriptors.entrySet()) {
            if (authenticators.get(entry.getKey()).isSupported()) {
                available.add(entry.getValue());
            }
        }
        return available;
    }

    @Override
    public DiscoveryData discover() {
        checkInitialised();
        DiscoveryData data = new DiscoveryData();
        // Versions are listed from newest to oldest, 1.1 then 1.0.
        data.supportedUAFVersions = new Version[] { new Version(1, 1), new Version(1, 0) };
        data.clientVendor = VENDOR;
        data.clientVersion = new Version(1, 0);
        List<Authenticator> available = getAvailable();
        data.availableAuthenticators = available.toArray(new Authenticator[available.size()]);
        return data;
    }

    @Override
    public void setAuthenticatorChoiceUI(AuthenticatorChoiceUI choiceUI) {
        this.choiceUI = choiceUI;
    }

    @Override
    public IUafCancellableClientOperation register(String uafRequest, IUafRegistrationExCallback callback) {
        // start runs inside the returned operation; the caller keeps the operation so it can
        // cancel it through IUafCancellableClientOperation.
        ClientOperation operation = new ClientOperation(this, ClientOperation.Kind.Reg, new ClientOperation.RegistrationUi(callback));
        operation.start(uafRequest, null);
        return operation;
    }

    @Override
    public IUafCancellableClientOperation authenticate(String uafRequest, AuthenticatorFilter filter, AuthenticationCallback callback) {
        ClientOperation operation = new ClientOperation(this, ClientOperation.Kind.Auth, new ClientOperation.AuthenticationUi(callback));
        operation.start(uafRequest, filter);
        return operation;
    }

    @Override
    public IUafCancellableClientOperation generateOOTP(OOTPGenerationParams ootpParams, OOTPGenerationCallback callback) {
        // OTP generation reuses the authentication UI wrapper and starts from the OTP parameters
        // instead of a UAF request.
        ClientOperation operation = new ClientOperation(this, ClientOperation.Kind.Otp, new ClientOperation.AuthenticationUi(callback));
        operation.startOtp(ootpParams);
        return operation;
    }

    /**
     * Runs the same matching as an operation would but starts no UI; any op is accepted, and for
     * Auth the username is dropped so keys are matched by app id alone.
     */
    @Override
    public void checkPolicy(String uafRequest, AuthenticatorFilter filter, IUafCheckPolicyCallback callback) {
        try {
            checkInitialised();
            UafRequest request = parseRequest(uafRequest, null);
            String appId = getAppId(request);
            boolean auth = "Auth".equals(request.header.op);
            List<Authenticator[]> sets = match(request.policy, appId, auth ? null : request.username, auth, filter);
            // An empty result, including a policy whose combinations all fail, is reported as
            // NO_SUITABLE_AUTHENTICATOR.
            if (sets.isEmpty()) {
                throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
            }
        } catch (UafProcessingException e) {
            callback.onUafCheckPolicyFailed(e.getError().getCode(), e.getError().getMessage());
            return;
        }
        callback.onUafCheckPolicyComplete();
    }

    @Override
    public void deregister(String uafRequest, IUafDeregistrationCallback callback) {
        try {
            checkInitialised();
            // Only Dereg messages pass parsing here, and those skip the challenge and policy
            // checks in parseRequest.
            UafRequest request = parseRequest(uafRequest, "Dereg");
            String appId = getAppId(request);
            if (request.authenticators == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            for (UafRequest.DeregisterAuthenticator entry : request.authenticators) {
                // An empty AAID names every authenticator, an empty key id every key of the AAID.
                boolean allAaids = entry.aaid == null || entry.aaid.isEmpty();
                // Keys are looked up by app id only, never by user, so a deregistration entry
                // removes matching keys of every user of that app.
                for (Key key : keys.find(appId, null, allAaids ? null : entry.aaid)) {
                    if (entry.keyID == null || entry.keyID.isEmpty() || entry.keyID.equals(key.getKeyId())) {
                        removeKey(key);
                    }
                }
            }
        } catch (UafProcessingException e) {
            callback.onUafDeregistrationFailed(e.getError().getCode(), e.getError().getMessage());
            return;
        }
        callback.onUafDeregistrationComplete();
    }

    /**
     * Removes the key from the registry first and then asks the authenticator to delete it; an
     * authenticator failure is only logged, so the registry entry is gone either way.
     */
    void removeKey(Key key) {
        keys.remove(key);
        com.qualevik.sdk.authenticator.Authenticator authenticator = authenticators.get(key.getAaid());
        if (authenticator != null) {
            try {
                authenticator.deregister(null, key.getKeyId(), true);
            } catch (Exception e) {
                Logger.warn("Key removal failed on " + key.getAaid() + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void reset(String appId, IUafDeregistrationCallback callback) {
        try {
            checkInitialised();
            // Cancelling the running operation's UI and dropping lastCompleted stops any later
            // notifyUafResult from acting on an operation whose keys are being removed.
            if (current != null) {
                current.cancelAuthenticationUI();
            }
            lastCompleted = null;
            // Keys always carry an app id, so an empty one removes none.
            for (Key key : keys.find(appId == null ? "" : appId, null, null)) {
                removeKey(key);
            }
        } catch (UafProcessingException e) {
            callback.onUafDeregistrationFailed(e.getError().getCode(), e.getError().getMessage());
            return;
        }
        callback.onUafDeregistrationComplete();
    }

    @Override
    public void notifyUafResult(String uafResponse, short responseCode) {
        notifyUafResult(uafResponse, responseCode, null);
    }

    /**
     * A registration the server did not accept (code other than 1200) loses its new keys. The
     * authenticators' instances are ended and given the server's extensions for their AAID.
     */
    @Override
    public void notifyUafResult(String uafResponse, short responseCode, INotifyUafResultCallback callback) {
        // The operation is taken and cleared before use, so a second notification for the same
        // response is ignored, as is one arriving with nothing completed.
        ClientOperation operation = lastCompleted;
        lastCompleted = null;
        if (operation == null) {
            return;
        }
        // Only 1200 counts as accepted; every other code, including other 1xxx codes, is passed on
        // as not accepted.
        operation.notifyResult(uafResponse, responseCode == 1200);
    }

    @Override
    public List<Key> getKeys(String appId, String userName) {
        // A null userName or aaid in find is used as "any", as the other callers here rely on.
        checkInitialised();
        return keys.find(appId, userName, null);
    }

    @Override
    public boolean isRegistered(String aaid, String userName, String appId) {
        checkInitialised();
        return !keys.find(appId, userName, aaid).isEmpty();
    }

    @Override
    public AuthenticatorReg[] getMatchingAuthenticatorList(String policy, String userName, String appId) {
        checkInitialised();
        Policy parsed;
        try {
            // A policy Gson cannot parse becomes PROTOCOL_ERROR; one that parses to null gives an
            // empty array through match.
            parsed = new Gson().fromJson(policy, Policy.class);
        } catch (RuntimeException e) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        List<AuthenticatorReg> list = new ArrayList<AuthenticatorReg>();
        // Passing null for authentication lists every available authenticator that meets a
        // criteria, whatever keys it holds or disallowed lists it is on.
        for (Authenticator[] set : match(parsed, appId, null, null, null)) {
            for (Authenticator authenticator : set) {
                boolean listed = false;
                // The same AAID can appear in several sets, so each is added once, in the order
                // first seen, with its registration state for this user.
                for (AuthenticatorReg reg : list) {
                    listed |= reg.getAaid().equals(authenticator.getAaid());
                }
                if (!listed) {
                    list.add(new AuthenticatorReg(authenticator, isRegistered(authenticator.getAaid(), userName, appId)));
                }
            }
        }
        return list.toArray(new AuthenticatorReg[list.size()]);
    }

    /**
     * Shared by reenrol and unlock: an unknown AAID and an AAID with no key for this user and app
     * are both reported as KEY_DISAPPEARED_PERMANENTLY.
     */
    private com.qualevik.sdk.authenticator.Authenticator registeredAuthenticator(String aaid, String userName, String appId) {
        checkInitialised();
        com.qualevik.sdk.authenticator.Authenticator authenticator = authenticators.get(aaid);
        if (authenticator == null || keys.find(appId, userName, aaid).isEmpty()) {
            throw new UafProcessingException(Error.KEY_DISAPPEARED_PERMANENTLY);
        }
        return authenticator;
    }

    @Override
    public void reenrol(String aaid, String userName, String appId) {
        List<Key> found = keys == null ? new ArrayList<Key>() : keys.find(appId, userName, aaid);
        com.qualevik.sdk.authenticator.Authenticator authenticator = registeredAuthenticator(aaid, userName, appId);
        try {
            // Works on the first key found for the user, app and AAID; registeredAuthenticator has
            // already thrown if there is none.
            if (!authenticator.reenroll(found.get(0).getKeyId())) {
                throw new UafProcessingException(Error.AUTHENTICATOR_ACCESS_DENIED);
            }
            // The registry entry is marked and saved only after the authenticator confirms, so a
            // refused re-enrolment leaves it unchanged.
            found.get(0).markReenrol();
            keys.save();
        } catch (UafProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new UafProcessingException(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
        }
    }

    @Override
    public void unlock(String aaid, String userName, String appId) {
        com.qualevik.sdk.authenticator.Authenticator authenticator = registeredAuthenticator(aaid, userName, appId);
        try {
            if (!authenticator.unlock(userName)) {
                throw new UafProcessingException(Error.AUTHENTICATOR_ACCESS_DENIED);
            }
        } catch (UafProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new UafProcessingException(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
        }
    }

    @Override
    public LockStatus getLockStatus(String aaid) {
        checkInitialised();
        com.qualevik.sdk.authenticator.Authenticator authenticator = authenticators.get(aaid);
        // An AAID with no SDK authenticator reports Unlocked rather than an error.
        if (authenticator == null) {
            return LockStatus.Unlocked;
        }
        // PERMANENT and TEMPORARY map to Locked and TemporarilyLocked; every other lock state
        // reads as Unlocked.
        switch (authenticator.getLockState()) {
            case PERMANENT:
                return LockStatus.Locked;
            case TEMPORARY:
                return LockStatus.TemporarilyLocked;
            default:
                return LockStatus.Unlocked;
        }
    }

    @Override
    public void startLocator(LocationListener listener) {
        // The location service is a separate singleton and does not need initialise, only a
        // context.
        LocationService.getInstance().start(context, listener);
    }

    @Override
    public void stopLocator() {
        LocationService.getInstance().stop();
    }

    // ---- protocol helpers --------------------------------------------------------------------

    /** The most preferred message of a UAF request (op checked when given). */
    UafRequest parseRequest(String uafRequest, String op) {
        if (uafRequest == null) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        // validateUafMessage checks the JSON and the op when one is given; a null op, as in
        // checkPolicy, lets any op through.
        UafRequest[] messages = (UafRequest[]) UafMessageUtils.validateUafMessage(uafRequest, UafMessageUtils.OpDirection.Request, op);
        UafRequest request = messages[UafMessageUtils.getMostPreferredMessageIndex(messages)];
        // Dereg messages carry no challenge or policy, so only the other ops are checked for both,
        // and Reg must also name a user.
        if (!"Dereg".equals(request.header.op)) {
            if (request.challenge == null || request.challenge.isEmpty() || request.policy == null || request.policy.accepted == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if ("Reg".equals(request.header.op) && (request.username == null || request.username.isEmpty())) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
        return request;
    }

    /** The request's app id, or this app's facet id when it has none. */
    String getAppId(UafRequest request) {
        // Without an app id in the header the request falls back to this app's own facet id, so
        // keys stored for such requests are filed under it.
        String appId = request.header.appID;
        return appId == null || appId.isEmpty() ? getFacetId() : appId;
    }

    /** "android:apk-key-hash:" and the base64 SHA-1 of the signing certificate, else the package name. */
    @SuppressWarnings("deprecation")
    String getFacetId() {
        // Uses the first signing certificate only; its SHA-1 is base64 encoded without padding or
        // line breaks, as UAF facet ids on Android expect.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                byte[] hash = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
                return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
            }
        } catch (Exception e) {
            Logger.warn("No signing certificate: " + e.getMessage());
        }
        // Reached when the package has no signatures or the lookup or digest throws, so the app id
        // is never null.
        return context.getPackageName();
    }

    /**
     * Authenticator sets that meet the policy: for each accepted combination, one available
     * authenticator per match criteria, none of them disallowed. For authentication each must
     * hold a key of the app id (among the criteria's key ids when given); for registration none
     * may hold one for the user already. A null authentication lists every matching authenticator,
     * keys and disallowed ones aside.
     */
    List<Authenticator[]> match(Policy policy, String appId, String userName, Boolean authentication, AuthenticatorFilter filter) {
        List<Authenticator[]> sets = new ArrayList<Authenticator[]>();
        // A missing policy or accepted list matches nothing rather than everything.
        if (policy == null || policy.accepted == null) {
            return sets;
        }
        List<Authenticator> available = getAvailable();
        for (MatchCriteria[] combination : policy.accepted) {
            List<List<Authenticator>> choices = new ArrayList<List<Authenticator>>();
            for (MatchCriteria criteria : combination) {
                List<Authenticator> matching = new ArrayList<Authenticator>();
                for (Authenticator authenticator : available) {
                    if (!matches(criteria, authenticator, appId)) {
                        continue;
                    }
                    if (authentication == null) {
                        matching.add(authenticator);
                        continue;
                    }
                    if (isDisallowed(policy, authenticator, appId)) {
                        continue;
                    }
                    // For registration the user's own keys matter, so a user who already holds a
                    // key on an authenticator cannot register it again, while another user can.
                    List<Key> held = keys.find(appId, userName, authenticator.getAaid());
                    // UnregisteredEmbedded asks keys of this client's own authenticators only.
                    boolean keep = authentication ? !findKeys(criteria, authenticator.getAaid(), appId, null).isEmpty()
                            || (filter == AuthenticatorFilter.UnregisteredEmbedded && !authenticator.getAaid().startsWith(VENDOR))
                            : held.isEmpty();
                    if (keep) {
                        matching.add(authenticator);
                    }
                }
                // Each criteria adds its list of candidates even when empty; an empty list then
                // makes combine yield no set for that combination.
                choices.add(matching);
            }
            combine(choices, 0, new ArrayList<Authenticator>(), sets);
        }
        return sets;
    }

    /**
     * Builds every way to pick one candidate per criteria with no authenticator used twice in a
     * set, adding each new set to sets; for example candidates [[A, B], [A]] give only [B, A],
     * since A cannot fill both places.
     */
    private static void combine(List<List<Authenticator>> choices, int index, List<Authenticator> chosen, List<Authenticator[]> sets) {
        if (index == choices.size()) {
            // A combination with no criteria ends with nothing chosen and adds no set.
            if (!chosen.isEmpty()) {
                // Duplicates are found by comparing lists in order, so the same authenticators
                // picked in another order count as a different set.
                for (Authenticator[] set : sets) {
                    if (Arrays.asList(set).equals(chosen)) {
                        return;
                    }
                }
                sets.add(chosen.toArray(new Authenticator[chosen.size()]));
            }
            return;
        }
        for (Authenticator authenticator : choices.get(index)) {
            if (!chosen.contains(authenticator)) {
                chosen.add(authenticator);
                combine(choices, index + 1, chosen, sets);
                // Undoing the last choice before the next candidate lets one list be reused across
                // the whole search.
                chosen.remove(chosen.size() - 1);
            }
        }
    }

    /** Keys of the AAID for the app id (and user when given), limited to the criteria's key ids. */
    List<Key> findKeys(MatchCriteria criteria, String aaid, String appId, String userName) {
        List<Key> found = keys.find(appId, userName, aaid);
        // A criteria without key ids returns every key of the AAID; with key ids, only keys whose
        // id is listed are kept.
        if (criteria != null && criteria.keyIDs != null) {
            List<String> ids = Arrays.asList(criteria.keyIDs);
            List<Key> listed = new ArrayList<Key>();
            for (Key key : found) {
                if (ids.contains(key.getKeyId())) {
                    listed.add(key);
                }
            }
            return listed;
        }
        return found;
    }

    private boolean isDisallowed(Policy policy, Authenticator authenticator, String appId) {
        if (policy.disallowed != null) {
            for (MatchCriteria criteria : policy.disallowed) {
                if (matches(criteria, authenticator, appId)
                        && (criteria.keyIDs == null || !findKeys(criteria, authenticator.getAaid(), appId, null).isEmpty())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** UAF MatchCriteria rules; key ids are left to the callers. */
    static boolean matches(MatchCriteria c, Authenticator a, String appId) {
        // Each field the criteria sets must match and unset fields are ignored; bit fields need at
        // least one shared bit, while list fields need the authenticator's value to be listed.
        if (c.aaid != null && !Arrays.asList(c.aaid).contains(a.getAaid())) {
            return false;
        }
        // The vendor id is taken from the first four characters of the AAID, for this client's
        // authenticators "D409".
        if (c.vendorID != null && !Arrays.asList(c.vendorID).contains(a.getAaid().substring(0, 4))) {
            return false;
        }
        if (c.userVerification != null && !flagsMatch(c.userVerification, a.getUserVerification())) {
            return false;
        }
        if (c.keyProtection != null && (c.keyProtection & a.getKeyProtection()) == 0) {
            return false;
        }
        if (c.matcherProtection != null && (c.matcherProtection & a.getMatcherProtection()) == 0) {
            return false;
        }
        if (c.attachmentHint != null && (c.attachmentHint & a.getAttachmentHint()) == 0) {
            return false;
        }
        if (c.tcDisplay != null && (c.tcDisplay & a.getTcDisplay()) == 0) {
            return false;
        }
        if (c.authenticationAlgorithms != null && !contains(c.authenticationAlgorithms, a.getAuthenticationAlgorithm())) {
            return false;
        }
        if (c.assertionSchemes != null && !Arrays.asList(c.assertionSchemes).contains(a.getAssertionScheme())) {
            return false;
        }
        if (c.attestationTypes != null) {
            boolean any = false;
            // One shared attestation type is enough; an authenticator with no attestation types
            // fails any criteria that lists some.
            for (int type : a.getAttestationTypes()) {
                any |= contains(c.attestationTypes, type);
            }
            if (!any) {
                return false;
            }
        }
        // Only a criteria version above the authenticator's major version rejects it; an
        // authenticator without a version is not checked.
        if (c.authenticatorVersion != null && a.getVersion() != null && c.authenticatorVersion > a.getVersion().major) {
            return false;
        }
        return true;
    }

    /** USER_VERIFY_ALL (0x400) asks for every listed method, otherwise one of them is enough. */
    private static boolean flagsMatch(long wanted, long offered) {
        // With the all-methods bit, every other wanted bit must be offered: wanted 0x406 with
        // offered 0x02 fails since 0x02 is not 0x06. Without it, wanted 0x06 and offered 0x02
        // share a bit and pass.
        if ((wanted & 0x400) != 0) {
            long methods = wanted & ~0x400L;
            return (offered & methods) == methods;
        }
        return (wanted & offered) != 0;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
