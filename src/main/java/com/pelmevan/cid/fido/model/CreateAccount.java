package com.pelmevan.cid.fido.model;

/**
 * Request to create a user account from a sponsorship.
 */
public class CreateAccount {
    private String loginId;
    private String sponsorshipToken;

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setSponsorshipToken(String sponsorshipToken) {
        this.sponsorshipToken = sponsorshipToken;
    }
}
