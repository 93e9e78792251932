/*
 * Carries the sponsor code together with the login id it is meant to sponsor; the values are set
 * only, never read back here.
 */
package com.pelmevan.cid.fido.model;

/**
 * Validation of a registration sponsorship code.
 */
public class ValidateSponsorshipRequest {
    private String sponsorCode;
    private String sponsoredLoginId;

    public void setSponsorCode(String sponsorCode) {
        this.sponsorCode = sponsorCode;
    }

    public void setSponsoredLoginId(String sponsoredLoginId) {
        this.sponsoredLoginId = sponsoredLoginId;
    }
}
