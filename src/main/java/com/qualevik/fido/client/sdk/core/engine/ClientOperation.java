/*
 * Drives one operation from a UAF request, or from OTP parameters, to a response. start parses the
 * request, matches its policy into candidate authenticator sets and computes the final challenge
 * hash. begin then cancels any running operation and makes this one current. Authentication and
 * OTP pass through account choice; every kind passes through authenticator-set choice, a
 * transaction display for authentication only, and the capture of each chosen set's authenticators
 * in order through Capture callbacks. Each finished capture signs an assertion, and the first set
 * whose captures all finish completes the operation and stops the other sets. Failures go through
 * fail, which does nothing once finished is set; notifyResult later ends the instances with the
 * server's verdict.
 */
package com.qualevik.fido.client.sdk.core.engine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.FinalChallengeParams;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.state.Key;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.fido.client.sdk.uaf.TlvAssertions;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.messaging.AuthenticationBroker;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.fido.extensions.BundleProvider;
import app.fido.extensions.ExtensionStore;
import app.fido.extensions.LocationResponseProvider;
import app.fido.extensions.RootCheckProvider;
import app.fido.logging.Logger;
import app.fido.protocol.UafRequest;
import app.fido.protocol.UafResponse;

/**
 * One register, authenticate or offline-OTP operation: policy matching, account, authenticator
 * and transaction choice through the app's callbacks, the capture of each chosen authenticator
 * and the UAF response with its signed TLV assertions.
 */
class ClientOperation implements IUafCancellableClientOperation {

    /**
     * kind.name() doubles as the operation name ("Reg", "Auth", "Otp"). It is passed to
     * parseRequest and used as the key of the per-AAID extensions.
     */
    enum Kind { Reg, Auth, Otp }

