/*
 * Checks the OpenVPN config file that ConfigFileWriter writes for one server instance, using a
 * region list served once for the whole class. The expected file is a management socket line, then
 * the template's lines, then one route to net_gateway for every known instance address, then
 * redirect-gateway, and last a remote line for the chosen instance.
 */
package core.lib

import app.lorlavo.vpn.free.AppTest
import core.lib.backend.BackendStandIn
import core.lib.subscription.ServerConfigCache
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class ConfigFileWriterTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            // Only the London instance names a template, "v7" in its fifth argument; the two New
            // York instances name none.
            backend.setRegions(listOf(
                BackendStandIn.Region(false, "us-ny", "New York", "US", listOf(BackendStandIn.Instance("10.0.0.1", 1194, "udp", 1),
                    BackendStandIn.Instance("10.0.0.2", 443, "tcp", 1))),
                BackendStandIn.Region(true, "gb-lon", "London", "GB", listOf(BackendStandIn.Instance("10.0.1.1", 1195, "udp", 1, "v7")))
            ), 3600000, 0)
        }
    }

    @Test
    fun writesManagementTemplateRoutesAndChosenRemote() {
        val app = RuntimeEnvironment.getApplication()
        // The server cache is filled asynchronously, so the test waits until it holds the served
        // regions.
        idleUntil { ServerConfigCache.cachedConfig != null }
        val (us, gb) = ServerConfigCache.cachedConfig!!.servers
        val b = us.instances[1]
        val c = gb.instances[0]
        val management = "management /data/data/${app.packageName}/cache/mgmtsocket unix"
        val routes = listOf("10.0.0.1", "10.0.0.2", "10.0.1.1").map { "route $it 255.255.255.0 net_gateway" }
        fun written() = File(ConfigFileWriter.configFilePath).readLines().filter { it.isNotBlank() }

        // A server with its own template: the template's remote lines are left out.
        File(app.filesDir, "v7").writeText("client\nremote 9.9.9.9 1194\ndev tun\nremote 8.8.8.8 443 tcp\n")
        ConfigFileWriter().writeConfig(c)
        assertEquals(listOf(management, "client", "dev tun") + routes + listOf("redirect-gateway bypass-dhcp", "remote 10.0.1.1 1195 udp"), written())

        // Otherwise the bundled android.conf.
        ConfigFileWriter().writeConfig(b)
        // Every non-blank line of the asset is expected in order, so the asset is compared whole,
        // with nothing left out.
        val template = app.assets.open("android.conf").reader().readLines().filter { it.isNotBlank() }
        assertEquals(listOf(management) + template + routes + listOf("redirect-gateway bypass-dhcp", "remote 10.0.0.2 443 tcp"), written())
    }
}
