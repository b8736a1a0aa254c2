/*
 * Reads and writes string settings in the app's default SharedPreferences. Each call fetches the
 * preferences afresh, so a setString is seen by the next getString.
 */
package ru.renmeto.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.renmeto.ui.activities.Renmeto;

/**
 * String values in the app's default SharedPreferences, reached through Renmeto.context, so it
 * works only after the Application's onCreate. A key never set, or set to null, reads as "".
 */
public class Settings {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Renmeto.context);
    }

    public static String getString(String key) {
        String value = getPreferences().getString(key, "");
        // Turns a stored null into "", so callers never get null back.
        return value != null ? value : "";
    }

    /**
     * Stored with commit(), so the value is written before this returns; null removes the key.
     */
    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
}
