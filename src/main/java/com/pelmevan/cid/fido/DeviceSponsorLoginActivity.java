package com.pelmevan.cid.fido;

/**
 * Adds this device to an existing account whose add-device code the server accepted (extras
 * LoginId, SponsorEnvId): an authenticator is registered here for that login and the account is
 * stored on this device, as for a new account but without creating it on the server.
 */
public class DeviceSponsorLoginActivity extends CreateSponsorAccountActivity {

    @Override
    protected String getLoginId() {
        return getIntent().getStringExtra("LoginId");
    }

    @Override
    protected String createAccount() {
        return getLoginId();
    }
}
