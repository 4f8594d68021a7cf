/*
 * Serves config values to other processes. getType returns the value for the key in the URI's last
 * path segment, insert stores the config_key/config_value pair, and query returns a ConfigCursor
 * over the keys in the projection. All three go through the ConfigStore singleton, while delete
 * and update change nothing and report 0.
 */
package app.lorlavo.vpn.free.utils.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 *  配置数据需要在不同进程进行读取，需要进行进程间通信。
 *  这里采用ContentProvider 进行进程间数据传输，数据采用 sp 存储。
 */
public class VpnConfigProvider extends ContentProvider {


    private ConfigStore configStore;

    @Override
    public boolean onCreate() {

        configStore = ConfigStore.getInstance(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is the list of keys to read; selection, selection arguments and sort
        // order are ignored.
        return configStore!=null ? configStore.loadCursor(projection) : null;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getLastPathSegment();
        return configStore!=null ? configStore.getValue(path) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Both entries are cast to String, the form in which ConfigClient.writeValue puts them.
        String key = (String)values.get("config_key");
        String value = (String)values.get("config_value");
        if (configStore!=null) {
            configStore.putValue(key, value);
        }
        // A stored value has no row URI, so null is returned after the write.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
