package com.qualevik.fido.client.sdk.model;

/**
 * Header of every UAF message.
 */
public class OperationHeader {
    public Version upv;
    public String op;
    public String appID;
    public String serverData;
    public Extension[] exts;
}
