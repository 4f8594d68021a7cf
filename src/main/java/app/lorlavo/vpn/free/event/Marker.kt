package app.lorlavo.vpn.free.event

/**
 * 此类用来只做一些标志
 */
class Marker
