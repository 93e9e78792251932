package com.pelmevan.cid.fido;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.engine.CaptureHosting;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.ui.BaseUIActivity;

/**
 * Hosts the capture screen of the authenticator the FIDO client is running (standard UI), and
 * the account choice while it is shown. Like the SDK's other screens it closes on "CancelSdkUi",
 * which cancels the operation.
 */
public class CustomCaptureActivity extends BaseUIActivity {
    private static CustomCaptureActivity instance;

    /** The capture activity on screen, or null. */
    public static CustomCaptureActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        CaptureHosting.attach(this);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        CaptureHosting.detach(this);
        super.onDestroy();
    }

    /** Lists the user names; the pick (or null when dismissed) goes to the callback. */
    public void chooseAccount(final AccountInfo[] accounts, final IChooseAccountCallback callback) {
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].getUserName();
        }
        final AccountInfo[] chosen = new AccountInfo[1];
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> chosen[0] = accounts[which])
                .setOnDismissListener(dialog -> callback.onChooseAccountComplete(chosen[0]))
                .show();
    }
}
