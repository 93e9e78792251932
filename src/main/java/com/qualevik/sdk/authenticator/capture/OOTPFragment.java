package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.otp.OtpProvisioner;

/**
 * The offline one-time passcode screen (OTP authentication with "otpTransactionUI"): the user
 * asks for the passcode, which is generated from the provisioned seed and goes back in the result
 * ("otp").
 */
public class OOTPFragment extends CaptureFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capture_ootp, container, false);
        view.findViewById(R.id.ootp_generate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                button.setEnabled(false);
                generate();
            }
        });
        return view;
    }

    private void generate() {
        try {
            getInfoExtensions().putAll(new OtpProvisioner().generateOtp(getContext(), getAuthenticatorId(), getExtensions(), null));
        } catch (Exception e) {
            captureFailed(AbstractAuthenticator.ERROR_OPERATION_FAILED, e.getMessage(), getFragmentFinishDelay());
            return;
        }
        completeCaptureAndRegisterKeys(Delay.NONE);
    }
}
