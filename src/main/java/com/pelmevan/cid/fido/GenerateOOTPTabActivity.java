package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.qualevik.fido.client.sdk.core.IFidoSdk.AuthenticatorFilter;
import com.qualevik.fido.client.sdk.core.IFidoSdk.OOTPGenerationMode;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.sdk.authenticator.Authenticator.Factor;

/**
 * <p>
 * A subclass of LoginAuthenticateTabActivity which displays a UI for collecting user FIDO credentials.
 * This subclass should be used to authenticate the user and generate a new OOTP value if the
 * authentication is successful.
 * </p>
 */
public class GenerateOOTPTabActivity extends LoginAuthenticateTabActivity {

    /**
     * The extra data tag for the app id.
     */
    public static final String EXTRA_APP_ID = "AppID";
    /**
     * The extra data tag for the OOTP generation mode.
     */
    public static final String EXTRA_OOTP_MODE = "OOTPMode";
    /**
     * The extra data tag for the username.
     */
    public static final String EXTRA_USERNAME = "Username";
    /**
     * The result extra tag for the OTP.
     */
    public static final String EXTRA_OTP = "otp";
    /**
     * The result extra tag for the transaction data.
     */
    public static final String EXTRA_TX_DATA = "txData";
    /**
     * The result extra tag for the aaids.
     */
    public static final String EXTRA_AAIDS = "aaids";

    /**
     * Reference to callback
     */
    private OOTPGenerationCallback genOotpCallback;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addTabs(final Authenticator[][] authenticatorSets, final TabLayout tabLayout) {
        // Each set of authenticators becomes one label, with the factor names of that set joined
        // by newlines.
        StringBuilder sb = null;
        for (int i = 0; i < authenticatorSets.length; i++) {
            sb = new StringBuilder();
            for (int j = 0; j < authenticatorSets[i].length; j++) {

                boolean showTab = true;

                Factor factor = UIHelper.getFactor(authenticatorSets[i][j]);

                // An OTP factor is left out of the label only when it shares a set with other
                // authenticators. A set holding just an OTP authenticator still shows it.
                if (authenticatorSets[i].length > 1 && factor == Factor.OTP) {
                    showTab = false;
                }

                if (showTab) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(UIHelper.getFactor(authenticatorSets[i][j]).toString());
                }
            }
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(sb.toString());
            tabLayout.addTab(tab);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OOTPGenerationCallback getAuthenticationCallback() {

        // Created on first use and then reused, so every caller gets the same callback instance
        // for this activity.
        if (genOotpCallback == null) {
            genOotpCallback = new GenerateOOTPCallback();
        }

        return genOotpCallback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performFidoOperation() {

        Bundle extras = getIntent().getExtras();

        String appId = null;
        String username = null;
        AuthenticatorFilter authFilter = null;
        OOTPGenerationMode otpMode = null;

        // With no extras, all four values stay null. Only the filter and the mode are then skipped
        // below.
        if (extras != null) {
            appId = extras.getString(EXTRA_APP_ID, null);
            otpMode = (OOTPGenerationMode) extras.getSerializable(EXTRA_OOTP_MODE);
            username = extras.getString(EXTRA_USERNAME, null);
            authFilter = (AuthenticatorFilter) extras.getSerializable("AuthFilter");
        }

        OOTPGenerationParams.Builder b = new OOTPGenerationParams.Builder();

        // The app ID and username are passed even when null. The filter and mode are set only when
        // present, so otherwise the builder's own defaults apply.
        b.setAppID(appId)
                // Set the username of the end user you are authenticating
                .setUsername(username);

        if (authFilter != null) {
            b.setAuthenticatorFilter(authFilter);
        }

        if (otpMode != null) {
            b.setMode(otpMode);
        }

        // The returned operation must be cancellable for this cast to hold. It is kept so it can
        // be registered as the current operation below.
        authOperation = CoreApplication.getFidoSdk().generateOOTP(b.build(),
                getAuthenticationCallback());

        setCurrentFidoOperation(authOperation);
    }

    /**
     * <p>
     * This is the callback class that will be called once the sdk has generated the OTP.
     * </p>
     */
    protected class GenerateOOTPCallback extends AuthCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOtpGenerated(String otp, String txData, Authenticator[] authenticatorsUsed,
                                   Bundle sdkResponse) {
            // The result intent carries the OTP, the transaction data, the AAIDs used and the
            // chosen username. It is set before finish() so the caller receives it.
            Intent i = new Intent();
            i.putExtra(EXTRA_OTP, otp);
            i.putExtra(EXTRA_TX_DATA, txData);
            // The AAIDs are space-separated with a trailing space. Two authenticators "A1" and
            // "A2" give "A1 A2 ". A null array gives "".
            StringBuilder sbAuths = new StringBuilder();
            if (authenticatorsUsed != null) {
                for (Authenticator auth : authenticatorsUsed) {
                    sbAuths.append(auth.getAaid())
                            .append(" ");
                }
            }
            i.putExtra(EXTRA_AAIDS, sbAuths.toString());
            // The username comes from the account chooser, not from the EXTRA_USERNAME passed in.
            i.putExtra(EXTRA_USERNAME, mUserAccountChooser.getUserName());
            setResult(RESULT_OK, i);
            finish();
        }

    }
}