    /** The app callbacks of one operation kind. */
    interface Ui {
        void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback);
        void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback);
        void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback);
        void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators);
        void onServerData(String data, IServerDataAuthenticateCallback callback);
        void onAttemptFailed(Authenticator authenticator, Bundle info);
        void onUserLockWarning();
        void onComplete(String response);
        void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle info);
        void onFailed(Error error);
    }

    /**
     * Adapts IUafRegistrationExCallback to Ui. Attempt-failure, lock-warning and OTP events have
     * no registration counterpart and are dropped.
     */
    static class RegistrationUi implements Ui {
        private final IUafRegistrationExCallback cb;

        RegistrationUi(IUafRegistrationExCallback cb) {
            this.cb = cb;
        }

        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            callback.onChooseAccountComplete(accounts[0]);
        }

        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            cb.chooseAuthenticator(sets, callback);
        }

        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            callback.onDisplayTransactionFailed("No transaction in a registration");
        }

        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
            cb.onPagedUIAuthenticatorsReady(authenticators);
        }

        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
            cb.onServerData(data, callback);
        }

        public void onAttemptFailed(Authenticator authenticator, Bundle info) {
        }

        public void onUserLockWarning() {
        }

        public void onComplete(String response) {
            cb.onUafRegistrationComplete(response);
        }

        public void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle info) {
        }

        public void onFailed(Error error) {
            cb.onUafRegistrationFailed(error);
        }
    }

    /**
     * Forwards each Ui call to the app's AuthenticationCallback, including the attempt-failure and
     * lock-warning hooks that registration drops.
     */
    static class AuthenticationUi implements Ui {
        private final AuthenticationCallback cb;

        AuthenticationUi(AuthenticationCallback cb) {
            this.cb = cb;
        }

        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            cb.chooseAccount(accounts, callback);
        }

        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            cb.chooseAuthenticator(sets, callback);
        }

        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            cb.displayTransaction(transaction, callback);
        }

        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
            cb.onPagedUIAuthenticatorsReady(authenticators);
        }

        public void onServerData(String data, IServerDataAuthenticateCallback callback) {
            cb.onServerData(data, callback);
        }

        public void onAttemptFailed(Authenticator authenticator, Bundle info) {
            cb.onAuthenticationAttemptFailed(authenticator, info);
        }

        public void onUserLockWarning() {
            cb.onUserLockWarning();
        }

        public void onComplete(String response) {
            cb.onUafAuthenticationComplete(response);
        }

        public void onOtpGenerated(String otp, String txData, Authenticator[] authenticators, Bundle info) {
            ((OOTPGenerationCallback) cb).onOtpGenerated(otp, txData, authenticators, info);
        }

        public void onFailed(Error error) {
            cb.onUafAuthenticationFailed(error);
        }
    }

    private final Engine engine;
    private final Kind kind;
    private final Ui ui;
    /**
     * Stays null for OTP operations, because startOtp never sets it; keysFor relies on that to
     * skip policy filtering.
     */
    private UafRequest request;
    private String appId;
    private String userName;
    /**
     * Base64url of the FinalChallengeParams JSON. finalChallengeHash is SHA-256 over the UTF-8
     * bytes of this encoded string, not of the raw JSON.
     */
    private String fcParams;
    private byte[] finalChallengeHash;
    /**
     * Stays null unless an authentication transaction was confirmed. Its null-ness chooses whether
     * signed data includes a transaction hash.
     */
    private byte[] transactionHash;
    /**
     * Each element is a set of authenticators used together. accountChosen narrows the list to the
     * sets the chosen user can complete.
     */
    private List<Authenticator[]> candidates;
    /**
     * The sets actually captured: one in the Standard UI, every set the app returned in the paged
     * UIs.
     */
    private Authenticator[][] sets;
    /**
     * Per set, the index of the next authenticator to capture. A set completes when its entry
     * reaches the set's length.
     */
    private int[] progress;
    /**
     * Per set, the assertions signed so far, in the same index order as sets.
     */
    private List<List<UafResponse.Assertion>> assertions;
    /**
     * Every Capture started, across all sets. fail and complete use it to stop captures, and
     * notifyResult uses it to end their instances.
     */
    private final List<Capture> captures = new ArrayList<Capture>();
    /**
     * Keys added to the registry by this registration. They are removed again on failure or when
     * the server refuses the response.
     */
    private final List<Key> newKeys = new ArrayList<Key>();
    private OOTPGenerationParams otpParams;
    /**
     * Set once by complete, fail or OTP delivery. fail and the app callbacks check it, so late
     * answers after the outcome are ignored.
     */
    private boolean finished;

    ClientOperation(Engine engine, Kind kind, Ui ui) {
        this.engine = engine;
        this.kind = kind;
        this.ui = ui;
    }

    // ---- start -------------------------------------------------------------------------------

    void start(String uafRequest, IFidoSdk.AuthenticatorFilter filter) {
        try {
            engine.checkInitialised();
            // The request is parsed with the kind's name ("Reg" or "Auth") as the expected
            // operation.
            request = engine.parseRequest(uafRequest, kind.name());
            appId = engine.getAppId(request);
            // Only a registration takes its user from the request; authentication learns the user
            // from the keys in chooseAccount.
            userName = kind == Kind.Reg ? request.username : null;
            prepareExtensions();
            candidates = engine.match(request.policy, appId, userName, kind != Kind.Reg, filter);
            // No matching set ends the operation before any callback reaches the app's choosers.
            if (candidates.isEmpty()) {
                throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
            }
            FinalChallengeParams fc = new FinalChallengeParams();
            fc.appID = appId;
            fc.challenge = request.challenge;
            fc.facetID = engine.getFacetId();
            // The JSON is encoded as URL-safe base64 without padding or line breaks, and that
            // string is then hashed.
            fcParams = base64Url(new Gson().toJson(fc).getBytes("UTF-8"));
            finalChallengeHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes("UTF-8"));
        } catch (UafProcessingException e) {
            fail(e.getError());
            return;
        } catch (Exception e) {
            fail(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
            return;
        }
        begin();
    }

    /** An OTP is generated by an OTP authenticator holding a key for the app id (and user). */
    void startOtp(OOTPGenerationParams params) {
        otpParams = params;
        appId = params.getAppID();
        userName = params.getUsername();
        // Each OTP authenticator that holds a key for the app id and user becomes a
        // one-authenticator set. Two such authenticators give two candidate sets.
        candidates = new ArrayList<Authenticator[]>();
        try {
            engine.checkInitialised();
            for (Authenticator authenticator : engine.getAvailable()) {
                if (engine.getAuthenticator(authenticator.getAaid()).getFactor()
                        == com.qualevik.sdk.authenticator.Authenticator.Factor.OTP
                        && !engine.getKeyRegistry().find(appId, userName, authenticator.getAaid()).isEmpty()) {
                    candidates.add(new Authenticator[] { authenticator });
                }
            }
        } catch (UafProcessingException e) {
            fail(e.getError());
            return;
        }
        if (candidates.isEmpty()) {
            fail(Error.NO_SUITABLE_AUTHENTICATOR);
            return;
        }
        begin();
    }

    private void begin() {
        // Only one operation runs at a time. The previous one is cancelled, and so fails with
        // USER_CANCELLED, before this one becomes current.
        if (engine.getCurrent() != null) {
            engine.getCurrent().cancelAuthenticationUI();
        }
        engine.setCurrent(this);
        // Registration skips account choice because its user came from the request.
        if (kind == Kind.Reg) {
            chooseAuthenticators();
        } else {
            chooseAccount();
        }
    }

    /** Extensions: the client bundle, the request header's, the providers' (location as PII). */
    private void prepareExtensions() {
        ExtensionStore store = engine.getExtensionStore();
        // Clears the extensions of the previous operation before this one's are set.
        store.reset();
        store.setBundle(engine.getParams());
        store.setOwnExtensions(null);
        store.setAuthExtensions(request.header.exts);
        store.setBundleExtensions(provide(new RootCheckProvider()));
        store.setPiiExtensions(provide(new LocationResponseProvider()));
    }

    /**
     * A provider that throws is logged and contributes a null bundle, so it does not fail the
     * operation.
     */
    private Bundle provide(BundleProvider provider) {
        try {
            return provider.buildBundle(request);
        } catch (RuntimeException e) {
            Logger.warn("Extension provider failed: " + e.getMessage());
            return null;
        }
    }

    // ---- choices -----------------------------------------------------------------------------

    private void chooseAccount() {
        // The LinkedHashSet lists each user once, in first-seen order. Keys for one user on two
        // authenticators give one account, and with no keys the chooser gets an empty array.
        Set<String> users = new LinkedHashSet<String>();
        for (Authenticator[] set : candidates) {
            for (Authenticator authenticator : set) {
                for (Key key : keysFor(authenticator.getAaid(), userName)) {
                    users.add(key.getUserName());
                }
            }
        }
        // The app submits an OTP for its account, so an OTP's account reaches the app's chooser even alone.
        if (users.size() == 1 && kind != Kind.Otp) {
            accountChosen(users.iterator().next());
            return;
        }
        List<AccountInfo> accounts = new ArrayList<AccountInfo>();
        for (String user : users) {
            accounts.add(new AccountInfo(user));
        }
        // A null account cancels as USER_CANCELLED. Answers arriving after the operation ended are
        // ignored.
        ui.chooseAccount(accounts.toArray(new AccountInfo[accounts.size()]), new IChooseAccountCallback() {
            @Override
            public void onChooseAccountComplete(AccountInfo account) {
                if (!finished) {
                    if (account == null) {
                        fail(Error.USER_CANCELLED);
                    } else {
                        accountChosen(account.getUserName());
                    }
                }
            }
        });
    }

    /**
     * Only sets in which every authenticator holds a key for the chosen user are kept. A
     * {fingerprint, PIN} set is dropped when only the fingerprint holds one.
     */
    private void accountChosen(String user) {
        userName = user;
        List<Authenticator[]> usable = new ArrayList<Authenticator[]>();
        for (Authenticator[] set : candidates) {
            boolean all = true;
            for (Authenticator authenticator : set) {
                all &= !keysFor(authenticator.getAaid(), user).isEmpty();
            }
            if (all) {
                usable.add(set);
            }
        }
        candidates = usable;
        if (candidates.isEmpty()) {
            fail(Error.NO_SUITABLE_AUTHENTICATOR);
        } else {
            chooseAuthenticators();
        }
    }

    private void chooseAuthenticators() {
        // The candidate list goes to the app as an array of sets.
        ui.chooseAuthenticator(candidates.toArray(new Authenticator[candidates.size()][]), new IChooseAuthenticatorCallback() {
            @Override
            public void onChooseAuthenticatorComplete(Authenticator[][] chosen) {
                if (finished) {
                    return;
                }
                // An empty array means nothing was left to offer and fails as
                // NO_SUITABLE_AUTHENTICATOR. Null, or an empty or null first set, fails as
                // USER_CANCELLED.
                if (chosen == null || chosen.length == 0 || chosen[0] == null || chosen[0].length == 0) {
                    // No set left to offer is no user's cancel.
                    fail(chosen != null && chosen.length == 0 ? Error.NO_SUITABLE_AUTHENTICATOR : Error.USER_CANCELLED);
                    return;
                }
                // The standard UI goes on with the chosen set, the paged UIs offer every set shown.
                sets = engine.getChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard ? new Authenticator[][] { chosen[0] } : chosen;
                displayTransaction();
            }
        });
    }

    private void displayTransaction() {
        // Only an authentication whose request carries transactions shows one; every other
        // operation goes straight to capture.
        if (kind != Kind.Auth || request.transaction == null || request.transaction.length == 0) {
            startCapture();
            return;
        }
        Transaction shown = null;
        // The first text/plain or image/png entry is shown, and later entries are ignored.
        for (Transaction t : request.transaction) {
            if (shown == null && ("text/plain".equals(t.contentType) || "image/png".equals(t.contentType))) {
                shown = t;
            }
        }
        // If no displayable entry exists, or its content is invalid, the operation fails before
        // the app is asked.
        if (shown == null || !TransactionUtils.getTransactionContent(shown).isValid()) {
            fail(Error.INVALID_TRANSACTION_CONTENT);
            return;
        }
        ui.displayTransaction(shown, new IDisplayTransactionCallback() {
            @Override
            public void onDisplayTransactionComplete(Transaction confirmed) {
                if (finished) {
                    return;
                }
                if (confirmed == null) {
                    fail(Error.USER_CANCELLED);
                    return;
                }
                try {
                    // Hashes the decoded content of the transaction the app handed back. That hash
                    // is then signed into every assertion.
                    transactionHash = MessageDigest.getInstance("SHA-256").digest(TransactionUtils.decodeContent(confirmed));
                } catch (Exception e) {
                    fail(Error.INVALID_TRANSACTION_CONTENT);
                    return;
                }
                startCapture();
            }

            @Override
            public void onDisplayTransactionFailed(String message) {
                if (!finished) {
                    fail(new Error(Error.USER_CANCELLED.getCode(), message));
                }
            }
        });
    }

    // ---- capture -----------------------------------------------------------------------------

    private void startCapture() {
        // One progress counter and one assertion list are made per set, added in order so their
        // index matches the set's.
        progress = new int[sets.length];
        assertions = new ArrayList<List<UafResponse.Assertion>>();
        Fragment[] fragments = new Fragment[sets.length];
        boolean any = false;
        // The loop stops as soon as a startNext failure has ended the operation.
        for (int i = 0; i < sets.length && !finished; i++) {
            assertions.add(new ArrayList<UafResponse.Assertion>());
            fragments[i] = startNext(i);
            // any stays false when every first authenticator finished without a screen. In that
            // case nothing is shown and the captures go on through their callbacks.
            any |= fragments[i] != null;
        }
        if (!finished && any) {
            if (engine.getChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
                // The Standard UI has a single set, so only its fragment is hosted.
                CaptureHosting.show(engine, this, fragments[0]);
            } else {
                for (Fragment fragment : fragments) {
                    managed(fragment);
                }
                // Every page is marked managed. The last argument is false here and true when a
                // single set's next page is sent later.
                ui.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(sets, fragments, false));
            }
        }
    }

    /**
     * Starts the set's next authenticator; its capture fragment, or null when it needs none. In a
     * paged UI the page opens the instance, and its capture starts when the page is shown.
     */
    private Fragment startNext(int set) {
        // progress[set] selects the authenticator: 0 for the set's first, 1 after its first
        // assertion.
        Authenticator descriptor = sets[set][progress[set]];
        com.qualevik.sdk.authenticator.Authenticator authenticator = engine.getAuthenticator(descriptor.getAaid());
        Capture capture = new Capture(set, descriptor, authenticator);
        // The capture is recorded before it starts, so fail can stop it even if starting throws.
        captures.add(capture);
        // The authenticator's settings (e.g. the fingerprint's "silent"), then the client's for its AAID.
        Bundle params = authenticator.getExtensions();
        // putAll overwrites, so the client's per-AAID values win over the authenticator's own for
        // the same key.
        params.putAll(engine.getExtensionStore().getDeviceInfo(descriptor.getAaid()));
        boolean paged = engine.getChoiceUI() != IFidoSdk.AuthenticatorChoiceUI.Standard;
        try {
            if (kind == Kind.Reg) {
                // A fresh random 32-byte key id, which base64url turns into 43 characters.
                byte[] id = new byte[32];
                new SecureRandom().nextBytes(id);
                capture.keyId = base64Url(id);
                if (paged) {
                    // Paged: the page is created without an instance id, and opened reads the one
                    // the page was given.
                    return opened(capture, authenticator.getRegistrationFragment(null, capture.keyId, params, capture));
                }
                capture.setInstanceId(authenticator.register(capture.keyId, params, capture));
                // If the capture already finished inside register, no fragment is needed.
                return capture.done ? null : authenticator.getRegistrationFragment(capture.instanceId, capture.keyId, params, capture);
            }
            // The user's first key for this AAID is used. accountChosen, and for OTP startOtp,
            // kept only authenticators that hold such a key.
            capture.key = keysFor(descriptor.getAaid(), userName).get(0);
            capture.keyId = capture.key.getKeyId();
            com.qualevik.sdk.authenticator.Authenticator.KeyInfo[] keyInfos = {
                    new com.qualevik.sdk.authenticator.Authenticator.KeyInfo(capture.keyId) };
            if (kind == Kind.Otp) {
                // The OTP mode is passed by name, e.g. "SignWithOTP".
                params.putString("mode", otpParams.getMode().name());
            }
            params.putBoolean("reenrol", capture.key.isMarkedForReenrol());
            if (paged) {
                return opened(capture, authenticator.getAuthenticationFragment(null, keyInfos, params, capture));
            }
            capture.setInstanceId(authenticator.authenticate(keyInfos, params, capture));
            return capture.done ? null : authenticator.getAuthenticationFragment(capture.instanceId, keyInfos, params, capture);
        } catch (Exception e) {
            Logger.error("Capture could not start: " + Logger.getStackTrace(e));
            fail(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
            return null;
        }
    }

    /** The page's instance becomes the capture's (none when the authentication failed at once). */
    private static Fragment opened(Capture capture, Fragment page) {
        capture.setInstanceId(page != null ? page.getArguments().getString(AuthenticationBroker.EXTRA_INSTANCE_ID) : null);
        return page;
    }

    /** A pager page starts its capture when it becomes visible. */
    private static Fragment managed(Fragment fragment) {
        if (fragment != null && fragment.getArguments() != null) {
            // The flag is written into the fragment's arguments. Null fragments, or fragments
            // without arguments, are left as they are.
            fragment.getArguments().putBoolean("extra.managed", true);
        }
        return fragment;
    }

    /** Keys of the AAID for the app id and user, limited to the key ids the policy names for it. */
    private List<Key> keysFor(String aaid, String user) {
        // An OTP operation has no policy, so every registry key for the app id, user and AAID
        // counts.
        if (request == null) {
            return engine.getKeyRegistry().find(appId, user, aaid);
        }
        List<Key> keys = new ArrayList<Key>();
        // Every criteria of every accepted combination that matches this AAID's descriptor
        // contributes its keys. A key found through two criteria is listed once, at its first
        // position.
        for (MatchCriteria[] combination : request.policy.accepted) {
            for (MatchCriteria criteria : combination) {
                if (Engine.matches(criteria, engine.getDescriptor(aaid), appId)) {
                    for (Key key : engine.findKeys(criteria, aaid, appId, user)) {
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }
        return keys;
    }

    /** An authenticator of a set finished its capture: sign, then go on with the set. */
    private void captured(Capture capture, String[] extensions) {
        // The authenticator's result bundle is looked up by the capture's instance id.
        Bundle result = AuthenticationBroker.getInstance().getResultBundle(capture.instanceId);
        // An ADoS authenticator that returned captured data goes through a server round trip
        // before anything is signed.
        if (result != null && result.getByteArray("captureData") != null
                && capture.authenticator instanceof AbstractAdosAuthenticator) {
            sendServerData(capture, result);
            return;
        }
        // The authenticator's string results, e.g. the OTP or the OTP seed, become its extensions.
        Bundle bundle = new Bundle();
        // The result bundle's String values are used when a bundle exists. Otherwise "name=value"
        // extensions are split at the first '=', so "k=v=w" gives key "k" and value "v=w", and
        // entries without a name are skipped.
        if (result != null) {
            for (String key : result.keySet()) {
                if (result.get(key) instanceof String) {
                    bundle.putString(key, result.getString(key));
                }
            }
        } else if (extensions != null) {
            for (String extension : extensions) {
                int eq = extension.indexOf('=');
                if (eq > 0) {
                    bundle.putString(extension.substring(0, eq), extension.substring(eq + 1));
                }
            }
        }
        Authenticator descriptor = capture.descriptor;
        try {
            // OTP: no assertion is built. The operation ends and the UI closes before the "otp"
            // and "txData" values go to the app.
            if (kind == Kind.Otp) {
                finished = true;
                CaptureHosting.close(engine, this);
                engine.operationEnded(this, false);
                ui.onOtpGenerated(bundle.getString("otp"), bundle.getString("txData"), new Authenticator[] { descriptor }, bundle);
                return;
            }
            if (kind == Kind.Auth) {
                if (capture.key.isMarkedForReenrol()) {
                    capture.key.reenrolled();
                }
                // The key's status, which the app reads to deregister a key that the server revoked: its re-enrolments.
                bundle.putString("status." + descriptor.getAaid() + ".reenrolCounter", String.valueOf(capture.key.getReenrolCounter()));
            }
            ExtensionStore store = engine.getExtensionStore();
            // The extensions are stored for the AAID before the digest is taken, so the digest
            // covers them.
            store.addAaidExtensions(descriptor.getAaid(), kind.name(), bundle);
            byte[] extension = store.getExtensionDigest(descriptor);
            byte[] tlv;
            if (kind == Kind.Reg) {
                // The registration counter is the number of registry keys found for this AAID with
                // no app id or user given, plus one: three such keys give 4.
                int regCounter = engine.getKeyRegistry().find(null, null, descriptor.getAaid()).size() + 1;
                byte[] publicKey = capture.authenticator.getPublicKey(capture.instanceId, capture.keyId);
                byte[] krd = TlvAssertions.keyRegistrationData(descriptor, finalChallengeHash, capture.keyId, 0, regCounter, publicKey, extension);
                tlv = TlvAssertions.registrationAssertion(krd, capture.authenticator.sign(capture.instanceId, capture.keyId, krd));
                Key key = new Key(descriptor.getAaid(), capture.keyId, appId, userName);
                // The key is added at once and remembered in newKeys, so fail or a server refusal
                // can remove it.
                engine.getKeyRegistry().add(key);
                newKeys.add(key);
            } else {
                // The sign counter advances and is saved before signing, so the stored counter
                // moves on even if signing then throws.
                long counter = capture.key.nextSignCounter();
                engine.getKeyRegistry().save();
                // Each assertion gets its own random 16-byte nonce.
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                // The second argument selects whether the confirmed transaction's hash is part of
                // the signed data.
                byte[] signedData = TlvAssertions.signedData(descriptor, transactionHash != null, nonce, finalChallengeHash,
                        transactionHash, capture.keyId, counter, extension);
                tlv = TlvAssertions.authenticationAssertion(signedData, capture.authenticator.sign(capture.instanceId, capture.keyId, signedData));
            }
            UafResponse.Assertion assertion = new UafResponse.Assertion();
            assertion.assertionScheme = "UAFV1TLV";
            assertion.assertion = base64Url(tlv);
            assertion.exts = store.getAaidExtensions(descriptor.getAaid());
            // The assertion joins its own set's list; complete later sends only the winning set's
            // list.
            assertions.get(capture.set).add(assertion);
        } catch (Exception e) {
            Logger.error("Assertion failed: " + Logger.getStackTrace(e));
            fail(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
            return;
        }
        // For a two-authenticator set, progress becomes 1 after the first assertion and the next
        // capture starts; it becomes 2 after the second and the set completes.
        progress[capture.set]++;
        if (progress[capture.set] < sets[capture.set].length) {
            Fragment next = startNext(capture.set);
            // next is null when the authenticator finished without a screen, whose callback then
            // carries on, or when starting it ended the operation.
            if (next != null && !finished) {
                if (engine.getChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
                    CaptureHosting.show(engine, this, next);
                } else {
                    // The update carries only this set's new page; the other entries stay null.
                    Fragment[] fragments = new Fragment[sets.length];
                    fragments[capture.set] = managed(next);
                    ui.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(sets, fragments, true));
                }
            }
        } else {
            complete(capture.set);
        }
    }

    /**
     * ADoS: the captured data goes to the server through the app (UAF.md section 5). An answer
     * with content goes back to the authenticator, which captures again; an empty one ("{}")
     * accepts the capture; another status than 1200 lets the authenticator's screen try again.
     */
    private void sendServerData(final Capture capture, Bundle result) {
        byte[] data = result.getByteArray("captureData");
        result.remove("captureData");
        // The message has the shape {"adosData":{"aaid":<aaid>,"payload":<base64url data>}}.
        JsonObject ados = new JsonObject();
        ados.addProperty("aaid", capture.descriptor.getAaid());
        ados.addProperty("payload", base64Url(data));
        JsonObject message = new JsonObject();
        message.add("adosData", ados);
        // Reopens the capture so the authenticator's next completion passes the done check in
        // succeeded.
        capture.done = false;
        ui.onServerData(message.toString(), new IServerDataAuthenticateCallback() {
            @Override
            public void onServerAuthenticateComplete(String serverResponse, short responseCode) {
                if (finished) {
                    return;
                }
                AbstractAdosAuthenticator authenticator = (AbstractAdosAuthenticator) capture.authenticator;
                // Null, blank or "{}" after trimming all count as an empty answer.
                boolean empty = serverResponse == null || serverResponse.trim().isEmpty() || serverResponse.trim().equals("{}");
                try {
                    // 1200 is the UAF status for success. Any other code goes back to the
                    // authenticator as a failed attempt, and the operation stays open.
                    if (responseCode != 1200) {
                        Bundle options = new Bundle();
                        options.putInt("errorCode", responseCode);
                        // An empty answer leaves the screen's own message.
                        options.putString("errorMessage", empty ? null : serverResponse);
                        authenticator.onUserAuthenticationFailed(options);
                    } else if (empty) {
                        // An empty success accepts the capture, and it moves on to signing.
                        capture.done = true;
                        captured(capture, null);
                    } else {
                        // A non-empty answer is handed to the authenticator, which captures again;
                        // its next completion comes back to captured.
                        authenticator.onServerData(capture.instanceId, serverResponse.getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    fail(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
                }
            }
        });
    }

    private void complete(int set) {
        String response;
        try {
            for (Capture capture : captures) {
                // Unfinished captures of the losing sets are stopped, while the winning set's
                // captures are all done already.
                if (capture.set != set && !capture.done) {
                    capture.stop();
                }
            }
            ExtensionStore store = engine.getExtensionStore();
            store.encryptStoredPii();
            UafResponse message = new UafResponse();
            message.header = new OperationHeader();
            // The header echoes the request's version, operation, app id and server data.
            message.header.upv = request.header.upv;
            message.header.op = request.header.op;
            message.header.appID = request.header.appID;
            message.header.serverData = request.header.serverData;
            message.header.exts = store.getAllExtensions();
            message.fcParams = fcParams;
            message.assertions = assertions.get(set).toArray(new UafResponse.Assertion[0]);
            JsonObject wrapper = new JsonObject();
            // The result is a JSON object whose uafProtocolMessage is a string holding a
            // one-element response array.
            wrapper.addProperty("uafProtocolMessage", new Gson().toJson(new UafResponse[] { message }));
            response = wrapper.toString();
        } catch (RuntimeException e) {
            fail(new Error(Error.UNEXPECTED_ERROR.getCode(), e.getMessage()));
            return;
        }
        // finished is set only after the response is built, so an error while building still goes
        // through fail.
        finished = true;
        CaptureHosting.close(engine, this);
        engine.operationEnded(this, true);
        ui.onComplete(response);
    }

    void fail(Error error) {
        // Only the first outcome counts; later calls do nothing.
        if (finished) {
            return;
        }
        finished = true;
        for (Capture capture : captures) {
            // stop cancels only unfinished captures, but destroys the instance of each capture.
            capture.stop();
        }
        for (Key key : newKeys) {
            engine.removeKey(key);
        }
        CaptureHosting.close(engine, this);
        engine.operationEnded(this, false);
        ui.onFailed(error);
    }

    @Override
    public void cancelAuthenticationUI() {
        // Has no effect once the operation has ended.
        fail(Error.USER_CANCELLED);
    }

    /**
     * The server's verdict on the response: the instances end, told the server's extensions for
     * their AAID; a registration the server refused loses its new keys.
     */
    void notifyResult(String serverMessage, boolean accepted) {
        for (Capture capture : captures) {
            Bundle extensions = null;
            try {
                // If no extensions can be extracted, a warning is logged and the instance ends
                // with null extensions.
                extensions = engine.getExtensionStore().extractUafExtensions(serverMessage, capture.descriptor.getAaid());
            } catch (RuntimeException e) {
                Logger.warn("No extensions in the server message: " + e.getMessage());
            }
            // The second argument is true only for a registration the server accepted.
            capture.authenticator.terminate(capture.instanceId, kind == Kind.Reg && accepted, extensions, null);
        }
        if (!accepted && kind == Kind.Reg) {
            for (Key key : newKeys) {
                engine.removeKey(key);
            }
        }
    }

    static String base64Url(byte[] bytes) {
        // URL-safe alphabet, no line breaks and no '=' padding: 32 bytes give 43 characters and 16
        // bytes give 22.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The authenticator SDK's callback for one authenticator's capture. */
    private class Capture implements com.qualevik.sdk.authenticator.Authenticator.AuthenticatorCallback {
        final int set;
        final Authenticator descriptor;
        final com.qualevik.sdk.authenticator.Authenticator authenticator;
        /**
         * Set by whichever of onRegisterComplete or setInstanceId comes first; later ids are
         * ignored.
         */
        String instanceId;
        String keyId;
        Key key;
        boolean done;
        /**
         * returned means register, authenticate or page creation has handed back. waiting means
         * completion arrived before that, and pendingExtensions holds its extensions until then.
         */
        private boolean returned;
        private boolean waiting;
        private String[] pendingExtensions;

        Capture(int set, Authenticator descriptor, com.qualevik.sdk.authenticator.Authenticator authenticator) {
            this.set = set;
            this.descriptor = descriptor;
            this.authenticator = authenticator;
        }

        /** The instance id the authenticator returned; a capture that ended before is handled now. */
        void setInstanceId(String id) {
            if (instanceId == null) {
                instanceId = id;
            }
            returned = true;
            // A completion deferred in succeeded is processed now with its saved extensions.
            if (waiting) {
                waiting = false;
                captured(this, pendingExtensions);
            }
        }

        void stop() {
            // Cancels only a capture still running; the instance is destroyed in any case.
            if (!done) {
                done = true;
                authenticator.cancel();
            }
            com.qualevik.sdk.authenticator.Authenticator.Instance.destroyAuthenticatorInstance(instanceId);
        }

        private void succeeded(String[] extensions) {
            // Duplicate completions, and completions after the operation ended, are ignored.
            if (done || finished) {
                return;
            }
            done = true;
            if (!returned) {
                // Finished inside register/authenticate: go on once the instance id is known.
                waiting = true;
                pendingExtensions = extensions;
            } else {
                captured(this, extensions);
            }
        }

        @Override
        public void onAuthenticateComplete(com.qualevik.sdk.authenticator.Authenticator a, String[] extensions) {
            succeeded(extensions);
        }

        @Override
        public void onRegisterComplete(com.qualevik.sdk.authenticator.Authenticator a, String id) {
            // The id reported here is kept if none is known yet. Registration brings no
            // extensions.
            if (instanceId == null) {
                instanceId = id;
            }
            succeeded(null);
        }

        @Override
        public void onFailed(com.qualevik.sdk.authenticator.Authenticator a, int errorCode, String errorMessage) {
            // A failure after the capture or the operation ended is ignored.
            if (done || finished) {
                return;
            }
            done = true;
            // The authenticator is locked after too many failed attempts.
            fail(new Error(errorCode == AbstractAuthenticator.ERROR_LOCKED ? Error.USER_LOCKOUT.getCode() : Error.UNEXPECTED_ERROR.getCode(),
                    errorMessage != null ? errorMessage : "Authenticator error " + errorCode));
        }

        @Override
        public void onVerificationAttemptFailed(com.qualevik.sdk.authenticator.Authenticator a, Bundle result) {
            // Every failed attempt reaches the app.
            ui.onAttemptFailed(descriptor, result);
            // One attempt is left before the authenticator locks.
            if (result != null && result.getInt("attemptsRemaining", -1) == 1) {
                ui.onUserLockWarning();
            }
        }
    }
}
