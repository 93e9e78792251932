package com.pelmevan.cid.fido.exception;

/**
 * Error codes of the relying-party server and of the client's communication with it.
 * The server answers a failed request with a JSON body {"code": int, "message": String} that
 * carries one of these codes. Negative codes are session and client-side errors.
 */
public enum CidFidoError {

    UNEXPECTED_ERROR(-1, "Unexpected error"),
    COMMUNICATION_FAILURE(-2, "Cannot reach the server"),
    INVALID_SERVER_RESPONSE(-3, "Invalid response from the server"),
    EXPIRED_SESSION(-4, "The session has expired"),
    UNKNOWN_SESSION_IDENTIFIER(-5, "Unknown session identifier"),
    INVALID_REQUEST(100, "Invalid request"),
    ACCOUNT_NOT_FOUND(200, "Account not found"),
    ACCOUNT_ALREADY_EXISTS(201, "Account already exists"),
    INVALID_SPONSORSHIP_CODE(202, "Invalid or expired code"),
    AUTHENTICATOR_NOT_FOUND(210, "Authenticator not found"),
    REVOKED_AUTHENTICATOR(211, "The authenticator has been revoked"),
    REQUEST_NOT_FOUND(220, "Request not found"),
    TRANSACTION_NOT_FOUND(221, "Transaction not found"),
    POLICY_NOT_FOUND(230, "Policy not found"),
    FIDO_AUTH_COMPLETE_ACCOUNT_NOT_FOUND(270, "Authentication complete but the account was not found"),
    FIDO_VALIDATION_FAILED(271, "The FIDO response failed validation"),
    MISSING_REQUIRED_AUTHENTICATOR(279, "A required authenticator was not used");

    private final int code;
    private final String message;

    CidFidoError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
