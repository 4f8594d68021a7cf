package com.lorlavo.comm.utils

/** EventBus event carrying a VPN state code (7 connected, 8 error, 9 disconnected). */
class TimeEvent(@JvmField val state: Long)
