// Stand-in for the app's native proxy core (a native engine that no registry serves). It is no proxy
// engine: it keeps what setup and the later calls give it (the YAML config, the state, the mode, the
// selections, the providers the config names, the tun descriptor) and answers from that, as the callers
// expect: a blank string on success, else an error text, or JSON with an "error" field.
package com.belnenex.client.core

import android.os.ParcelFileDescriptor
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.URL

object Core {
    /** The functions this core library exports; an older library lacks belnenexUpdateConfig. */
    val exports = mutableSetOf("belnenexUpdateConfig")
    private const val NOT_READY = "core is not set up"
    private val lock = Object()
    private var home: File? = null
    private var config: Map<*, *> = emptyMap<Any, Any>()
    private var state = JSONObject()
    private val providerUpdates = HashMap<String, Long>()
    private var tunFd = -1
    private var tunStartedAt = 0L

    fun setupCore(homeDir: String, configYaml: String, externalController: String, stateJson: String): String =
        synchronized(lock) {
            try {
                val parsed = Yaml().load<Any?>(configYaml) as? Map<*, *> ?: return "config is not a YAML mapping"
                val dir = File(homeDir)
                File(dir, "config.yaml").writeText(configYaml)
                state = JSONObject(stateJson).put("external-controller", externalController)
                config = parsed
                home = dir
                providerUpdates.clear()
                ""
            } catch (e: Exception) {
                "setup failed: ${e.message}"
            }
        }

    fun updateConfig(json: String): String = synchronized(lock) {
        if (home == null) return NOT_READY
        if ("belnenexUpdateConfig" !in exports) return "belnenexUpdateConfig not found"
        try {
            val update = JSONObject(json)
            if (update.has("mode")) {
                val error = setMode(update.getString("mode"))
                if (error.isNotBlank()) return error
            }
            for (key in update.keys()) if (key != "mode") state.put(key, update.get(key))
            ""
        } catch (e: Exception) {
            "invalid config: ${e.message}"
        }
    }

    fun setMode(mode: String): String = synchronized(lock) {
        if (home == null) return NOT_READY
        if (mode !in setOf("rule", "global", "direct")) return "unknown mode: $mode"
        state.put("mode", mode)
        ""
    }

    fun getProxyGroups(): String = synchronized(lock) {
        if (home == null) return error(NOT_READY)
        val selected = state.optJSONObject("selected-map") ?: JSONObject()
        val groups = JSONArray()
        for (group in list("proxy-groups")) {
            val name = group["name"]?.toString() ?: continue
            val all = (group["proxies"] as? List<*>)?.map { it.toString() } ?: emptyList()
            groups.put(JSONObject().put("name", name).put("type", group["type"]?.toString() ?: "select")
                .put("now", selected.optString(name, all.firstOrNull() ?: "")).put("all", JSONArray(all)))
        }
        JSONObject().put("mode", state.optString("mode", "rule")).put("groups", groups).toString()
    }

    fun changeProxy(json: String): String = synchronized(lock) {
        if (home == null) return NOT_READY
        val request = JSONObject(json)
        val groupName = request.optString("group-name")
        val proxyName = request.optString("proxy-name")
        val group = list("proxy-groups").firstOrNull { it["name"]?.toString() == groupName }
            ?: return "proxy group not found: $groupName"
        if ((group["proxies"] as? List<*>)?.any { it.toString() == proxyName } != true) {
            return "proxy $proxyName is not in group $groupName"
        }
        val selected = state.optJSONObject("selected-map") ?: JSONObject()
        state.put("selected-map", selected.put(groupName, proxyName))
        ""
    }

    fun getExternalProviders(): String = synchronized(lock) {
        if (home == null) return error(NOT_READY)
        val providers = JSONArray()
        for ((name, value) in providers()) {
            providers.put(JSONObject().put("name", name).put("type", (value as? Map<*, *>)?.get("type") ?: "")
                .put("updatedAt", providerUpdates[name] ?: 0L))
        }
        JSONObject().put("providers", providers).toString()
    }

    fun updateExternalProvider(name: String): String = synchronized(lock) {
        if (home == null) return NOT_READY
        if (!providers().containsKey(name)) return "provider not found: $name"
        providerUpdates[name] = System.currentTimeMillis()
        ""
    }

