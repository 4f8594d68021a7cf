/*
 * Keeps the current VPN state code in a shared static field and maps state names to codes.
 */
package core.lib

class VpnState {

    companion object {

        var currentState: Long = 0L

        private val commandDictionary by lazy {
            mapOf(
                "WAIT" to 1L,
                "AUTH" to 3L,
                "GET_CONFIG" to 4L,
                "ASSIGN_IP" to 5L,
                "ADD_ROUTES" to 6L,
                "CONNECTED" to 7L,
                "EXITING" to 9L,
                "RECONNECTING" to 2L
            )
        }

        val isConnected: Boolean
            get() = currentState == 7L

        fun getCommandCode(command: String): Long {
            // Unknown names return -1. "CONNECTED" returns 7, the code isConnected checks for.
            return commandDictionary[command] ?: -1
        }
    }
}
