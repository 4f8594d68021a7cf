/*
 * Runs the Audience Network SDK initialization once per process through a lazily created singleton
 * and hands its result to every waiting caller. Callbacks that arrive while a run is in progress
 * are queued, and callers after a success get onSuccess at once. After a failure, the next call
 * starts a new run. onInitialized reports the result to each queued callback and then empties the
 * queue.
 */
package app.lorlavo.vpn.free.adlibs.admob.mediation.facebook;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

class AudienceNetworkInitializer implements AudienceNetworkAds.InitListener {

    private boolean initializing = false;
    private boolean initSucceeded = false;
    private ArrayList<InitCallback> callbacks = new ArrayList<>();
    private static AudienceNetworkInitializer instance;

    interface InitCallback {
        void onSuccess();

        void onFailure(String message);
    }

    private AudienceNetworkInitializer() {
    }

    static AudienceNetworkInitializer getInstance() {
        if (instance == null) {
            instance = new AudienceNetworkInitializer();
        }
        return instance;
    }


    void initialize(Context context, String placementId, InitCallback callback) {
        ArrayList<String> list = new ArrayList< >();
        list.add(placementId);

        getInstance().initialize(context, list, callback);
    }

    void initialize(Context context, ArrayList<String> idList, InitCallback callback) {
        if (initializing) {
            callbacks.add(callback);
            return;
        }

        if (initSucceeded) {
            callback.onSuccess();
            return;
        }

        initializing = true;
        getInstance().callbacks.add(callback);

        AudienceNetworkAds
                .buildInitSettings(context)
                .withMediationService("GOOGLE_" + MobileAds.getVersionString() + ":1.0")
                .withPlacementIds(idList)
                .withInitListener(this)
                .initialize();
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        initializing = false;
        // A failed result leaves this false, so a later initialize call retries instead of
        // answering at once.
        initSucceeded = result.isSuccess();

        for (InitCallback callback : callbacks) {
            if (result.isSuccess()) {
                callback.onSuccess();
            } else {
                callback.onFailure(result.getMessage());
            }
        }

        // Cleared so each queued callback gets the result only once.
        callbacks.clear();
    }
}