    /** Refreshes the geo databases in the core home whose names start with target (all when blank). */
    fun updateGeoData(target: String): String = synchronized(lock) {
        val dir = home ?: return NOT_READY
        val names = listOf("geoip.metadb", "ASN.mmdb", "GeoIP.dat", "GeoSite.dat")
            .filter { target.isBlank() || it.startsWith(target, ignoreCase = true) }
        if (names.isEmpty()) return "unknown geo data target: $target"
        val missing = names.filter { File(dir, it).length() <= 0L }
        if (missing.isNotEmpty()) return "geo data missing: ${missing.joinToString()}"
        names.forEach { File(dir, it).setLastModified(System.currentTimeMillis()) }
        ""
    }

    /** Times one request to the test URL; the proxy must be one the config names. */
    fun testDelay(json: String): String {
        val request = JSONObject(json)
        val proxyName = request.optString("proxy-name")
        synchronized(lock) {
            if (home == null) return error(NOT_READY)
            if (list("proxies").none { it["name"]?.toString() == proxyName }) return error("proxy not found: $proxyName")
        }
        val timeout = request.optInt("timeout", 5000)
        val startedAt = System.currentTimeMillis()
        return try {
            val connection = URL(request.optString("test-url")).openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            JSONObject().put("name", proxyName).put("delay", System.currentTimeMillis() - startedAt).toString()
        } catch (e: Exception) {
            error("${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun closeConnections(): String = synchronized(lock) { if (home == null) NOT_READY else "" }

    fun getRunTime(): String = synchronized(lock) {
        if (tunFd < 0) return ""
        JSONObject().put("startedAt", tunStartedAt).put("uptimeMs", System.currentTimeMillis() - tunStartedAt)
            .put("mode", state.optString("mode", "rule")).toString()
    }

    /** The tunnel settings BelneNexVpnService.startVpn reads, from the config's tun section and ports. */
    fun getAndroidVpnOptions(): String = synchronized(lock) {
        if (home == null) throw IllegalStateException(NOT_READY)
        val tun = config["tun"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val options = JSONObject()
        (tun["inet4-address"] as? List<*>)?.firstOrNull()?.let { options.put("ipv4Address", it.toString()) }
        (tun["inet6-address"] as? List<*>)?.firstOrNull()?.let { options.put("ipv6Address", it.toString()) }
        (tun["dns-server-address"])?.let { options.put("dnsServerAddress", it.toString()) }
        (config["mixed-port"] ?: config["port"])?.let { options.put("port", (it as Number).toInt()) }
        (tun["mtu"] as? Number)?.let { options.put("mtu", it.toInt()) }
        (tun["route-address"] as? List<*>)?.let { options.put("routeAddress", JSONArray(it)) }
        (tun["exclude-package"] as? List<*>)?.let { options.put("disallowApps", JSONArray(it)) }
        (tun["system-proxy"] as? Boolean)?.let { options.put("systemProxy", it) }
        (tun["allow-bypass"] as? Boolean)?.let { options.put("allowBypass", it) }
        options.toString()
    }

    /**
     * Runs the tunnel on fd until stopTun or an interrupt; the core's own outbound socket goes
     * through protect first so that it bypasses the tunnel.
     */
    fun startTun(fd: Int, protect: (Int) -> Boolean): String {
        synchronized(lock) {
            if (home == null) return NOT_READY
            if (fd < 0) return "invalid tun descriptor: $fd"
            tunFd = fd
            tunStartedAt = System.currentTimeMillis()
        }
        DatagramSocket().use { socket ->
            ParcelFileDescriptor.fromDatagramSocket(socket).use { outbound ->
                if (!protect(outbound.fd)) {
                    stopTun()
                    return "protect failed for outbound socket"
                }
            }
        }
        synchronized(lock) {
            try {
                while (tunFd == fd) lock.wait()
            } catch (e: InterruptedException) {
                if (tunFd == fd) stopTun()
            }
        }
        return ""
    }

    fun stopTun() {
        synchronized(lock) {
            if (tunFd >= 0) runCatching { ParcelFileDescriptor.adoptFd(tunFd).close() }
            tunFd = -1
            tunStartedAt = 0L
            lock.notifyAll()
        }
    }

    private fun list(key: String): List<Map<*, *>> = (config[key] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

    private fun providers(): Map<*, *> = config["proxy-providers"] as? Map<*, *> ?: emptyMap<Any, Any>()

    private fun error(message: String) = JSONObject().put("error", message).toString()
}
