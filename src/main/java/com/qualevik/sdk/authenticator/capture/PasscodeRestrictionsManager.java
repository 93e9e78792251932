package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.util.BundleUtil;
import com.qualevik.sdk.authenticator.util.Strings;

/**
 * The rules a new passcode must meet, from the passcode settings: the weak codes that are refused
 * (extension "weakcodes", comma separated, from the SDK bundle's "com.qualevik.passcode.weakcodes")
 * and the shortest length (extension "min.length", 4 by default).
 */
public class PasscodeRestrictionsManager {

    private final String weakcodes;
    private final int minimumLength;

    public PasscodeRestrictionsManager(Bundle extensions) {
        weakcodes = BundleUtil.getString(extensions, "weakcodes", "");
        minimumLength = BundleUtil.getInt(extensions, "min.length", 4);
    }

    public String getWeakcodes() {
        return weakcodes;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    /**
     * True when the passcode is long enough and not one of the weak codes.
     */
    public boolean isAcceptable(String passcode) {
        return passcode != null && passcode.length() >= minimumLength && !Strings.isTokenInList(weakcodes, passcode);
    }
}
