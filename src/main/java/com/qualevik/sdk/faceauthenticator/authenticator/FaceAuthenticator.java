/*
 * Registers the on-device face authenticator with the authenticator framework: it names the
 * default registration and authentication screens, the face controller, and the template as the
 * only encrypted file, and it reports fixed identity, version, face factor and software
 * protection. Enrolment is read only from a shared-preference flag. removeEnrolledData deletes the
 * template, the enrolment image and that flag. deregister and reset also clear the counter
 * preference, and initialize turns the framework's initialisation into callback calls.
 */
package com.qualevik.sdk.faceauthenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.faceauthenticator.capture.AuthenticateFaceFragment;
import com.qualevik.sdk.faceauthenticator.capture.RegisterFaceFragment;
import com.qualevik.sdk.faceauthenticator.controller.capture.ClientFaceController;

/**
 * On-device face authenticator: ClientFaceController enrols and verifies the face on the device.
 * The face engine keeps the template under TEMPLATE in this authenticator's enrolment storage.
 */
public class FaceAuthenticator extends AbstractAuthenticator implements DynamicAuthenticator {

    /**
     * getID returns this value, and removeEnrolledData passes it to getEnrolmentStorage, so the
     * template and image are looked up under it.
     */
    private static final String AUTHENTICATOR_ID = "4c1e9f52-7a3d-4b8e-a6f0-2d5c8e91b7a4";
    /**
     * TEMPLATE and ENROLLMENT_IMAGE are keys in the enrolment storage; only TEMPLATE is listed in
     * getEncryptedFilenames.
     */
    static final String TEMPLATE = "com.qualevik.sdk.face.rec.key";
    static final String ENROLLMENT_IMAGE = "daon.face.enrollment.image";
    /** Written by ClientFaceController after a successful enrolment. */
    private static final String ENROLLED = "PREFS_DAON_FaceIsEnrolled";
    /**
     * Only removed here, never written: deregister and reset both clear it.
     */
    private static final String COUNTER = "PREFS_DAON_FaceAuthCounter";

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterFaceFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateFaceFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        return ClientFaceController.class;
    }

    /**
     * The enrolment image key is not in this list, only the template.
     */
    @Override
    protected String[] getEncryptedFilenames() {
        return new String[]{TEMPLATE};
    }

    @Override
    public String getID() {
        return AUTHENTICATOR_ID;
    }

    @Override
    public String getName() {
        return "Acme Face";
    }

    @Override
    public String getDescription() {
        return "Acme Face Authenticator";
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.FACE;
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    /**
     * Always true, whatever the device's camera or hardware.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Checks only the flag, not whether a template is stored; an absent flag reads as false.
     */
    @Override
    protected boolean isEnrolled() throws Exception {
        return SharedPreference.getBoolean(getContext(), ENROLLED, false);
    }

    @Override
    protected void removeEnrolledData() throws Exception {
        StorageUtils.getEnrolmentStorage(getContext(), getID()).remove(TEMPLATE);
        StorageUtils.getEnrolmentStorage(getContext(), getID()).remove(ENROLLMENT_IMAGE);
        SharedPreference.remove(getContext(), ENROLLED);
    }

    /**
     * A local deregistration also deletes enrolled data; the counter is cleared in both cases
     * before the superclass runs.
     */
    @Override
    public boolean deregister(String authenticatorId, String certificate, boolean local) throws Exception {
        if (local) {
            removeEnrolledData();
        }
        SharedPreference.remove(getContext(), COUNTER);
        return super.deregister(authenticatorId, certificate, local);
    }

    /**
     * The superclass reset runs first, so if it throws, the enrolled data and counter are left in
     * place.
     */
    @Override
    public void reset() throws Exception {
        super.reset();
        removeEnrolledData();
        SharedPreference.remove(getContext(), COUNTER);
    }

    @Override
    public void initialize(Context context, Bundle bundle, CaptureFragmentFactory captureFragmentFactory,
                           DynamicAuthenticator.InitializeCallback initializeCallback) {
        // The success callback is inside the try, so an exception thrown by
        // onAuthenticatorInitSuccess also reaches onAuthenticatorInitFailure.
        try {
            initialize(context, captureFragmentFactory, bundle);
            initializeCallback.onAuthenticatorInitSuccess();
        } catch (Throwable t) {
            initializeCallback.onAuthenticatorInitFailure(t);
        }
    }
}
