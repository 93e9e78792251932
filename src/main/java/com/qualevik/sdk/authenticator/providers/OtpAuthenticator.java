/*
 * OTP authenticator on AbstractBiometricAuthenticator. Registration never shows a UI: it fills the
 * result bundle from OtpProvisioner.provision and completes at once. Authentication shows
 * OOTPFragment only when otpTransactionUI is true; otherwise it generates the OTP inline. The
 * provisioned data lives under the daon.otp.data entry of the enrolment storage for getID.
 * isEnrolled checks for that entry, and deregister with deleteKeys and reset remove it.
 */
package com.qualevik.sdk.authenticator.providers;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.capture.OOTPFragment;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.otp.OtpProvisioner;
import com.qualevik.sdk.authenticator.util.BundleUtil;

public class OtpAuthenticator extends AbstractBiometricAuthenticator {

    /**
     * Same key as the daon.otp.data literal used by isEnrolled, deregister, reset and
     * getEncryptedFilenames.
     */
    public static final String OTP_DATA = "daon.otp.data";

    public OtpAuthenticator(Context context, CaptureFragmentFactory captureFragmentFactory) {
        super(context, captureFragmentFactory);
    }

    @Override
    protected boolean isInteractive(Bundle params) {
        // Defaults to false, so authentication is non-interactive unless params asks for the
        // transaction UI.
        return BundleUtil.getBoolean(params, "otpTransactionUI", false);
    }

    @Override
    public String authenticate(KeyInfo[] keyInfos, Bundle params, AuthenticatorCallback callback) throws Exception {
        if (isInteractive(params)) {
            return super.authenticate(keyInfos, params, callback);
        } else {
            // The operation is started, the generated OTP values are merged into the result
            // bundle, and it is finished as a success with code 0. The instance ID is returned to
            // the caller synchronously.
            startAuthentication(keyInfos, params, callback);
            getResultBundle().putAll(new OtpProvisioner().generateOtp(getContext(), getID(), params,null));
            finishOperation(false, 0, null);
            return getUniqueInstanceId();
        }
    }

    @Override
    public boolean deregister(String instanceId, String keyType, boolean deleteKeys) throws Exception {
        if (deleteKeys) {
            // The OTP data entry is removed only when deleteKeys is set; the base class
            // deregisters in both cases.
            StorageUtils.getEnrolmentStorage(getContext(), this.getID()).remove("daon.otp.data");
        }
        return super.deregister(instanceId, keyType, deleteKeys);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return OOTPFragment.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return OOTPFragment.class;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[]{"daon.otp.data"};
    }

    @Override
    public Factor getFactor() {
        return Factor.OTP;
    }

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    protected boolean isEnrolled() throws Exception {
        return StorageUtils.getEnrolmentStorage(getContext(), this.getID()).exists("daon.otp.data");
    }

    @Override
    public String register(String keyType, Bundle params, AuthenticatorCallback callback) throws Exception {
        // Storage is set up from the key store order extension only on first registration. A
        // repeat registration keeps the existing storage and provisions over it.
        if (!isEnrolled()) {
            StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(params));
        }
        startRegistration(keyType, params, callback);
        // The provisioning result becomes part of the registration result before
        // completeRegistration ends the operation.
        getResultBundle().putAll(new OtpProvisioner().provision(getContext(), getID(), params));
        completeRegistration();
        return getUniqueInstanceId();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        // Runs after the base reset and removes the OTP data, so isEnrolled returns false
        // afterwards.
        StorageUtils.getEnrolmentStorage(getContext(), this.getID()).remove("daon.otp.data");

    }

    @Override
    public String getDescription() {
        return "Daon Offline OTP Authenticator";
    }

    @Override
    public String getID() {
        return "c9c8b326-1238-11e8-b642-0ed5f89f718b";
    }

    @Override
    public String getName() {
        return "Daon Offline OTP";
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }


}
