/*
 * Holds the add-device code and the profile it applies to; with only setters, nothing in this
 * class exposes the values back.
 */
package com.pelmevan.cid.fido.model;

/**
 * Validation of an add-device code.
 */
public class AddDeviceRequest {
    private String deviceCode;
    private String cidProfile;

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setCidProfile(String cidProfile) {
        this.cidProfile = cidProfile;
    }
}
