package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.core.engine.Engine;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.sdk.authenticator.Authenticator.Factor;

/**
 * What the screens need to know of a client authenticator. Its AAID reads "D409#" + the factor's
 * two-digit code + "02" (on the device) or "03" (ADoS, verified by the server).
 */
public class UIHelper {
    /** Factors by their AAID code (index). */
    private static final Factor[] FACTORS = { Factor.UNSUPPORTED, Factor.FINGERPRINT, Factor.PASSCODE, Factor.FACE,
            Factor.VOICE, Factor.PATTERN, Factor.SILENT, Factor.OTP, Factor.EYE, Factor.HAND, Factor.LOCATION };

    public static Factor getFactor(Authenticator authenticator) {
        String aaid = authenticator.getAaid();
        try {
            int code = Integer.parseInt(aaid.substring(5, 7));
            return aaid.startsWith("D409#") && code < FACTORS.length ? FACTORS[code] : Factor.UNSUPPORTED;
        } catch (RuntimeException e) {
            return Factor.UNSUPPORTED;
        }
    }

    public static boolean isAdosCompatible(Authenticator authenticator) {
        String aaid = authenticator.getAaid();
        return aaid.startsWith("D409#") && aaid.endsWith("03");
    }

    /** The client's authenticator of the AAID with its registration state, or null when it has none. */
    public static Authenticator getAuthenticatorReg(String aaid, boolean isRegistered) {
        for (Authenticator authenticator : Engine.getInstance().discover().getAvailableAuthenticators()) {
            if (authenticator.getAaid().equalsIgnoreCase(aaid)) {
                return new AuthenticatorReg(authenticator, isRegistered);
            }
        }
        return null;
    }
}
