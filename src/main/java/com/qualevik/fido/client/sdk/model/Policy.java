package com.qualevik.fido.client.sdk.model;

/**
 * UAF policy: sets of accepted authenticator combinations and the disallowed ones.
 */
public class Policy {
    public MatchCriteria[][] accepted;
    public MatchCriteria[] disallowed;
}
