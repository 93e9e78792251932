package com.qualevik.fido.client.sdk.core.engine;

/**
 * Holds the licence given to IFidoSdk.initialise ("com.qualevik.sdk.license"), passed on as given.
 */
public class LicenseManager {
    private byte[] license = new byte[0];

    void setLicense(String license) {
        this.license = license == null ? new byte[0] : license.getBytes();
    }

    public byte[] getLicense() {
        return license;
    }
}
