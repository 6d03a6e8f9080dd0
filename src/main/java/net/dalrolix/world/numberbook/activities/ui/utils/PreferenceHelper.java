/*
 * Wraps the app's default SharedPreferences for strings, booleans, ints and whole objects, all
 * under string keys. Each call fetches the preferences again from the stored context. Writes use
 * apply(), so the disk write is asynchronous, but reads see the new value at once. Objects are
 * stored as Gson JSON strings and read back into a given class.
 */
package net.dalrolix.world.numberbook.activities.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public class PreferenceHelper {
    private final Context context;

    public PreferenceHelper(final Context context) {
        this.context = context;
    }

    public void set(final String tag, final String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(tag, value);
        editor.apply();
    }

    public String get(final String tag, final String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(tag, defaultValue);
    }

    /**
     * Private int overload that shares the key space: reading an int key through the String get
     * throws ClassCastException.
     */
    private void set(final String tag, final int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(tag, value);
        editor.apply();
    }

    public boolean getBoolean(final String tag, final boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tag, defaultValue);
    }

    public void setBoolean(final String tag, final boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(tag, value);
        editor.apply();
    }

    private int get(final String tag, final int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(tag, defaultValue);
    }

    public void saveObjectToSharedPreferences(final String tag, final Object object) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh Gson serializes the object. A null object is stored as the JSON text "null".
        preferences.edit().putString(tag, new Gson().toJson(object)).apply();
    }

    public <GenericClass> GenericClass getObjectFromPreferences(final String key, Class<GenericClass> classType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // A missing key gives null. A key that holds "null" also gives null through fromJson.
        if (preferences.contains(key)) {
            return gson.fromJson(preferences.getString(key, ""), classType);
        }
        return null;
    }
}
