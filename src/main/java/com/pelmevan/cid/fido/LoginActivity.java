package com.pelmevan.cid.fido;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown when none of the authenticators registered for the chosen account (extras LoginId,
 * LoginCidProfile) can be used on this device: says so; Back returns to the intro screen.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_top_1));
        getSupportActionBar().setSubtitle(R.string.app_subtitle);
        ((TextView) findViewById(R.id.login_message)).setText(
                getString(R.string.login_no_authenticator, getIntent().getStringExtra("LoginId")));
    }
}
