package com.pelmevan.cid.fido.model;

/**
 * Server reply with a new UAF registration request.
 */
public class CreateRegRequestResponse {
    private String registrationRequestId;
    private String fidoRegistrationRequest;

    public String getRegistrationRequestId() {
        return registrationRequestId;
    }

    public String getFidoRegistrationRequest() {
        return fidoRegistrationRequest;
    }
}
