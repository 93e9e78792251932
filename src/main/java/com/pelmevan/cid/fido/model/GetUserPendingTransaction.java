/*
 * Names the user and the session whose pending transaction is asked for; unlike most request
 * classes here, both values can be set and read back.
 */
package com.pelmevan.cid.fido.model;

/**
 * Query for a user's pending out-of-band transaction.
 */
public class GetUserPendingTransaction {
    private String userId;
    private String sessionId;

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
