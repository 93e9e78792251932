package com.pelmevan.cid.fido.model;

/**
 * A UAF policy by id.
 */
public class GetPolicyResponse {
    private PolicyInfo policyInfo;

    public PolicyInfo getPolicyInfo() {
        return policyInfo;
    }
}
