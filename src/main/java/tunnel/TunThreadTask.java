package tunnel;

import android.util.Log;

import belnenex.plugin.ProtectingFunction;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;
import com.belnenex.client.core.Core;

import kotlin.text.StringsKt;

/**
 * Runs the core's tunnel on the tun descriptor, on the tun thread. The core gets the service's
 * protect call, so its own sockets stay outside the tunnel.
 */
public final class TunThreadTask implements Runnable {
    public final int fd;
    public final BelneNexCorePlugin plugin;
    public final BelneNexVpnService vpnService;

    public TunThreadTask(int fd, BelneNexCorePlugin plugin, BelneNexVpnService vpnService) {
        this.fd = fd;
        this.plugin = plugin;
        this.vpnService = vpnService;
    }

    @Override
    public final void run() {
        String error = Core.INSTANCE.startTun(this.fd, new ProtectingFunction(0, this.vpnService));
        if (!StringsKt.isBlank(error)) {
            Log.e("BelneNexCore", "\u6838\u5fc3TUN\u8fd0\u884c\u5931\u8d25 error=" + BelneNexCorePlugin.redactSecrets(error));
        }
    }
}
