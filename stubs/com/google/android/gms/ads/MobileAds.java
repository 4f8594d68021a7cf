// Stand-in for AdMob's MobileAds: no ad network here, so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    // The ads SDK line whose API this stand-in follows.
    private static final String VERSION = "17.2.1";

    public static void initialize(Context context, String applicationCode) {
    }

    public static String getVersionString() {
        return VERSION;
    }
}
