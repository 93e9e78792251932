package app.fido.protocol;

import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;

/**
 * A parsed UAF request: registration (challenge, username, policy), authentication (challenge,
 * transaction, policy) or deregistration (authenticators).
 */
public class UafRequest extends UafRequestWithPolicy {
    public String challenge;
    public String username;
    public Transaction[] transaction;
    public DeregisterAuthenticator[] authenticators;

    public static class DeregisterAuthenticator {
        public String aaid;
        public String keyID;

        public DeregisterAuthenticator(String aaid, String keyID) {
            this.aaid = aaid;
            this.keyID = keyID;
        }
    }
}
