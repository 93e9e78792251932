package com.pelmevan.cid.fido.model;

import java.util.Date;

/**
 * Server reply to a login: the session and the UAF result. userConfig bit 1 = screen capture, bit 2 = invalidate fingerprint on new enrolment.
 */
public class CreateSessionResponse {
    private String sessionId;
    private int userConfig;
    private String loggedInWith;
    private Date lastLoggedIn;
    private String fidoAuthenticationResponse;
    private Integer fidoResponseCode;
    private String fidoResponseMsg;

    public String getSessionId() {
        return sessionId;
    }

    public int getUserConfig() {
        return userConfig;
    }

    public String getLoggedInWith() {
        return loggedInWith;
    }

    public Date getLastLoggedIn() {
        return lastLoggedIn;
    }

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }
}
