/*
 * Wraps one private SharedPreferences file that stores strings by key. Each getInstance call
 * builds a new wrapper over the application context rather than the caller's, so no wrapper holds
 * on to an Activity, and every wrapper reads and writes the same file.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store for the login session and the card-terminal hand-off, kept in one
 * SharedPreferences file.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "AppPreferences";
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The store over the given context. */
    public static synchronized AppPreferences getInstance(Context context) {
        return new AppPreferences(context.getApplicationContext());
    }

    /** The value saved under key, or null when there is none. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, but a later getString in the same process
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
