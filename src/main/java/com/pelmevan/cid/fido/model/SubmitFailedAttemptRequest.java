/*
 * Reports one failed authentication attempt together with the lock state and the request it
 * belongs to. Every field, counts and score included, is a String with only a setter, so numbers
 * must be turned into text by the caller and nothing here reads them back.
 */
package com.pelmevan.cid.fido.model;

/**
 * Data of a failed authentication attempt.
 */
public class SubmitFailedAttemptRequest {
    private String emailAddress;
    private String attempt;
    /**
     * attempt, attemptsRemaining and globalAttempt are set independently, and nothing in this
     * class checks that they agree.
     */
    private String attemptsRemaining;
    private String globalAttempt;
    private String lockStatus;
    private String errorCode;
    private String score;
    private String userAuthKeyId;
    private String authenticationRequestId;

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setAttempt(String attempt) {
        this.attempt = attempt;
    }

    public void setAttemptsRemaining(String attemptsRemaining) {
        this.attemptsRemaining = attemptsRemaining;
    }

    public void setGlobalAttempt(String globalAttempt) {
        this.globalAttempt = globalAttempt;
    }

    public void setLockStatus(String lockStatus) {
        this.lockStatus = lockStatus;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * A field whose setter is never called stays null.
     */
    public void setUserAuthKeyId(String userAuthKeyId) {
        this.userAuthKeyId = userAuthKeyId;
    }

    public void setAuthenticationRequestId(String authenticationRequestId) {
        this.authenticationRequestId = authenticationRequestId;
    }
}
