/*
 * Thin wrapper over SharedPreferences whose getters return the given default when a key is
 * missing; loadSettings passes each field's current value as that default.
 */
package app.midi;

import android.content.SharedPreferences;

public class PreferencesReader {
    private final SharedPreferences prefs;

    public PreferencesReader(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }
}
