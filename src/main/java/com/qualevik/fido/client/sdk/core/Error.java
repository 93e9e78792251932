/*
 * Holds one failure as a numeric code and a message, with shared constant instances for the known
 * codes. Code elsewhere builds new instances that reuse a constant's code with a more specific
 * message, so such an error matches a constant only by getCode(), not by reference.
 */
package com.qualevik.fido.client.sdk.core;

/**
 * FIDO client error: the UAF ErrorCode values and the client's own codes above 0xFF. Plain
 * fields, so Gson writes and reads it back.
 */
public class Error {
    public static final Error NO_ERROR = new Error(0x00, "No error");
    public static final Error WAIT_USER_ACTION = new Error(0x01, "Waiting for user action");
    public static final Error INSECURE_TRANSPORT = new Error(0x02, "Insecure transport");
    public static final Error USER_CANCELLED = new Error(0x03, "User cancelled");
    public static final Error UNSUPPORTED_VERSION = new Error(0x04, "Unsupported UAF version");
    public static final Error NO_SUITABLE_AUTHENTICATOR = new Error(0x05, "No suitable authenticator");
    public static final Error PROTOCOL_ERROR = new Error(0x06, "Protocol error");
    public static final Error UNTRUSTED_FACET_ID = new Error(0x07, "Untrusted facet id");
    public static final Error KEY_DISAPPEARED_PERMANENTLY = new Error(0x09, "Key disappeared permanently");
    public static final Error AUTHENTICATOR_ACCESS_DENIED = new Error(0x0C, "Authenticator access denied");
    public static final Error INVALID_TRANSACTION_CONTENT = new Error(0x0D, "Invalid transaction content");
    public static final Error USER_NOT_RESPONSIVE = new Error(0x0E, "User not responsive");
    public static final Error INSUFFICIENT_AUTHENTICATOR_RESOURCES = new Error(0x0F, "Insufficient authenticator resources");
    public static final Error USER_LOCKOUT = new Error(0x10, "User locked out");
    public static final Error USER_NOT_ENROLLED = new Error(0x11, "User not enrolled");
    public static final Error UNKNOWN = new Error(0xFF, "Unknown error");
    /**
     * Codes from 0x100 up are the client's own. ClientOperation also reuses this code for any
     * exception it wraps, carrying the exception's message.
     */
    public static final Error UNEXPECTED_ERROR = new Error(0x100, "Unexpected error");
    public static final Error SDK_INITIALISING = new Error(0x101, "The SDK is initialising");
    public static final Error SDK_NOT_INITIALISED = new Error(0x102, "The SDK is not initialised");

    private int code;
    private String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints the code in decimal, then the message: USER_LOCKOUT prints as "16: User locked
        // out".
        return code + ": " + message;
    }
}
