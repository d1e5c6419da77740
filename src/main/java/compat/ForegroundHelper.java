package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.ProxyInfo;
import android.net.VpnService;

import androidx.core.app.ServiceCompat;

/**
 * Calls that need newer APIs than the service's minimum: the typed foreground start (API 34) and
 * the VPN builder's metered flag and HTTP proxy (API 29).
 */
public final class ForegroundHelper {
    public static void startForeground(Service service, Notification notification) {
        // Id 1, as the plain fallback uses, so both paths update the same notification.
        ServiceCompat.startForeground(service, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void configureBuilder(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void setSystemProxy(VpnService.Builder builder, ProxyInfo proxy) {
        builder.setHttpProxy(proxy);
    }
}
