package com.pelmevan.cid.fido.model;

/**
 * The server's FIDO AppID.
 */
public class FidoAppIdInfo {
    private String fidoAppId;

    public String getFidoAppId() {
        return fidoAppId;
    }
}
