/*
 * Server answer to a valid sponsorship code: the login id and profile to use and the sponsorship's
 * environment id, all read-only.
 */
package com.pelmevan.cid.fido.model;

/**
 * Server reply to a valid sponsorship code.
 */
public class ValidateSponsorshipResponse {
    private String loginId;
    private String cidProfile;
    private String sponsorshipEnvID;

    public String getLoginId() {
        return loginId;
    }

    public String getCidProfile() {
        return cidProfile;
    }

    public String getSponsorshipEnvID() {
        return sponsorshipEnvID;
    }
}
