/*
 * Holds one country region and its server instances; premium and instances can be reassigned after
 * creation.
 */
package core.lib.subscription

data class Region(var premium: Boolean, val country: String, val region_id: String, val alias: String, var instances: List<VpnServer>)
