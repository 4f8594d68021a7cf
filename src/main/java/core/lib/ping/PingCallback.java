package core.lib.ping;

import core.lib.subscription.VpnServer;

/**
 * Result of one PingTask, reported once, on the main thread.
 */
public interface PingCallback {

    // The server that answered first, with its avgRtt set.
    void onPingSuccess(VpnServer server);

    void onPingFailed(int errorCode);
}
