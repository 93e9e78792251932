package com.qualevik.fido.client.sdk.model;

/**
 * UAF DiscoveryData: supported versions, the client and its available authenticators.
 */
public class DiscoveryData {
    public Version[] supportedUAFVersions;
    public String clientVendor;
    public Version clientVersion;
    public Authenticator[] availableAuthenticators;

    public Authenticator[] getAvailableAuthenticators() {
        return availableAuthenticators;
    }
}
