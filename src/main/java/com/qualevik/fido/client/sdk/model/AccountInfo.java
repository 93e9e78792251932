package com.qualevik.fido.client.sdk.model;

/**
 * An account (user name) registered with an authenticator for an app id.
 */
public class AccountInfo {
    private String userName;

    public AccountInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
