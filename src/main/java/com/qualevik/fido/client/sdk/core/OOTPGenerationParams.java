/*
 * Carries the app id, user name, OTP mode and authenticator filter for an offline OTP generation.
 * The defaults are IdentifyWithOTP and Unregistered. The fields are written only through the
 * nested Builder.
 */
package com.qualevik.fido.client.sdk.core;

/**
 * Parameters of IFidoSdk.generateOOTP.
 */
public class OOTPGenerationParams {
    private String appID;
    private String username;
    private IFidoSdk.OOTPGenerationMode mode = IFidoSdk.OOTPGenerationMode.IdentifyWithOTP;
    private IFidoSdk.AuthenticatorFilter authenticatorFilter = IFidoSdk.AuthenticatorFilter.Unregistered;

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public IFidoSdk.OOTPGenerationMode getMode() {
        return mode;
    }

    public IFidoSdk.AuthenticatorFilter getAuthenticatorFilter() {
        return authenticatorFilter;
    }

    public static class Builder {
        /**
         * build returns this same instance, not a copy. A setter called after build still changes
         * params already handed out, and a second build returns the same object.
         */
        private final OOTPGenerationParams params = new OOTPGenerationParams();

        public Builder setAppID(String appID) {
            params.appID = appID;
            return this;
        }

        public Builder setUsername(String username) {
            params.username = username;
            return this;
        }

        public Builder setMode(IFidoSdk.OOTPGenerationMode mode) {
            params.mode = mode;
            return this;
        }

        public Builder setAuthenticatorFilter(IFidoSdk.AuthenticatorFilter filter) {
            params.authenticatorFilter = filter;
            return this;
        }

        public OOTPGenerationParams build() {
            return params;
        }
    }
}
