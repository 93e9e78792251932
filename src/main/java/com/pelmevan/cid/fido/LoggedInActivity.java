package com.pelmevan.cid.fido;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.sdk.authenticator.util.EventHandler;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;

/**
 * Base class defining a simple activity that is only available to users that have
 * successfully logged in.
 */
public abstract class LoggedInActivity extends BaseActivity {



    /**
     * Intent for pending tasks after activity is invisible
     */
    private volatile Intent pendingLogoutIntent;

    /**
     * On-going FIDO operation (such as authentication)
     */
    private volatile IUafCancellableClientOperation currentFidoOperation;

    /**
     * Is the activity visible?
     */
    private boolean visible;

    /**
     * Broadcast receiver to notify logout by timer or other logged in activities
     */
    private BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {

        // Cancels any running FIDO UI, then logs out now if visible, or defers the logout until
        // the next onResume.
        @Override
        public void onReceive(Context context, Intent intent) {

            logMe("Receive logout intent broadcast");

            // Both the operation's UI and the SDK UI are cancelled, so no authentication screen
            // stays open after logout.
            if (currentFidoOperation != null) {

                logMe("Cancel current FIDO operation");

                currentFidoOperation.cancelAuthenticationUI();
                EventHandler.getInstance(getBaseContext()).send(
                        "CancelSdkUi", null);
            }

            // A logout is only performed while the activity is between onResume and onPause.
            if (visible) {

                logMe("Visible activity, perform logout");

                performLogout(intent);

            } else {

                logMe("Invisible activity, store pending logout intent");
                // Only the latest intent is kept; a later broadcast replaces an earlier one.
                pendingLogoutIntent = intent;
            }
        }
    };

    /**
     * Log debug information
     * @param message the message to log
     */
    private void logMe(String message) {
        Log.d("CidFido", "***" + getClass().getName() + "***: " + message);
    }

    /**
     * Broadcast the LOGOUT_ACTION intent to notify other activities to return to Intro activity
     * @param timeout whether logout due to session timeout
     */
    protected void broadcastLogout(final int timeout) {

        Intent i = new Intent(CoreApplication.LOGOUT_BROADCAST_ACTION);
        i.putExtra(CoreApplication.EXTRA_LOGOUT_TIMEOUT, timeout != 0);
        i.putExtra(CoreApplication.EXTRA_LOGOUT_SUCCESS, true);

        android.support.v4.content.LocalBroadcastManager.getInstance(CoreApplication.getContext()).sendBroadcast(i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void displayErrorExit(final String message, final int errorCode) {

        MyCFAlertDialog.Builder builder = new MyCFAlertDialog.Builder(this)

                .setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(String.format("Error (code %d)", errorCode))
                .setTextTitleColor(Color.RED)
                .setMessage(message)
                .addButton("OK",
                        -1,
                        -1,
                        MyCFAlertDialog.CFAlertActionStyle.POSITIVE,
                        MyCFAlertDialog.CFAlertActionAlignment.END,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                // Only an expired session also broadcasts the logout action before
                                // closing. Every other code just closes this activity.
                                if (errorCode == CidFidoError.EXPIRED_SESSION.getCode()) {
                                    Intent i = new Intent(CoreApplication.LOGOUT_BROADCAST_ACTION);
                                    i.putExtra(CoreApplication.EXTRA_LOGOUT_TIMEOUT, false);
                                    i.putExtra(CoreApplication.EXTRA_LOGOUT_SUCCESS, true);

                                    android.support.v4.content.LocalBroadcastManager.getInstance(CoreApplication.getContext()).sendBroadcast(i);
                                }

                                finish();
                            }
                        });

       builder.show();
    }

    /**
     * Get on-going FIDO operation
     * @return the on-going FIDO operation
     */
    public IUafCancellableClientOperation getCurrentFidoOperation() {
        return currentFidoOperation;
    }

    /**
     * Whether there is pending logout intent
     * @return true if a logout intent is pending
     */
    public boolean isLogoutPending() {
       return pendingLogoutIntent != null;
    }

