/*
 * Receives the authenticators whose registration nears its end after a result notification, each
 * paired with its expiry date in an ExpiryWarning.
 */
package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.Date;

/**
 * Told, after IFidoSdk.notifyUafResult, of authenticators whose registration is about to expire.
 */
public interface INotifyUafResultCallback {

    void onExpiryWarning(ExpiryWarning[] expiryWarnings);

    /**
     * Both fields are final, set in the constructor and exposed only through getters.
     */
    class ExpiryWarning {
        private final Authenticator authenticator;
        private final Date expiryDate;

        public ExpiryWarning(Authenticator authenticator, Date expiryDate) {
            this.authenticator = authenticator;
            this.expiryDate = expiryDate;
        }

        public Authenticator getAuthenticator() {
            return authenticator;
        }

        public Date getExpiryDate() {
            return expiryDate;
        }
    }
}
