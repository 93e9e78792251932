package com.pelmevan.cid.fido.model;

/**
 * Server reply to a valid add-device code.
 */
public class AddDeviceResponse {
    private String loginId;

    public String getLoginId() {
        return loginId;
    }
}
