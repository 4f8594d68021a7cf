/*
 * Reads and writes one server-config JSON file through FileCache, named from the profile type and
 * the app version code.
 */
package core.lib.subscription

import android.content.Context
import core.lib.utils.FileCache
import java.util.Locale

/**
 * 处理服务器配置相关缓存操作
 * 服务器配置json, 存储为文件
 * @param type 服务器配置类型
 */
class ServerConfigStore(private val context: Context, private val type: ProfileType = ProfileType.PROFILE_NORMAL) {

    /**
     * Example: a type that prints as NORMAL with version code 12 gives ".NORMAL12", so a new
     * version code starts with no cached file.
     */
    private val fileName: String = String.format(Locale.US, ".%s%d", type.toString(), FileCache.versionCode(context))

    fun readCached(): String? {
        val json = FileCache.read(context, fileName)
        return if (json.isNullOrEmpty()) null else json
    }

    /**
     * Returns null for an absent, empty or unparsable file, and tags a parsed config as local.
     */
    fun loadConfig(): ServerConfig? {
        val json = this.readCached()
        return if (json != null) runCatching { ServerConfigParser().parseConfig(json) }.getOrNull()?.apply { setLocalType() } else null
    }

    fun save(serJson: String) {
        FileCache.write(context, serJson, fileName)
    }
}
