/*
 * Every screen's onCreate refreshes the shared application context, but creates the relying-party
 * client and FIDO client only when CoreApplication has none yet, so later screens reuse them. The
 * static flag and AAID set live outside any activity instance. Setting the flag also updates
 * CoreApplication's FIDO-supported state, which hasFIDOClient() reads. Every dialog helper goes
 * through showDialog, which posts to the UI thread, skips a finishing screen, and on OK runs the
 * optional callback and then, for the exit variants, closes the screen.
 */
package com.pelmevan.cid.fido;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;

import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base of the app's screens. The first one created hands CoreApplication the application context,
 * the relying-party client and the FIDO client; the FIDO client's initialisation flag and the
 * AAIDs it discovered are kept for the whole process. The dialogs may be asked for from any thread.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Volatile so that a value set on a background thread is seen by the UI thread without
     * locking.
     */
    private static volatile boolean uafInitialised;

    /**
     * Insertion-ordered, so arrays from getAvailableAuthenticatorAaids list AAIDs in the order
     * they were first added.
     */
    private static final Set<String> availableAuthenticatorAaids =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreApplication.setContext(getApplicationContext());
        if (CoreApplication.getRelyingPartyComms() == null) {
            CoreApplication.setRelyingPartyComms(new RelyingPartyComms());
        }
        if (CoreApplication.getFidoSdk() == null) {
            CoreApplication.setFidoSdk(FidoSdkFactory.getFidoSdk(getApplicationContext()));
        }
    }

    public static IRelyingPartyComms getRelyingPartyComms() {
        return CoreApplication.getRelyingPartyComms();
    }

    public IFidoSdk getFidoUaf() {
        return CoreApplication.getFidoSdk();
    }

    public static boolean isUafInitialised() {
        return uafInitialised;
    }

    public static void setIsUafInitialised(boolean initialised) {
        uafInitialised = initialised;
        CoreApplication.setFIDOSupported(initialised);
    }

    /** The AAIDs of the authenticators the FIDO client discovered on this device. */
    public static Set<String> getAvailableAuthenticatorAaidsAsSet() {
        // Returns the shared live set, not a copy: later additions show up in it, and under the
        // synchronizedSet contract any caller that iterates it must hold its lock.
        return availableAuthenticatorAaids;
    }

    public static String[] getAvailableAuthenticatorAaids() {
        // Holding the set's lock keeps the size used for the array consistent with the copy while
        // another thread adds AAIDs.
        synchronized (availableAuthenticatorAaids) {
            return availableAuthenticatorAaids.toArray(new String[availableAuthenticatorAaids.size()]);
        }
    }

    public static boolean hasAuthenticator(String aaid) {
        return availableAuthenticatorAaids.contains(aaid);
    }

    public boolean hasFIDOClient() {
        return CoreApplication.isFIDOSupported();
    }

    public void displayError(String message) {
        displayError(message, null);
    }

    /** Shows the error; onDismiss, when given, runs once the user closed the dialog. */
    public void displayError(String message, final Callable<Void> onDismiss) {
        showDialog("Error", Color.RED, message, onDismiss, false);
    }

    /** Shows the error; OK closes this screen. */
    public void displayErrorExit(String message) {
        showDialog("Error", Color.RED, message, null, true);
    }

    protected void displayErrorExit(String message, int errorCode) {
        // With errorCode 7 the title reads "Error (code 7)".
        showDialog(String.format("Error (code %d)", errorCode), Color.RED, message, null, true);
    }

    public void displayMessage(String message) {
        // Without a title, the -1 colour is never applied.
        showDialog(null, -1, message, null, false);
    }

    public void displayAbout(String html) {
        showDialog(getString(R.string.nav_about), -1, Html.fromHtml(html), null, false);
    }

    private void showDialog(final String title, final int titleColor, final CharSequence message,
                            final Callable<Void> onDismiss, final boolean exit) {
        // Posted to the UI thread, so worker threads and AsyncTask callbacks may call any display
        // method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closing screen gets no dialog, so none is attached to a window that is going
                // away.
                if (isFinishing()) {
                    return;
                }
                MyCFAlertDialog.Builder builder = new MyCFAlertDialog.Builder(BaseActivity.this)
                        .setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
                        .setMessage(message)
                        .addButton("OK", -1, -1, MyCFAlertDialog.CFAlertActionStyle.POSITIVE,
                                MyCFAlertDialog.CFAlertActionAlignment.END,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // A failing callback is only logged, so a screen asked to
                                        // exit still finishes.
                                        try {
                                            if (onDismiss != null) {
                                                onDismiss.call();
                                            }
                                        } catch (Exception e) {
                                            Log.e("CidFido", "After the dialog: " + e);
                                        }
                                        if (exit) {
                                            finish();
                                        }
                                    }
                                });
                if (title != null) {
                    builder.setTitle(title).setTextTitleColor(titleColor);
                }
                builder.show();
            }
        });
    }

    /**
     * Starts the app again from its launcher screen, which initialises the FIDO client anew with
     * the current settings.
     */
    public void restartApplication(Context context) {
        // The flag is cleared first so the relaunched launcher screen sees an uninitialised FIDO
        // client; CLEAR_TASK drops the old task, and finishAffinity closes this screen and those
        // below it in the task.
        setIsUafInitialised(false);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finishAffinity();
    }
}
