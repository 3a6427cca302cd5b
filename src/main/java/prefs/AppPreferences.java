/*
 * Wraps one private SharedPreferences file in static accessors. The constructor opens it only the
 * first time, through the application context; every static getter and setter assumes it is open
 * and throws NullPointerException if no instance was made, which isInitialized lets callers check.
 * Each write puts a fresh editor in the shared editor field and applies it asynchronously.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * The app's one SharedPreferences file, opened by the first instance and then read and written
 * through the static members.
 */
public class AppPreferences {
    private static final String FILE_NAME = "store_preferences";

    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean isInitialized() {
        return preferences != null;
    }

    /** Returns "" when the key is unset. */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value).apply();
    }

    public static void setString(String key, String value) {
        putString(key, value);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    /** A print-setting check box: shown until it is switched off. */
    public static boolean isShown(String key) {
        return preferences.getBoolean(key, true);
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * Value comes before key here, unlike putString and putBoolean.
     */
    public static void putInt(int value, String key) {
        editor = preferences.edit();
        editor.putInt(key, value).apply();
    }

    public static void setInt(int value, String key) {
        putInt(value, key);
    }

    public static void remove(String key) {
        editor = preferences.edit();
        editor.remove(key).apply();
    }

    public static String getDeviceId(Context context) {
        return getOrCreateId("device_id");
    }

    public static String getInstallationId(Context context) {
        return getOrCreateId("installation_id");
    }

    public static String getDeviceName(Context context) {
        // The device model, the same on every device of that model; context is not used.
        return Build.MODEL;
    }

    private static String getOrCreateId(String key) {
        String id = getString(key);
        // An empty stored value counts as unset, because getString returns "" for a missing key.
        // apply updates the in-memory values at once, so the next read in this process returns the
        // same UUID.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            putString(key, id);
        }
        return id;
    }
}
