package com.pelmevan.cid.fido.db;

/**
 * A local account: the user's profile name on the relying party, the login id, the server
 * environment id and relying-party URL it belongs to, and the FIDO application id of that server.
 * Stored as JSON by {@link TinyDB}.
 */
public class CidAccount {

    private String cidProfile;
    private String clientLoginId;
    private String clientEnvId;
    private String clientRPurl;
    private String fidoApplicationId;

    public CidAccount(String cidProfile, String clientLoginId, String clientEnvId,
                      String clientRPurl, String fidoApplicationId) {
        this.cidProfile = cidProfile;
        this.clientLoginId = clientLoginId;
        this.clientEnvId = clientEnvId;
        this.clientRPurl = clientRPurl;
        this.fidoApplicationId = fidoApplicationId;
    }

    public String getCidProfile() {
        return cidProfile;
    }

    public String getClientLoginId() {
        return clientLoginId;
    }

    public String getClientEnvId() {
        return clientEnvId;
    }

    public String getClientRPurl() {
        return clientRPurl;
    }

    public String getFidoApplicationId() {
        return fidoApplicationId;
    }
}
