/*
 * Keeps the registered keys in memory as one list, loaded once from a JSON array in private shared
 * preferences and rewritten in full on every change. Lookups return the stored Key objects
 * themselves, so a caller that changes one must call save for the change to last. Every method but
 * the constructor locks on the registry.
 */
package com.qualevik.fido.client.sdk.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client's registered keys, kept as JSON in private preferences.
 */
public class KeyRegistry {
    private static final String PREFS = "com.qualevik.fido.client.keys";
    private static final String KEYS = "keys";

    private final SharedPreferences prefs;
    private final List<Key> keys = new ArrayList<Key>();

    public KeyRegistry(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing entry reads as "[]", so a fresh install starts with an empty list.
        Key[] stored = new Gson().fromJson(prefs.getString(KEYS, "[]"), Key[].class);
        keys.addAll(Arrays.asList(stored));
    }

    /** Keys for the app id (any when null) and user (any when null), optionally of one AAID. */
    public synchronized List<Key> find(String appId, String userName, String aaid) {
        List<Key> found = new ArrayList<Key>();
        for (Key key : keys) {
            // A null filter matches any key; only the user name is compared ignoring case.
            if ((appId == null || appId.equals(key.getAppId()))
                    && (userName == null || userName.equalsIgnoreCase(key.getUserName()))
                    && (aaid == null || aaid.equals(key.getAaid()))) {
                found.add(key);
            }
        }
        return found;
    }

    public synchronized Key get(String aaid, String keyId) {
        for (Key key : keys) {
            if (key.getAaid().equals(aaid) && key.getKeyId().equals(keyId)) {
                return key;
            }
        }
        return null;
    }

    public synchronized void add(Key key) {
        keys.add(key);
        save();
    }

    public synchronized void remove(Key key) {
        keys.remove(key);
        save();
    }

    /** Stores changed counters. */
    public synchronized void save() {
        // The whole in-memory list is serialised each time, and commit writes synchronously, so
        // storage matches memory once this returns.
        prefs.edit().putString(KEYS, new Gson().toJson(keys)).commit();
    }
}
