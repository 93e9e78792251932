/*
 * Holds what a UAF response is bound to: the app id, the server challenge, the caller's facet and
 * TLS channel details; channelBinding starts non-null with every field null.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF FinalChallengeParams, sent base64url encoded as fcParams.
 */
public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding = new ChannelBinding();

    public static class ChannelBinding {
        public String serverEndPoint;
        public String tlsServerCertificate;
        public String tlsUnique;
        public String cid_pubkey;
    }
}
