/*
 * Supplies a per-device username and password: each is read from preferences on first use, and
 * when empty is derived by hashing a fixed word plus the device id and saved back, then cached in
 * the instance.
 */
package com.valdetor.lib.openvpn;

import android.content.Context;
import android.text.TextUtils;

import core.lib.utils.FileCache;
import core.lib.utils.PrefsUtils;

import com.lorlavo.comm.AppGlobals;

import java.util.Locale;

public class VpnCredentials {

    private static VpnCredentials instance = null;
    /**
     * Taken from the application object when the instance is built.
     */
    private Context context = AppGlobals.getApplication();
    private String username = null;
    private String password = null;

    public static VpnCredentials getInstance() {
        if (instance == null) {
            instance = new VpnCredentials();
        }

        return instance;
    }

    public VpnCredentials(){
        username = null;
        password = null;
    }

    public String getUsername() {
        if (username == null) {
            username =  PrefsUtils.getInstance(context).getString("","");
            if (TextUtils.isEmpty(username)) {
                // For device id "abc" the hashed input is "userabc".
                username = FileCache.hash(String.format(Locale.US, "user%s", FileCache.getDeviceId(context)));
                PrefsUtils.getInstance(context).putString("", username);
            }
        }

        return username;
    }

    public String getPassword() {
        if (password == null) {
            password =  PrefsUtils.getInstance(context).getString("","");
            if (TextUtils.isEmpty(password)) {
                // Same derivation with "password" in front of the device id.
                password = FileCache.hash(String.format(Locale.US, "password%s", FileCache.getDeviceId(context)));
                PrefsUtils.getInstance(context).putString("", password);
            }
        }

        return password;
    }
}
