/*
 * Reads and writes string-encoded settings through the VpnConfigProvider content URI so other
 * processes see the same values, and parses them back into booleans and longs. A read passes the
 * key as the last path segment of a getType call, and the returned string is the stored value. A
 * write inserts a ContentValues pair of config_key and config_value. Static helpers on top track
 * the guide screen's last show time and a privacy policy flag.
 */
package app.lorlavo.vpn.free.utils.sp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorlavo.comm.AppGlobals;

/**
 *  该类需要静态单例调用
 *  该类封装两个功能：
 *  1、从 provider 中拿数据
 *  2、翻译为基本类型
 */
public class ConfigClient {

    private static final String TAG = "c";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile    ConfigClient instance = null;
    private                    ContentResolver   resolver = null;

    public static ConfigClient getInstance() {
        if (instance == null) {
            synchronized (ConfigClient.class) {
                if (instance == null) instance = new ConfigClient();
            }
        }
        return instance;
    }

    /**
     * AppGlobals.application must be set before the first getInstance call.
     */
    private ConfigClient() { this.resolver = AppGlobals.application.getContentResolver(); }

    private String readValue(String key ) {
        Uri contentUri = Uri.parse("content://app.lorlavo.vpn.free.provider.config/" + key);
        try {
            // getType serves as the read channel, and the provider answers with the stored value
            // instead of a MIME type; any exception reads as null, which callers treat as unset.
            return resolver.getType(contentUri);
        } catch (Exception e) {
            return null;
        }
    }

    private void writeValue(String key, String value ) {
        ContentValues values = new ContentValues();
        values.put("config_key",   key);
        values.put("config_value", value);
        try {
            Uri contentUri = Uri.parse("content://app.lorlavo.vpn.free.provider.config");
            resolver.insert(contentUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are stored as text, so a null value is saved as the string "null", which getBoolean
     * later parses as false.
     */
    public void setBoolean(String key, Boolean value) { writeValue(key, "" + value); }

    public Boolean getBoolean(String key, Boolean defValue) {
        String value = readValue(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        // parseBoolean is true only for "true", ignoring case; any other text gives false.
        return Boolean.parseBoolean(value);
    }

    public void setLong(String key, long value) { writeValue(key, "" + value); }

    public long getLong(String key, long defValue) {
        String value = readValue(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defValue;
        }
    }


    //------------------------------------引导界面 逻辑------------------------------------------
    //导引界面24小时只显示 1 次
    public static boolean isStartGuideExpired() { return System.currentTimeMillis() - getStartGuideTime() >= DateUtils.DAY_IN_MILLIS; }

    public static void setStartGuideTime(long time) { getInstance().setLong("start_guide_time", time); }

    /**
     * The default of 0 makes isStartGuideExpired true when nothing has been stored; a time t stays
     * unexpired until the clock reaches t + 86,400,000 ms.
     */
    public static long getStartGuideTime() { return getInstance().getLong("start_guide_time", 0L); }

    public static void setPrivacyPolicyNew(boolean accepted) { ConfigClient.getInstance().setBoolean("is_privacy_policy_new", accepted); }

    public static boolean isPrivacyPolicyNew() { return ConfigClient.getInstance().getBoolean("is_privacy_policy_new", false); }

}
