package net.dalrolix.world.numberbook.activities.ui.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Strings kept in the default SharedPreferences, the same store other code reads raw.
 * A key never stored reads as "".
 */
public class MyPreferenceManager {

    public static void saveToSharedPreferences(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getFromSharedPreferences(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
