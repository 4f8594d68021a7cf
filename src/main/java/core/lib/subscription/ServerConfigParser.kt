/*
 * Turns a JSON config string into a ServerConfig holding max_age and a list of Region objects,
 * each with its own parsed VpnServer instances. parseConfig walks the servers array and passes
 * each region's instances, the top-level test_port and the region's premium flag to
 * parseInstances. A required key that is missing or of the wrong type makes the org.json getters
 * throw, and nothing here catches it.
 */
package core.lib.subscription

import android.text.TextUtils
import com.google.gson.Gson
import com.lorlavo.comm.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

class ServerConfigParser {
    fun parseConfig(jsonString: String?): ServerConfig? {
        // Text that is not a JSON object makes this constructor throw JSONException.
        val root = JSONObject(jsonString)
        var config: ServerConfig? = null
        if (!TextUtils.isEmpty(root.toString())) {
            val maxAge = root.getLong("max_age")
            val testPort = root.getInt("test_port")

            val regions = root.getJSONArray("servers")
            val regionsList = ArrayList<Region>()
            if (regions != null) {
                val regionCount = regions.length()
                for (i in 0 until regionCount) {
                    val isVip = regions.getJSONObject(i).getBoolean("premium")
                    val regionId = regions.getJSONObject(i).getString("region_id")
                    val alias = regions.getJSONObject(i).getString("alias")
                    val country = regions.getJSONObject(i).getString("country")
                    val instances = regions.getJSONObject(i).getJSONArray("instances")
                    val list = parseInstances(instances, testPort, isVip)
                    val region = Region(isVip, country, regionId, alias, list)
                    regionsList.add(region)
                }
            }
            config = ServerConfig(maxAge, regionsList)
        } else {
            Logger.log("服务器配置为空")
        }
        return config
    }

    private fun parseInstances(instances: JSONArray?, testPort: Int, isVip: Boolean): ArrayList<VpnServer> {
        val array = ArrayList<VpnServer>()
        if (instances != null) {
            val gson = Gson()
            val count = instances.length()
            for (i in 0 until count) {
                // optString gives each array element as text, which Gson then maps onto a
                // VpnServer.
                val json = instances.optString(i)
                val server = gson.fromJson(json, VpnServer::class.java)
                // A positive test_port applies to every instance; otherwise each server tests on
                // its own port, e.g. test_port 0 with port 443 gives 443.
                server.setTestPort(if (testPort > 0) testPort else server.port)
                // Every instance inherits its region's premium flag.
                server.setVip(isVip)
                array.add(server)
            }
        }
        return array
    }
}
