/*
 * One history entry; created is a String rather than a Date, unlike the dates in
 * AuthenticatorInfo, so any parsing is left to the reader.
 */
package com.pelmevan.cid.fido.model;

/**
 * One transaction of the history.
 */
public class TransHistRecord {
    private String description;
    private String status;
    private String created;

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }
}
