/*
 * Shows who is logged in from the intent extras LoginId, LOGGED_IN_WITH and LAST_LOGGED_IN, then
 * sends taps on five views to one click handler that tells them apart by view id. Logout is handed
 * to CoreApplication, and each of the other four ids opens another screen with the extras it
 * needs.
 */
package com.pelmevan.cid.fido;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The logged-in hub: shows the login's details and opens the account's authenticators, the step-up
 * transactions (in-band test, new device code) and the transaction history; logs out.
 */
public class HomeActivity extends LoggedInActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_top_1));
        getSupportActionBar().setSubtitle(R.string.app_subtitle);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.home_login_id)).setText(
                getString(R.string.home_login_id, intent.getStringExtra("LoginId")));
        ((TextView) findViewById(R.id.home_logged_in_with)).setText(
                getString(R.string.home_logged_in_with, intent.getStringExtra("LOGGED_IN_WITH")));
        // The value "NEW" means a first login and shows home_first_login; any other value is put
        // into the home_last_logged_in text.
        String last = intent.getStringExtra("LAST_LOGGED_IN");
        ((TextView) findViewById(R.id.home_last_logged_in)).setText("NEW".equals(last)
                ? getString(R.string.home_first_login) : getString(R.string.home_last_logged_in, last));

        // All five views share this activity as their listener, so a new button needs its id both
        // here and in onClick.
        for (int id : new int[] {R.id.home_authenticators, R.id.home_inband_test, R.id.home_new_device_code,
                R.id.home_history, R.id.home_logout}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.home_logout) {
            // Returns at once: logout builds no intent and starts no screen from here.
            CoreApplication.doLogout(false);
            return;
        }
        Intent intent;
        if (id == R.id.home_authenticators) {
            intent = new Intent(this, AuthenticatorsActivity.class);
            // The login id goes out under a different key, LoginEmail, which is the name the
            // authenticators screen is given it by.
            intent.putExtra("LoginEmail", getIntent().getStringExtra("LoginId"));
            intent.putExtra("LoginCidProfile", getIntent().getStringExtra("LoginCidProfile"));
        } else if (id == R.id.home_history) {
            intent = new Intent(this, TransHistoryActivity.class);
        } else {
            // Only the in-band test and new device code ids get this far, since the other three
            // are handled above; each sends TransactionActivity its own step-up code.
            intent = new Intent(this, TransactionActivity.class);
            intent.putExtra("StepUpCode", id == R.id.home_inband_test ? "INBANDTEST" : "NEWDEVICECODE");
        }
        startActivity(intent);
    }
}
