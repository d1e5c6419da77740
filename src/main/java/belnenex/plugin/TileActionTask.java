/*
 * Runnable for plugin actions selected by an action code. Code 0 answers a pending start caller
 * with the running status. Code 1 stops the VPN. Code 2 starts the VPN from the tile. Any other
 * code is the start timeout, which tears the start down and rejects the pending caller.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.Core;
import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;

public final class TileActionTask implements Runnable {
    public final int $action;
    public final BelneNexCorePlugin this$0;

    public TileActionTask(BelneNexCorePlugin plugin, int action) {
        this.$action = action;
        this.this$0 = plugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$action) {
            case 0: {
                BelneNexCorePlugin plugin = this.this$0;
                JSObject buildRunningStatus = plugin.currentStatus(true);
                // The pending invoke is cleared before replying, so a later timeout or a repeat of
                // this action finds nothing to answer. Each start request is answered at most
                // once.
                Invoke invoke = plugin.pendingStartInvoke;
                if (invoke != null) {
                    plugin.pendingStartInvoke = null;
                    invoke.e(buildRunningStatus);
                    return;
                }
                return;
            }
            case 1: {
                BelneNexCorePlugin plugin = this.this$0;
                Intrinsics.checkNotNullParameter(plugin, "this$0");
                Log.i("BelneNexCore", "磁贴停止请求");
                plugin.stopVpn();
                return;
            }
            case 2: {
                BelneNexCorePlugin plugin = this.this$0;
                // A tile start is ignored while a start is already running or in progress, so
                // repeated taps do not start twice.
                if (plugin.running || plugin.vpnStarting) {
                    return;
                }
                Log.i("BelneNexCore", "磁贴启动请求");
                // The pending invoke is cleared because a tile start has no caller waiting for a
                // reply.
                plugin.pendingStartInvoke = null;
                plugin.startVpn();
                return;
            }
            default: {
                // Start timeout: tear everything down if the VPN is still not running
                BelneNexCorePlugin plugin = this.this$0;
                // Nothing is done if the VPN is already running, or if no start is pending at all
                // (no waiting invoke and vpnStarting false). For example, a timeout that fires
                // after a successful start returns here.
                if ((plugin.pendingStartInvoke == null && !plugin.vpnStarting) || plugin.running) {
                    return;
                }
                plugin.vpnStarting = false;
                // A null vpnService means the bind never completed. This picks the bind-timeout
                // message over the start-timeout one.
                String message = plugin.vpnService == null ? "VPN绑定超时" : "VPN启动超时";
                Log.e("BelneNexCore", message);
                // Teardown runs from the inside out. It stops the core tunnel, interrupts and
                // drops the worker thread, stops the VPN inside the service, then stops and
                // unbinds the service. Only then does it turn the tile off and reject the waiting
                // caller.
                Core.INSTANCE.stopTun();
                Thread thread = plugin.vpnThread;
                if (thread != null) {
                    thread.interrupt();
                }
                plugin.vpnThread = null;
                BelneNexVpnService vpnService = plugin.vpnService;
                if (vpnService != null) {
                    vpnService.stopVpn();
                }
                plugin.stopVpnService();
                plugin.unbindVpnService();
                TileHelper.updateRunning(plugin.activity, false);
                plugin.rejectPendingStart(null, message);
                return;
            }
        }
    }
}
