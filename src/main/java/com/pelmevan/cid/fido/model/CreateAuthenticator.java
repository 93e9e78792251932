/*
 * Pairs a registration challenge id with the UAF registration response produced for it; both
 * values can be set and read back.
 */
package com.pelmevan.cid.fido.model;

/**
 * Request to register an authenticator: the UAF registration response for a registration request.
 */
public class CreateAuthenticator {
    private String registrationChallengeId;
    private String fidoReqistrationResponse;

    public String getRegistrationChallengeId() {
        return registrationChallengeId;
    }

    public String getFidoReqistrationResponse() {
        return fidoReqistrationResponse;
    }

    /**
     * Set both values before the object is sent: a field whose setter is never called stays null.
     */
    public void setRegistrationChallengeId(String registrationChallengeId) {
        this.registrationChallengeId = registrationChallengeId;
    }

    public void setFidoReqistrationResponse(String fidoReqistrationResponse) {
        this.fidoReqistrationResponse = fidoReqistrationResponse;
    }
}