    /**
     * Is the session expired or unknown
     * @param errorCode error code returned by RP server
     * @return if the error code represents expired or unknown session
     */
    protected boolean isSessionExpiredOrUnknown(int errorCode) {

        boolean result = false;

        // Side effect: for an expired or unknown session this also broadcasts a logout with
        // timeout 0.
        if (errorCode == CidFidoError.EXPIRED_SESSION.getCode() ||
                errorCode == CidFidoError.UNKNOWN_SESSION_IDENTIFIER.getCode()) {
            result = true;
            broadcastLogout(0);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy. Keep these two paired.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(
                mLogoutBroadcastReceiver, new IntentFilter(
                        CoreApplication.LOGOUT_BROADCAST_ACTION));

        logMe("LoggedInActivity.onCreate: restart timer and register broadcast receiver");
        // Cancelling first makes start() restart the countdown from its full length.
        CoreApplication.getLogoutCountdown().cancel();
        CoreApplication.getLogoutCountdown().start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        logMe("LoggedInActivity.onDestroy: unregister broadcast receiver");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        logMe("LoggedInActivity.onPause: not visible");

        visible = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        logMe("LoggedInActivity.onResume: visible");

        visible = true;

        // Replays a logout that arrived while the activity was not visible.
        if (pendingLogoutIntent != null) {
            performLogout(pendingLogoutIntent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserInteraction() {
        logMe("LoggedInActivity.onUserInteraction: restart timer");

        // Any user interaction restarts the inactivity countdown.
        CoreApplication.getLogoutCountdown().cancel();
        CoreApplication.getLogoutCountdown().start();
    }

    /**
     * Perform logout and return to the intro screen on success
     */
    protected void performLogout(final Intent intent) {

        logMe("LoggedInActivity.performLogout");

        showProgress(false);

        // Cleared before handling, so a later onResume does not run the same logout again.
        pendingLogoutIntent = null;

        // The intent must carry extras. Missing keys read as false, 0 or null.
        Bundle b = intent.getExtras();
        boolean success = b.getBoolean(CoreApplication.EXTRA_LOGOUT_SUCCESS);
        boolean timeout = b.getBoolean(CoreApplication.EXTRA_LOGOUT_TIMEOUT);
        int errorCode =
                b.getInt(CoreApplication.EXTRA_LOGOUT_ERROR_CODE);
        String errorMessage =
                b.getString(CoreApplication.EXTRA_LOGOUT_ERROR_MESSAGE);

        logMe("LoggedInActivity.performLogout: success = " + success
                + ", timeout: " + timeout);

        // The countdown is stopped whether or not the logout succeeded.
        CoreApplication.getLogoutCountdown().cancel();

        // Only a successful logout returns to the intro screen; a failure just closes this
        // activity.
        if (success) {
            returnToIntro(timeout);
        } else {

            logMe("LoggedInActivity.performLogout: errorCode: "
                    + errorCode + ", errorMessage: " + errorMessage);

            finish();
        }
    }

    /**
     * Return to intro screen
     * @param timeout whether return due to session timeout
     */
    protected void returnToIntro(final boolean timeout) {

        logMe("LoggedInActivity.returnToIntro with timeout: " + timeout);

        // The login state is cleared before the intro screen is started.
        CoreApplication.isLoggedin = false;
        CoreApplication.setSessionId(null);

        Intent i = new Intent(this, IntroActivity.class);
        // Clear activities above the intro screen
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish();

        if (timeout) {
            Toast.makeText(this, R.string.logout_due_to_inactivity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set on-going FIDO operation
     * @param currentFidoOperation the on-going FIDO operation
     */
    public void setCurrentFidoOperation(final IUafCancellableClientOperation currentFidoOperation) {
        this.currentFidoOperation = currentFidoOperation;
    }

    /**
     * Display progress when need to connect to RP server
     * @param show whether to show progress
     */
    public void showProgress(boolean show) {
    }
}
