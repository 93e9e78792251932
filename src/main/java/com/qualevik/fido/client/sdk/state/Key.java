package com.qualevik.fido.client.sdk.state;

/**
 * A UAF key registered on this device: the authenticator (AAID), the key id, the app id and the
 * user name it was registered for, and its signature counter.
 */
public class Key {
    private String aaid;
    private String keyId;
    private String appId;
    private String userName;
    private long signCounter;

    public Key(String aaid, String keyId, String appId, String userName) {
        this.aaid = aaid;
        this.keyId = keyId;
        this.appId = appId;
        this.userName = userName;
    }

    public String getAaid() {
        return aaid;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserName() {
        return userName;
    }

    /** Moves the signature counter on and returns its new value. */
    public long nextSignCounter() {
        return ++signCounter;
    }
}
