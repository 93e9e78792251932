/*
 * Describes one authenticator record from the server. Every field but presentOnDevice has only a
 * getter, so those values are read-only to the client, while presentOnDevice is the one field the
 * client can change itself.
 */
package com.pelmevan.cid.fido.model;

import java.util.Date;

/**
 * An authenticator registered on the server. presentOnDevice is set on the client.
 */
public class AuthenticatorInfo {
    private String id;
    private String aaid;
    private String name;
    private String status;
    private Date created;
    private Date lastUsed;
    private String icon;
    private String deviceCorrelationId;
    private String fidoDeregistrationRequest;
    private boolean presentOnDevice;

    public String getId() {
        return id;
    }

    public String getAaid() {
        return aaid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public String getIcon() {
        return icon;
    }

    public String getDeviceCorrelationId() {
        return deviceCorrelationId;
    }

    public String getFidoDeregistrationRequest() {
        return fidoDeregistrationRequest;
    }

    public boolean isPresentOnDevice() {
        return presentOnDevice;
    }

    /**
     * The only setter: the server's values stay as received while this flag can be changed
     * locally.
     */
    public void setPresentOnDevice(boolean presentOnDevice) {
        this.presentOnDevice = presentOnDevice;
    }
}
