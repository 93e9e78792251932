/*
 * Pairs a policy id with the policy body, which is kept as one String.
 */
package com.pelmevan.cid.fido.model;

/**
 * A UAF policy.
 */
public class PolicyInfo {
    private String id;
    private String policy;

    public String getId() {
        return id;
    }

    public String getPolicy() {
        return policy;
    }
}
