/*
 * Keeps one interstitial ad per ad unit id and shows it either right away or as soon as it
 * finishes loading. loadInterstitial creates the ad, attaches an InterstitialListener, starts the
 * load and resets that id's pending flag to false. showInterstitial sets the flag to true and
 * shows the ad only if it is already loaded. When a load finishes later, the listener reads the
 * shared showPending map and shows the ad if a show was asked for in the meantime. init starts the
 * Mobile Ads SDK with the app id.
 */
package app.lorlavo.vpn.free.adlibs.admob

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.lorlavo.comm.utils.Logger
import java.util.HashMap

object AdMobManager {
    /**
     * Keyed by ad unit id; loading the same id again replaces the earlier ad.
     */
    private val interstitialAds: HashMap<String, InterstitialAd> = HashMap<String, InterstitialAd>()
    /**
     * True once a show was requested for an id; loadInterstitial sets it back to false.
     */
    private val showPending: HashMap<String, Boolean> = HashMap<String, Boolean>()

    fun init(context: Context) {
        MobileAds.initialize(context, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX")
    }


    fun loadInterstitial(context: Context, id: String) {
        val interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = id

        interstitialAd.adListener = InterstitialListener(id, interstitialAd)
        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAds.put(id, interstitialAd)
        showPending.put(id, false)
    }

    fun showInterstitial(id: String) {
        // The flag is set before the loaded check, so if the ad is not ready yet, onAdLoaded shows
        // it when the load completes.
        showPending.put(id, true)
        try {
            val interstitialAd = interstitialAds.get(id)

            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show()
            else {
                Logger.log("Ad is not Loaded")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // Shows the ad as soon as it loads if a show was requested meanwhile
    class InterstitialListener(private val id: String, private val ad: InterstitialAd) : AdListener() {


        override fun onAdClosed() {
            super.onAdClosed()
            Logger.log("Admob onAdClosed")
        }

        override fun onAdImpression() {
            super.onAdImpression()
            Logger.log("Admob onAdImpression")
        }

        override fun onAdClicked() {
            super.onAdClicked()
            Logger.log("Admob onAdClicked")
        }

        override fun onAdLeftApplication() {
            super.onAdLeftApplication()
            Logger.log("Admob onAdLeftApplication")
        }

        override fun onAdOpened() {
            super.onAdOpened()
            Logger.log("Admob onAdOpened")
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            Logger.log(id + " Admob onAdFailedToLoad = " + errorCode + " ")
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            Logger.log(" Admob onAdLoaded")
            // A null flag means loadInterstitial never recorded this id, so the ad is not shown.
            if (showPending.get(id) != null && showPending.get(id)!!) {
                Logger.log("AdmobManager", "show ad =  " + id)
                ad.show()
            }
        }
    }

}
