/*
 * Plugs voice capture into the shared authenticator framework. It reports fixed identity metadata
 * and tells the base class which fragments capture audio for registration and authentication and
 * which class records it. It also manages the stored voice template and the preferences tied to
 * it. Enrollment state lives in the enrolment storage scoped by getID(), and isEnrolled checks
 * there for the TEMPLATE entry that RegisterVoiceFragment writes. The capture fragments write and
 * read the COUNTER and locale preferences under the same key strings, so deregister and reset
 * clear them whenever the template goes away.
 */
package com.qualevik.sdk.voiceauthenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.voiceauthenticator.R;
import com.qualevik.sdk.voiceauthenticator.capture.AuthenticateVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.capture.RegisterVoiceFragment;
import com.qualevik.sdk.voiceauthenticator.recording.AudioRecorder;

public class VoiceAuthenticator extends AbstractAuthenticator implements DynamicAuthenticator {

    /**
     * Returned by getID and also used to scope every enrolment storage lookup in this class, so
     * changing it makes templates that are already stored unreachable.
     */
    private static final String AUTHENTICATOR_ID = "07e5ffff-bec2-45f6-be4e-35577dae234c";
    private static final String AUTHENTICATOR_NAME = "Acme Voice";
    private static final String AUTHENTICATOR_DESCRIPTION = "Acme Voice Authenticator";
    private static final String VERSION_NAME = "1.1.0.0";
    private static final int VERSION_CODE = 2;
    /**
     * These storage keys are package-private, and the capture fragments spell the same strings as
     * literals, so a change here must be mirrored there.
     */
    static final String TEMPLATE = "daon.voice.template";
    static final String ENROLLMENT_SAMPLE1 = "daon.voice.enrollment.sample1";
    static final String ENROLLMENT_SAMPLE2 = "daon.voice.enrollment.sample2";
    static final String ENROLLMENT_SAMPLE3 = "daon.voice.enrollment.sample3";
    /**
     * Preference keys shared with the capture fragments. AuthenticateVoiceFragment removes the
     * counter after a successful verification. RegisterVoiceFragment writes the two locale keys
     * for the STANDARD type, and authentication reads them back.
     */
    private static final String COUNTER = "PREFS_DAON_VoiceCounter";
    private static final String LANGUAGE_LOCALE = "PREFS_DAON_VoiceLocaleLanguage";
    private static final String COUNTRY_LOCALE = "PREFS_DAON_VoiceLocaleCountry";

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterVoiceFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateVoiceFragment.class;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // Only TEMPLATE is reported as an encrypted file name; the raw enrollment samples are not
        // listed.
        return new String[]{TEMPLATE};
    }

    @Override
    protected Class<?> getDefaultController() {
        return AudioRecorder.class;
    }

    @Override
    public String getID() {
        return AUTHENTICATOR_ID;
    }

    @Override
    public Bitmap getIcon() {
    	// decodeResource builds a new Bitmap on every call, so callers that show the icon
    	// repeatedly should keep the result.
    	return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_voice);
    }

    @Override
    public String getName() {
        return AUTHENTICATOR_NAME;
    }

    @Override
    public String getDescription() {
        return AUTHENTICATOR_DESCRIPTION;
    }

    @Override
    public String getVersionName(){
        return VERSION_NAME;
    }

    @Override
    public int getVersionCode() {
        return VERSION_CODE;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.VOICE;
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public boolean deregister(String authenticatorId, String certificate, boolean local) throws Exception {
        // The template is deleted only for a local deregistration. The counter and locale
        // preferences are cleared in both cases before the base class finishes deregistering.
        if (local) {
            StorageUtils.getEnrolmentStorage(getContext(), getID()).remove(TEMPLATE);
        }
        SharedPreference.remove(this.getContext(), COUNTER);
        SharedPreference.remove(getContext(), LANGUAGE_LOCALE);
        SharedPreference.remove(getContext(), COUNTRY_LOCALE);
        return super.deregister(authenticatorId, certificate, local);
    }

    @Override
    public void reset() throws Exception {
        // The base reset runs first. After it, the template, the three raw samples saved when
        // "save.enrollment.data" is on, and the preferences are all removed, so reset clears more
        // than deregister, which leaves saved samples in place.
        super.reset();
        Storage enrollmentStorage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        enrollmentStorage.remove(TEMPLATE);
        enrollmentStorage.remove(ENROLLMENT_SAMPLE1);
        enrollmentStorage.remove(ENROLLMENT_SAMPLE2);
        enrollmentStorage.remove(ENROLLMENT_SAMPLE3);
        SharedPreference.remove(this.getContext(), COUNTER);
        SharedPreference.remove(getContext(), LANGUAGE_LOCALE);
        SharedPreference.remove(getContext(), COUNTRY_LOCALE);
    }

    @Override
    protected void removeEnrolledData() throws Exception {
        // Unlike reset, this removes only the template, which is enough for isEnrolled to report
        // false.
        StorageUtils.getEnrolmentStorage(getContext(), getID()).remove(TEMPLATE);
    }

    @Override
    protected boolean isEnrolled() throws Exception {

        // Enrollment means the template entry exists. It is written only when the engine reports
        // enrollment with error code 0.
        return StorageUtils.getEnrolmentStorage(getContext(), getID()).exists(TEMPLATE);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void initialize(Context context, Bundle bundle, CaptureFragmentFactory captureFragmentFactory, DynamicAuthenticator.InitializeCallback initializeCallback) {
         // Any Throwable from the framework initialize, including Errors, goes to the failure
         // callback, and the success callback runs only after initialize returns normally. An
         // exception thrown by the success callback itself also lands in the failure callback.
         try {
            initialize(context, captureFragmentFactory, bundle);
            initializeCallback.onAuthenticatorInitSuccess();
        }
        catch (Throwable t) {
            initializeCallback.onAuthenticatorInitFailure(t);
        }
    }
}
