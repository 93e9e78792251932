package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Lets the user pick the account (user name) to authenticate with from the SDK's list screen
 * (a single account is taken without it); a dismissed list reports null.
 */
public class UserAccountChooser extends AbstractFidoSdkUI {
    private AccountInfo[] accounts;
    private IChooseAccountCallback callback;
    private String userName;

    public UserAccountChooser(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        if (accounts.length == 1) {
            // Nothing to choose: the one account is taken, and recorded as the chosen one.
            userName = accounts[0].getUserName();
            callback.onChooseAccountComplete(accounts[0]);
            return;
        }
        this.accounts = accounts;
        this.callback = callback;
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].getUserName();
        }
        Intent intent = new Intent(getActivity(), ChooserActivity.class)
                .putExtra(ChooserActivity.EXTRA_TITLE, "Choose an account")
                .putExtra(ChooserActivity.EXTRA_ITEMS, names);
        getActivity().startActivityForResult(intent, getRequestCode());
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        IChooseAccountCallback cb = callback;
        callback = null;
        AccountInfo chosen = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            chosen = accounts[data.getIntExtra(ChooserActivity.EXTRA_INDEX, 0)];
            userName = chosen.getUserName();
        }
        cb.onChooseAccountComplete(chosen);
    }

    /** The user name of the account last chosen here, or null. */
    public String getUserName() {
        return userName;
    }
}
