/*
 * Runs the device VPN tunnel as a foreground service and hands its file descriptor to the caller.
 * onStartCommand posts an ongoing notification first, and later calls to
 * showForegroundNotification replace it. startVpn turns a JSON options string into
 * VpnService.Builder settings, establishes the tunnel and returns the detached descriptor.
 * onTimeout and onDestroy reset the shared state in the plugin object only when that plugin still
 * points to this instance.
 */
package com.belnenex.client.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.belnenex.client.MainActivity
import compat.ForegroundHelper
import org.json.JSONArray
import org.json.JSONObject
import belnenex.plugin.TileHelper
import belnenex.plugin.VpnBinder

/**
 * One id is used both to create the channel and to build every notification, so all updates go to
 * the same low-importance channel.
 */
private const val CHANNEL_ID = "belnenex_vpn"

class BelneNexVpnService : VpnService() {
    /**
     * Every onBind returns this same binder, which is built around this service instance.
     */
    val binder = VpnBinder(this)

    override fun onBind(intent: Intent): IBinder {
        Log.i("BelneNexVpnService", "VPN服务绑定回调")
        return binder
    }

    /**
     * Uses foreground id 1 on every call, so a repeated call replaces the notification instead of
     * adding one. A null progress shows no bar.
     */
    fun showForegroundNotification(title: String, content: String, progress: Int?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when it is missing, so later calls reuse it.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
        val mainIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT lets repeated calls reuse one PendingIntent.
        // FLAG_IMMUTABLE is required on recent Android releases.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setNumber(0)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(applicationInfo.icon)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // Values above 100 are capped, so a progress of 130 shows a full bar out of 100.
        progress?.also { notification.setProgress(100, it.coerceAtMost(100), false) }
        val builtNotification = notification.build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundHelper.startForeground(this, builtNotification)
            } else {
                startForeground(1, builtNotification)
            }
        } catch (e: Throwable) {
            Log.e(
                "BelneNexVpnService",
                "前台通知启动失败，尝试兼容模式 errorType=${e.javaClass.simpleName} error=${e.message ?: ""}"
            )
            // Before Android 14 the error goes to the caller. On 14 and later a plain
            // startForeground is tried once more, and a failure there also goes to the caller.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) throw e
            // Fall back to the plain foreground start on Android 14+
            startForeground(1, builtNotification)
        }
    }

    fun startVpn(optionsJson: String): Int {
        Log.i("BelneNexVpnService", "VPN服务启动 optionsLength=${optionsJson.length}")
        val options = JSONObject(optionsJson.takeIf { !it.isBlank() } ?: "{}")
        val builder = Builder()
        val ipv4Address = options.optString("ipv4Address", "172.19.0.1/30")
        val ipv6Address = options.optString("ipv6Address", "")
        val dnsAddress = options.optString("dnsServerAddress", "172.19.0.2")
        val httpPort = options.optInt("port", 7890)
        val mtu = options.optInt("mtu", 1500)
        val routeAddresses = options.optJSONArray("routeAddress") ?: JSONArray().put("0.0.0.0/0")
        builder.addAddressCidr(ipv4Address)
        // A bad IPv6 address is ignored, which leaves the tunnel with IPv4 only.
        if (!ipv6Address.isBlank()) runCatching { builder.addAddressCidr(ipv6Address) }
        for (index in 0 until routeAddresses.length()) {
            val cidrParts = routeAddresses.optString(index).split("/")
            if (cidrParts[0].isBlank()) continue
            // A plain host address without a prefix length is routed as that single host.
            val hostPrefix = if (cidrParts[0].contains(':')) 128 else 32
            builder.addRoute(cidrParts[0], cidrParts.getOrNull(1)?.toIntOrNull() ?: hostPrefix)
        }
        builder.addDnsServer(dnsAddress)
        builder.setMtu(mtu)
        val appLabel = "${applicationInfo.loadLabel(packageManager)}"
        builder.setSession(appLabel.takeIf { it.isNotBlank() } ?: "BelneNex")
        // The app's own package is always excluded, so it is skipped in the list below. Packages
        // that are not installed make addDisallowedApplication throw, and these are logged and
        // skipped.
        builder.addDisallowedApplication(packageName)
        val disallowedApps = options.optJSONArray("disallowApps") ?: JSONArray()
        for (index in 0 until disallowedApps.length()) {
            val packageName = disallowedApps.optString(index)
            if (packageName.isBlank() || packageName == this.packageName) continue
            runCatching { builder.addDisallowedApplication(packageName) }
                .onSuccess { Log.i("BelneNexVpnService", "VPN排除应用已添加") }
                .onFailure { Log.w("BelneNexVpnService", "VPN排除应用跳过") }
        }
        builder.setBlocking(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundHelper.configureBuilder(builder)
            // The system proxy is set only on Android Q and later, and it points at loopback on
            // the configured port.
            if (options.optBoolean("systemProxy", false)) {
                ForegroundHelper.setSystemProxy(
                    builder,
                    ProxyInfo.buildDirectProxy("127.0.0.1", httpPort)
                )
            }
        }
        if (options.optBoolean("allowBypass", false)) {
            builder.allowBypass()
        }
        // establish returns null when VPN permission has not been granted or was revoked.
        val pfd = builder.establish()
            ?: throw IllegalStateException("系统拒绝建立 VPN")
        // After detachFd the ParcelFileDescriptor no longer owns the descriptor, so the caller
        // must close the returned int.
        val fd = pfd.detachFd()
        Log.i("BelneNexVpnService", "VPN已建立 fd=$fd")
        return fd
    }

    fun stopVpn() {
        Log.i("BelneNexVpnService", "VPN停止")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()
    }

    /**
     * State is cleared only when the plugin still references this instance, so a stale service
     * cannot reset a newer one. stopSelf(startId) runs in either case.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("BelneNexVpnService", "VPN前台服务超时 startId=$startId fgsType=$fgsType")
        val plugin = BelneNexCorePlugin.pluginRef?.get()
        if (plugin != null && plugin.vpnService === this) {
            Log.w("BelneNexCore", "VPN前台服务超时，停止核心 startId=$startId fgsType=$fgsType")
            Core.stopTun()
            plugin.vpnThread?.interrupt()
            plugin.vpnThread = null
            plugin.vpnStarting = false
            plugin.running = false
            plugin.runtimeStartedAt = 0L
            TileHelper.updateRunning(plugin.activity, false)
            plugin.rejectPendingStart(null, "VPN前台服务超时")
        }
        stopSelf(startId)
    }

    /**
     * Each start command posts a placeholder notification. START_STICKY asks the system to
     * recreate the service after it is killed, in which case intent may be null; intent is unused
     * here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("BelneNexVpnService", "VPN服务启动命令 startId=$startId")
        val appLabel = "${applicationInfo.loadLabel(packageManager)}"
        val safeLabel = appLabel.takeIf { it.isNotBlank() } ?: "BelneNex"
        showForegroundNotification(safeLabel, "正在准备加速服务", null)
        return START_STICKY
    }

    override fun onDestroy() {
        Log.w("BelneNexVpnService", "VPN服务销毁")
        val plugin = BelneNexCorePlugin.pluginRef?.get()
        if (plugin != null && plugin.vpnService === this) {
            Log.w("BelneNexCore", "当前VPN服务实例已销毁")
            plugin.vpnService = null
            // vpnService is cleared in every case, but the tunnel is stopped only if it was
            // running or still starting.
            if (plugin.running || plugin.vpnStarting) {
                Core.stopTun()
                plugin.vpnThread?.interrupt()
                plugin.vpnThread = null
                plugin.vpnStarting = false
                plugin.running = false
                plugin.runtimeStartedAt = 0L
                TileHelper.updateRunning(plugin.activity, false)
                plugin.rejectPendingStart(null, "VPN服务已停止")
            }
        }
        super.onDestroy()
    }

    fun Builder.addAddressCidr(address: String) {
        val parts = address.split("/")
        addAddress(parts[0], parts.getOrNull(1)?.toIntOrNull() ?: 32)
    }
}
