/*
 * Every getter goes through getString, which turns any stored value into text; the typed getters
 * then parse that text. A null bundle, a missing key or a null value gives the default. Unparsable
 * numbers also give the default.
 */
package com.qualevik.sdk.authenticator.util;

import android.os.Bundle;

/**
 * Reads settings that may be stored as strings ("true", "30000") or as typed values.
 */
public class BundleUtil {

    public static String getString(Bundle bundle, String key, String defaultValue) {
        // Any non-null value becomes its String form: an Integer 30000 becomes "30000", and a
        // Boolean true becomes "true".
        Object value = bundle != null ? bundle.get(key) : null;
        return value != null ? String.valueOf(value) : defaultValue;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        String value = getString(bundle, key, null);
        // Boolean.parseBoolean accepts only "true", ignoring case. So " TRUE " gives true, while
        // "yes" or "1" gives false rather than the default.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        String value = getString(bundle, key, null);
        try {
            // " 30000 " gives 30000 after trim. "30s" or "3.5" throws NumberFormatException and
            // falls back to the default.
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float getFloat(Bundle bundle, String key, float defaultValue) {
        String value = getString(bundle, key, null);
        try {
            // "0.5" gives 0.5f. Text that parseFloat rejects falls back to the default.
            return value != null ? Float.parseFloat(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
