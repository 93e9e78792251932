/*
 * Plain holder pairing an authenticator AAID with whether it is registered.
 */
package com.pelmevan.cid.fido;

public class TransferAuthenticator {
    public String aaid;
    public boolean isRegistered;
}
