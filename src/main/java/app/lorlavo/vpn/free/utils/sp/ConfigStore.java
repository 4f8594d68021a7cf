/*
 * Backs the config provider with the "snap_vpn_sp" SharedPreferences file plus an in-memory map of
 * every key read or written. All access methods are synchronized on the single instance. A key's
 * first read caches whatever prefs returned, null included, so later reads of that key never go
 * back to prefs.
 */
package app.lorlavo.vpn.free.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class ConfigStore {
    private static ConfigStore instance;
    private SharedPreferences prefs;
    /**
     * Holds null for keys that were absent in prefs, and containsKey still reports those keys as
     * cached.
     */
    private HashMap<String, String> cache = new HashMap<>();

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    private ConfigStore(Context context) {
        prefs = context.getSharedPreferences("snap_vpn_sp", Context.MODE_PRIVATE);
    }

    synchronized ConfigCursor loadCursor(String[] projection) {
        for (int i = 0; i < projection.length; ++i) {
            String key = projection[i];
            if (cache.containsKey(key)) {
                continue;
            }
            String value = prefs.getString(key, null);
            cache.put(key, value);
        }
        return new ConfigCursor(projection, cache);
    }

    synchronized void putValue(String configKey, String configValue) {
        cache.put(configKey, configValue);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(configKey, configValue);
        // commit writes synchronously, so this call returns only after the preference write
        // finishes.
        editor.commit();
    }

    synchronized String getValue(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        String value = prefs.getString(key, null);
        cache.put(key, value);

        return value;
    }
}
