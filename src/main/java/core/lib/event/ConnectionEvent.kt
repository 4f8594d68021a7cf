package core.lib.event

/** EventBus event carrying the connection state for the OpenVPN process thread. */
class ConnectionEvent(@JvmField val state: Int) {
    companion object {
        const val IDLE = 0
    }
}
