package com.qualevik.fido.client.sdk.model;

/**
 * UAF extension: an id, its data and whether an unknown id must fail the operation.
 */
public class Extension {
    public String id;
    public String data;
    public Boolean fail_if_unknown;
}
