/*
 * Pairs a major and a minor UAF protocol number; the no-argument constructor leaves both zero.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF protocol version (upv).
 */
public class Version {
    public int major;
    public int minor;

    public Version() {
    }

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }
}
