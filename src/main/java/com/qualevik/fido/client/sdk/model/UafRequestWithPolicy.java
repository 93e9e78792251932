package com.qualevik.fido.client.sdk.model;

/**
 * A UAF request carrying a policy (registration and authentication requests).
 */
public class UafRequestWithPolicy extends UafProtocolMessageBase {
    public Policy policy;
}
