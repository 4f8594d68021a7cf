/*
 * Holds an on/off flag plus a via string that defaults to "default".
 */
package app.lorlavo.vpn.free.event

class RouteOption(val enabled: Boolean, val via: String = "default")
