/*
 * Binder that carries a BelneNexVpnService reference. VpnServiceConnection casts the IBinder it
 * receives to this class to reach the service object directly.
 */
package belnenex.plugin;

import android.os.Binder;

import com.belnenex.client.core.BelneNexVpnService;

public final class VpnBinder extends Binder {
    public final BelneNexVpnService service;

    public VpnBinder(BelneNexVpnService service) {
        this.service = service;
    }
}
