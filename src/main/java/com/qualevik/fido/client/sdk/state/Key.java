package com.qualevik.fido.client.sdk.state;

/**
 * A UAF key registered on this device: the authenticator (AAID), the key id, the app id and the
 * user name it was registered for, its signature counter and its re-enrolments.
 */
public class Key {
    private String aaid;
    private String keyId;
    private String appId;
    private String userName;
    private long signCounter;
    private boolean reenrol;
    private int reenrolCounter;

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

    /** Marks the key: its next authentication verifies the secret, then enrols a new one. */
    public void markReenrol() {
        reenrol = true;
    }

    public boolean isMarkedForReenrol() {
        return reenrol;
    }

    /** The re-enrolment is done: the mark is cleared and counted. */
    public void reenrolled() {
        reenrol = false;
        reenrolCounter++;
    }

    public int getReenrolCounter() {
        return reenrolCounter;
    }
}
