/*
 * Writes a long and a boolean through ConfigClient's shared instance, reads them back, and checks
 * that keys never written return the default the caller passes.
 */
package app.lorlavo.vpn.free.utils

import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import org.junit.Assert.assertEquals
import org.junit.Test

/** ConfigClient's values go through VpnConfigProvider, registered in the manifest. */
class ConfigClientTest : AppTest() {

    @Test
    fun valuesWrittenThroughProviderComeBackMissingOnesGiveDefault() {
        val client = ConfigClient.getInstance()
        client.setLong("config_test_long", 42L)
        client.setBoolean("config_test_flag", true)
        assertEquals(42L, client.getLong("config_test_long", 0L))
        assertEquals(true, client.getBoolean("config_test_flag", false))
        // The missing key is read as both types, with defaults 7 and true rather than zero and
        // false, so a returned default cannot be mistaken for a stored zero value.
        assertEquals(7L, client.getLong("config_test_missing", 7L))
        assertEquals(true, client.getBoolean("config_test_missing", true))
    }
}
