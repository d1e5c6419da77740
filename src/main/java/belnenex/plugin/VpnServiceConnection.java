/*
 * Tracks the plugin's binding to the VPN service. On connect, it records the bound state and the
 * service instance, and continues a start that is waiting. On disconnect, it clears the service
 * and resets every running and starting field, rejects any waiting start caller, and turns the
 * tile off.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belnenex.client.core.BelneNexCorePlugin;

public final class VpnServiceConnection implements ServiceConnection {
    public final BelneNexCorePlugin this$0;

    public VpnServiceConnection(BelneNexCorePlugin plugin) {
        this.this$0 = plugin;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        Intrinsics.checkNotNullParameter(iBinder, "binder");
        Log.i("BelneNexCore", "VPN服务已连接");
        BelneNexCorePlugin plugin = this.this$0;
        plugin.serviceBound = true;
        // The cast requires the bound service to hand back a VpnBinder; any other IBinder type
        // throws here.
        plugin.vpnService = ((VpnBinder) iBinder).service;
        // The core is started only if a start is in progress. A bind that happens without a start
        // request just stores the service reference.
        if (plugin.vpnStarting) {
            plugin.startCoreWhenReady();
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        Log.w("BelneNexCore", "VPN服务断开");
        BelneNexCorePlugin plugin = this.this$0;
        plugin.serviceBound = false;
        plugin.vpnService = null;
        // A disconnect fails any start caller still waiting, with a service-disconnected message.
        this.this$0.rejectPendingStart(null, "VPN服务断开");
        BelneNexCorePlugin current = this.this$0;
        current.vpnStarting = false;
        current.running = false;
        // The start time is zeroed along with the flags. A status read after this, such as
        // StatusReplyTask, sees the service as stopped.
        this.this$0.runtimeStartedAt = 0L;
        TileHelper.updateRunning(this.this$0.activity, false);
    }
}
