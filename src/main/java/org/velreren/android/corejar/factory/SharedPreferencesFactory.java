/*
 * Reads and writes int values in one private preferences file that every caller shares.
 */
package org.velreren.android.corejar.factory;

import android.content.Context;

public class SharedPreferencesFactory {
    private static final String PREFERENCES_NAME = "default_preferences";

    /**
     * Gives defaultValue when the key was never set.
     */
    public static int get(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void set(Context context, String key, int value) {
        // apply() saves in the background, but a get right after already sees the new value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
