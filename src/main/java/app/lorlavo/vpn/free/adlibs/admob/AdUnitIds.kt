/*
 * Two AdMob ad unit id strings kept as constants in one object.
 */
package app.lorlavo.vpn.free.adlibs.admob

object AdUnitIds {
    val primaryAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/0000000001";
    val secondaryAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/0000000002";
}
