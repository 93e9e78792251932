/*
 * Maps each authenticator factor to the fragment class the capture flow should show. It
 * substitutes the custom_ui fragments for six factors when authenticating and five when
 * registering, and sends any other factor to DefaultCaptureFragmentFactory. The Type argument
 * plays no part in the custom choices; it is only passed through to the superclass.
 */
package com.qualevik.custom_ui;

import com.qualevik.custom_ui.fragments.CustomAuthenticateFaceFragment;
import com.qualevik.custom_ui.fragments.CustomAuthenticateFingerFragment;
import com.qualevik.custom_ui.fragments.CustomAuthenticatePatternFragment;
import com.qualevik.custom_ui.fragments.CustomAuthenticatePinFragment;
import com.qualevik.custom_ui.fragments.CustomAuthenticateVoiceFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterFaceFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterPatternFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterPinFragment;
import com.qualevik.custom_ui.fragments.CustomRegisterVoiceFragment;
import com.qualevik.custom_ui.fragments.CustomSilentFragment;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;

public class CustomCaptureFragmentFactory extends DefaultCaptureFragmentFactory {

    /**
     * Returns a Class rather than an instance, which leaves creating the fragment to the caller.
     */
    @Override
    public Class<?> getAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type) {

        if (factor == Authenticator.Factor.PASSCODE) {
            return CustomAuthenticatePinFragment.class;
        }

        else if (factor == Authenticator.Factor.FACE) {
            return CustomAuthenticateFaceFragment.class;
        }


        else if (factor == Authenticator.Factor.PATTERN) {
            return CustomAuthenticatePatternFragment.class;
        }

        else if (factor == Authenticator.Factor.VOICE) {
            return CustomAuthenticateVoiceFragment.class;
        }
        else if (factor == Authenticator.Factor.FINGERPRINT) {
            // Fingerprint has a custom fragment only for authentication. For registration it falls
            // through to the superclass.
            return CustomAuthenticateFingerFragment.class;
        }
        else if (factor == Authenticator.Factor.SILENT) {
            // SILENT maps to the same CustomSilentFragment class for both authentication and
            // registration.
            return CustomSilentFragment.class;
        }

        // Any factor not matched above, including null, gets the default mapping with the original
        // factor and type.
        return super.getAuthenticationFragment(factor, type);
    }

    /**
     * Registration uses separate Register fragments for PIN, face, pattern and voice. Fingerprint
     * is absent, so it is resolved by the superclass.
     */
    @Override
    public Class<?> getRegistrationFragment(Authenticator.Factor factor, Authenticator.Type type) {

        if (factor == Authenticator.Factor.PASSCODE) {
            return CustomRegisterPinFragment.class;
        }

        else if (factor == Authenticator.Factor.FACE) {
            return CustomRegisterFaceFragment.class;
        }


        else if (factor == Authenticator.Factor.PATTERN) {
            return CustomRegisterPatternFragment.class;
        }
        else if (factor == Authenticator.Factor.VOICE) {
            return CustomRegisterVoiceFragment.class;
        }
        else if (factor == Authenticator.Factor.SILENT) {
            return CustomSilentFragment.class;
        }

        return super.getRegistrationFragment(factor, type);
    }
}
