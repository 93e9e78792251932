/*
 * Static wrappers over one private SharedPreferences file. Every write goes through commit, which
 * saves to disk synchronously and blocks the caller until it is done. The result of commit is
 * ignored.
 */
package com.qualevik.sdk.authenticator.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preference file (attempt counters, locks, key lists, authenticator settings).
 */
public class SharedPreference {
    /**
     * The single file name that all of these helpers share.
     */
    private static final String FILE = "com.qualevik.sdk.authenticator.preferences";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Removing a key that is absent is harmless.
     */
    public static void remove(Context context, String key) {
        get(context).edit().remove(key).commit();
    }

    /**
     * Replaces any earlier value under this key, whatever its type.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    /**
     * Null when absent.
     */
    public static String getString(Context context, String key) {
        return get(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }

    /**
     * 0 when absent.
     */
    public static int getInt(Context context, String key) {
        // As with SharedPreferences in general, reading a key stored with another type throws
        // ClassCastException.
        return get(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        // 0 when absent, like getInt, so a stored 0 can't be told apart from a missing value.
        return get(context).getLong(key, 0L);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // The caller chooses the value returned when the key is absent.
        return get(context).getBoolean(key, defaultValue);
    }
}
