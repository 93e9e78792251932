package com.pelmevan.cid.fido.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stores objects (as JSON) and string lists in the default SharedPreferences.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * @return the object stored under key, or null when there is none
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, classOfT);
    }

    public void putObject(String key, Object object) {
        preferences.edit().putString(key, gson.toJson(object)).apply();
    }

    /**
     * @return the list stored under key, or an empty list when there is none
     */
    public ArrayList<String> getListString(String key) {
        String json = preferences.getString(key, null);
        ArrayList<String> list = new ArrayList<>();
        if (json != null) {
            list.addAll(Arrays.asList(gson.fromJson(json, String[].class)));
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, gson.toJson(list.toArray(new String[0]))).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
