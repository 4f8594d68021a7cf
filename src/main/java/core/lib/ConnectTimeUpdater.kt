/*
 * Saves a changed VPN state code to VpnState and posts it, ignoring repeats.
 */
package core.lib

import core.lib.event.TimeEventPoster

class ConnectTimeUpdater {
    private val timer = TimeEventPoster()

    fun updateState(state: Long) {
        if (VpnState.currentState != state) {
            VpnState.currentState = state
            timer.post(state)
        }
    }
}
