/*
 * Returns the picked account to the operation; a null account cancels it as USER_CANCELLED.
 */
package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Answer to AuthenticationCallback.chooseAccount.
 */
public interface IChooseAccountCallback {
    void onChooseAccountComplete(AccountInfo account);
}
