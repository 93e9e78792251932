package com.qualevik.fido.client.sdk.core;

import android.location.LocationListener;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.state.Key;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;

import java.util.List;

/**
 * The FIDO UAF client: discovery, registration, authentication, deregistration and the local
 * state of the keys it holds.
 */
public interface IFidoSdk {

    /** Which authenticators an authentication may offer. */
    enum AuthenticatorFilter {
        /** Only authenticators holding a key for the app id. */
        Unregistered,
        /** Embedded (this client's) authenticators only when they hold a key for the app id. */
        UnregisteredEmbedded
    }

    /** How the authenticator choice and capture are shown. */
    enum AuthenticatorChoiceUI {
        /** A chooser, then the capture of the chosen set's authenticators one by one. */
        Standard,
        /** One capture page per authenticator set. */
        Paged,
        /** One page per authenticator set, several sets may be chosen. */
        PagedMultipleChoice
    }

    enum OOTPGenerationMode {
        IdentifyWithOTP,
        SignWithOTP
    }

    enum LockStatus {
        Unlocked,
        TemporarilyLocked,
        Locked
    }

    void initialise(Bundle params, CaptureFragmentFactory captureFragmentFactory, IUafInitialiseCallback callback);

    /** "device": "Passed"/"NotPassed" (root check); "environment": "Device"/"Emulator". */
    Bundle getStatus();

    DiscoveryData discover();

    void setAuthenticatorChoiceUI(AuthenticatorChoiceUI choiceUI);

    IUafCancellableClientOperation register(String uafRequest, IUafRegistrationExCallback callback);

    IUafCancellableClientOperation authenticate(String uafRequest, AuthenticatorFilter filter, AuthenticationCallback callback);

    void checkPolicy(String uafRequest, AuthenticatorFilter filter, IUafCheckPolicyCallback callback);

    void deregister(String uafRequest, IUafDeregistrationCallback callback);

    /** Removes the keys of the app id (all keys when empty) and resets the authenticators that held them. */
    void reset(String appId, IUafDeregistrationCallback callback);

    void notifyUafResult(String uafResponse, short responseCode);

    void notifyUafResult(String uafResponse, short responseCode, INotifyUafResultCallback callback);

    List<Key> getKeys(String appId, String userName);

    boolean isRegistered(String aaid, String userName, String appId);

    AuthenticatorReg[] getMatchingAuthenticatorList(String policy, String userName, String appId);

    void reenrol(String aaid, String userName, String appId);

    void unlock(String aaid, String userName, String appId);

    LockStatus getLockStatus(String aaid);

    IUafCancellableClientOperation generateOOTP(OOTPGenerationParams params, OOTPGenerationCallback callback);

    void startLocator(LocationListener listener);

    void stopLocator();
}
