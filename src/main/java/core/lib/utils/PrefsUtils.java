/*
 * Wraps one private SharedPreferences file, named after the package, with typed getters and
 * setters plus the key names callers share. Every setter uses apply, so the next getter sees the
 * new value at once while the disk write happens in the background. Two private keys hold the
 * timing of the server config: when it was last loaded and how long it stays fresh.
 */
package core.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences, with the keys it uses. */
public class PrefsUtils {
    /**
     * These literal strings are the stored keys, so renaming one leaves values saved under the old
     * name unread.
     */
    public static final String KEY_LATEST_VERSION_CODE = "key_latest_version_code";
    public static final String KEY_OPEN_URL = "key_open_url";
    public static final String KEY_CONNECTED_TIMES = "key_connected_times";
    public static final String KEY_DISCONNECT_DIALOG = "key_disconnect_dialog";
    public static final String BYPASS_PKG_KEY = "bypass_pkg_key";
    public static final String EXPIRY_TIME = "expiry_time";
    public static final String CURRENT_REGION_ID = "current_region_id";
    public static final String CLICK_FASTEST_REGION = "click_fastest_region";
    public static final String BYPASS_NEW_SHOW = "bypass_new_show";

    /**
     * Private, so these two entries are only ever written as longs through the accessors below.
     */
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String CACHE_MAX_AGE = "cache_max_age";

    private final SharedPreferences prefs;

    private PrefsUtils(Context context) {
        // Using the application context and a package-derived name means every instance, from any
        // screen, reads and writes the same file.
        prefs = context.getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE);
    }

    /** The context caches the SharedPreferences itself, so a wrapper per call is cheap. */
    public static PrefsUtils getInstance(Context context) {
        return new PrefsUtils(context.getApplicationContext());
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply returns no result and writes to disk asynchronously; writes made from one thread
        // still land in call order.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        // Reading a key stored under another type throws ClassCastException, so each key must keep
        // one type.
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Stores by the value's type, so the matching getter reads it back; other types as text. */
    public void put(String key, Object value) {
        // The types are disjoint, so order does not matter. For example, put(k, 5L) stores a long,
        // put(k, 1.5) stores the string "1.5", and put(k, null) stores the string "null".
        if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            putString(key, String.valueOf(value));
        }
    }

    /** When the server config was last loaded, in milliseconds. */
    public long getLastUpdateTime() {
        return getLong(LAST_UPDATE_TIME, 0L);
    }

    public void setLastUpdateTime(long time) {
        putLong(LAST_UPDATE_TIME, time);
    }

    /** How long a loaded server config stays fresh, in milliseconds; 0 until the first load. */
    public long getCacheMaxAge() {
        return getLong(CACHE_MAX_AGE, 0L);
    }

    public void setCacheMaxAge(long maxAge) {
        putLong(CACHE_MAX_AGE, maxAge);
    }
}
