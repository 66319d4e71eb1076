package app.api;

import android.content.SharedPreferences;

import club.bradelix.dianjian.base.DYApplication;

/**
 * Process-wide string settings kept in the "global_config" preferences file.
 */
public final class GlobalConfig {
    public static void saveGlobalConfig(String key, String value) {
        SharedPreferences.Editor editor = DYApplication.appContext.getSharedPreferences("global_config", 0).edit();
        // A null value deletes the key, so absent and null read back the same; apply() writes
        // asynchronously.
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.apply();
    }

    /**
     * Whether the user has the paid, ad-free tier. Nothing in the app grants it, so it is never
     * set.
     */
    public static boolean getVipStatus() {
        return false;
    }
}
