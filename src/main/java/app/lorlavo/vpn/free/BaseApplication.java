/*
 * Prepares process-wide state when the app starts: attachBaseContext loads multidex and registers
 * this Application globally before any onCreate code runs. onCreate then configures logging and
 * the screen and constant helpers, refreshes the server and remote config caches, starts AdMob,
 * and on Android 8 and later creates the notification channel.
 */
package app.lorlavo.vpn.free;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import app.lorlavo.vpn.free.adlibs.admob.AdMobManager;
import app.lorlavo.vpn.free.utils.ScreenUtils;

import com.lorlavo.comm.AppGlobals;
import com.lorlavo.comm.utils.AppConstants;
import com.lorlavo.comm.utils.Logger;
import com.lorlavo.comm.utils.LoggerConfig;

import core.lib.subscription.RemoteConfigHolder;
import core.lib.subscription.ServerConfigCache;

public class BaseApplication extends Application {
    public static final String TAG = "BaseApplication";
    /**
     * 减少65535问题
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here rather than in onCreate so classes from secondary dex files can load by the
        // time onCreate runs.
        MultiDex.install(this);
        AppGlobals.setApplication(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.config = LoggerConfig.create(this);

        ScreenUtils.init(this);
        AppConstants.init(this);

        ServerConfigCache.Companion.refresh();
        RemoteConfigHolder.Companion.refresh(this);

        AdMobManager.INSTANCE.init(this);

        // The services' foreground notifications (OVService, NotificationService,
        // AutoDisconnectService) are posted on this channel, which must exist from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every launch is harmless; low importance posts without sound.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("Channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
