package com.pelmevan.cid.fido;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

// This class is a wrapper/shim for native function calls.
//
// WARNING - renaming the native methods breaks their JNI binding at runtime.
//
public class Ntvfuncs {
    static {  // static initializer block, executes upon first reference to the class
        // If the library can't be loaded, this throws UnsatisfiedLinkError and the class can't be
        // used, so cinit() is never reached unbound.
        System.loadLibrary("cverlib");  // this is the actual JNI library name.
    }

    // Parses the prefs and builds out the Bundle object that the Daon library needs to work.
    //
    Bundle sdkParm(Context context, String usercertstring) {
        // Every value is stored as a string, booleans included ("true"). Most optional keys are
        // left out when their pref is off rather than set to "false".
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle results = new Bundle();
        boolean blah;

        results.putString("com.qualevik.sdk.log","true");
        results.putString("com.qualevik.sdk.location", "false");
        results.putString("com.qualevik.sdk.extendedErrorCodes", "true");
        results.putString("com.qualevik.face.recognition.timeout", "30000");
        results.putString("com.qualevik.passcode.weakcodes", "000000,111111,222222,123456,654321,333333,444444,555555,666666,777777,888888,999999");
        results.putString("com.qualevik.sdk.license", cinit());
        results.putString("com.qualevik.sdk.forceFingerprintAPIUsage", "false");

        // Defaults to true when the pref was never set, so a non-null usercertstring is passed
        // unless the user turned this off.
        blah = appPrefs.getBoolean("pref_ados_root_cert_supplied", true);

        if (usercertstring != null && blah == true) {
            results.putString("com.qualevik.sdk.ados.rootCert", usercertstring);
        }

        // The key is added only when the pref has been stored.
        String decsan = appPrefs.getString("pref_ados_dec_san", null);
        if (decsan != null) {
            results.putString("com.qualevik.sdk.ados.decId",decsan);
        }

        if (appPrefs.getBoolean("pref_ados_enabled", false)) {
            results.putString("com.qualevik.sdk.ados.enabled", "true");
        }

        if (appPrefs.getBoolean("pref_screen_capture", false)) {
            results.putString("com.qualevik.sdk.screencapture.enabled","true");
        }

        if (appPrefs.getBoolean("pref_silent_finger_reg", false)) {
            results.putString("com.qualevik.finger.silent","true");
        }

        if (appPrefs.getBoolean("pref_srp_ados_passcode_enabled", false)){
            results.putString("com.qualevik.sdk.passcode.ados.version", "2");
        }

        // This check is inverted. The default true adds nothing, and only an explicit false puts
        // "false" into the bundle.
        if (!appPrefs.getBoolean("pref_invalidate_finger_on_new_enrolment", true)) {
            results.putString("com.qualevik.finger.enrollment.invalidate", "false");
        }
        return results;
    }

    /**
     * Implemented in cverlib. Its result becomes the license value in the bundle.
     */
    private native String cinit();
}
