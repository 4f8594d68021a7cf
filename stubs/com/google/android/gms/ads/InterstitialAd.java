// Stand-in for AdMob's InterstitialAd: a load reports onAdLoaded (or "no fill" while a test sets
// noFill); show() of a loaded ad records its unit id in shown, so a test can see what was shown.
// Nothing is fetched or drawn.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAd {
    public static final List<String> shown = new ArrayList<>();
    public static volatile boolean noFill;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        boolean fill = !noFill;
        mainHandler.post(() -> {
            loaded = fill;
            if (adListener == null) {
                return;
            }
            if (fill) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Like the real one, an ad shows once, and showing one that has not loaded does nothing.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown.add(adUnitId);
        if (adListener != null) {
            // Only onAdOpened fires here; nothing ever calls onAdClosed, which the SDK calls once
            // the user dismisses the ad, so code waiting for the close is never reached.
            adListener.onAdOpened();
        }
    }
}
