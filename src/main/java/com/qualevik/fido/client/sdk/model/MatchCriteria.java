/*
 * Lists the conditions a policy puts on an authenticator. Arrays and boxed numbers let each field
 * be null, which the class comment says matches anything, unlike a primitive zero.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF MatchCriteria of a policy. Absent fields match anything.
 */
public class MatchCriteria {
    public String[] aaid;
    public String[] vendorID;
    public String[] keyIDs;
    public Long userVerification;
    public Integer keyProtection;
    public Integer matcherProtection;
    public Long attachmentHint;
    public Integer tcDisplay;
    public int[] authenticationAlgorithms;
    public String[] assertionSchemes;
    public int[] attestationTypes;
    public Integer authenticatorVersion;
    public Extension[] exts;
}
