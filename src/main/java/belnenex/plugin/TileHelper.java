/*
 * Keeps the single TileSnapshot shown by the quick-settings tile, guarded by lock, plus a weak
 * reference to the live tile service. applyState normalizes a snapshot, stores it under the lock,
 * and then calls requestTileRefresh. That call pushes the stored state to the tile service if it
 * is still reachable, and always asks the system for a listening-state update. truncateNodeName,
 * usagePercent and buildStatusText turn a snapshot into the tile's text.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import com.belnenex.client.core.BelneNexTileService;

import java.lang.ref.WeakReference;

public abstract class TileHelper {
    /**
     * A weak reference does not keep the tile service object alive. Once it has been collected,
     * get returns null and the direct push is skipped.
     */
    public static WeakReference tileRef;
    public static final Object lock = new Object();
    /**
     * Starting state: not running, not starting, no node name, and zero traffic.
     */
    public static TileSnapshot state = new TileSnapshot(false, false, "", 0.0d, 0.0d);

    public static String truncateNodeName(TileSnapshot tileSnapshot) {
        Intrinsics.checkNotNullParameter(tileSnapshot, "state");
        String name = StringsKt.trim(tileSnapshot.nodeName).toString();
        Intrinsics.checkNotNullParameter(name, "<this>");
        // The name is trimmed, then cut to at most 24 characters. For example, a 30-character name
        // keeps its first 24 characters, and a blank name stays empty.
        return name.substring(0, Math.min(24, name.length()));
    }

    public static void updateRunning(Context context, boolean running) {
        TileSnapshot updated;
        Intrinsics.checkNotNullParameter(context, "context");
        synchronized (lock) {
            // Mask 28 (4+8+16) keeps nodeName, trafficUsedGb and trafficTotalGb from the stored
            // state. running comes from the argument. starting has no mask bit, so every running
            // change also clears starting.
            updated = TileSnapshot.copy$default(state, running, false, null, 0.0d, 0.0d, 28);
        }
        // applyState takes the lock itself, so it is called after the copy's synchronized block
        // has ended.
        applyState(context, updated);
    }

    public static void requestTileRefresh(Context context) {
        TileSnapshot tileSnapshot;
        Intrinsics.checkNotNullParameter(context, "context");
        WeakReference weakReference = tileRef;
        if (weakReference != null) {
            // The referenced service can be gone. The snapshot is then simply not pushed, but the
            // listening-state request below still runs.
            BelneNexTileService tileService = (BelneNexTileService) weakReference.get();
            if (tileService != null) {
                synchronized (lock) {
                    tileSnapshot = state;
                }
                tileService.applySnapshot(tileSnapshot);
            }
        }
        // Uses the application context and names BelneNexTileService, so the request does not
        // depend on the calling component.
        TileService.requestListeningState(context.getApplicationContext(), new ComponentName(context.getApplicationContext(), BelneNexTileService.class));
    }

    public static String buildStatusText(TileSnapshot tileSnapshot) {
        Intrinsics.checkNotNullParameter(tileSnapshot, "state");
        boolean running = tileSnapshot.running;
        String nodeName = truncateNodeName(tileSnapshot);
        Integer percent = usagePercent(tileSnapshot);
        boolean starting = tileSnapshot.starting;
        // Order of precedence: starting always wins, then running with name and percent, running
        // with name only, running with percent only, and finally the not-connected text. A stopped
        // state ignores the name and the usage.
        if (starting && !StringsKt.isBlank(nodeName)) {
            return "正在连接 · ".concat(nodeName);
        }
        if (starting) {
            return "正在连接";
        }
        if (running && !StringsKt.isBlank(nodeName) && percent != null) {
            return nodeName + " · 已用 " + percent + '%';
        }
        if (running && !StringsKt.isBlank(nodeName)) {
            return nodeName;
        }
        if (running && percent != null) {
            return "已用 " + percent + '%';
        }
        return "未连接";
    }

    public static Integer usagePercent(TileSnapshot tileSnapshot) {
        Intrinsics.checkNotNullParameter(tileSnapshot, "state");
        // A zero or negative total gives null, so no percentage is shown and the division below
        // never runs with a zero divisor.
        if (tileSnapshot.trafficTotalGb <= 0.0d) {
            return null;
        }
        // The percentage is truncated and clamped to 0..100. For example, used 2.99 of total 10
        // gives 29, and used 12 of total 10 gives 120, which is capped to 100.
        return Integer.valueOf(Math.min(100, Math.max(0, (int) ((tileSnapshot.trafficUsedGb / tileSnapshot.trafficTotalGb) * 100.0d))));
    }

    public static void applyState(Context context, TileSnapshot tileSnapshot) {
        Intrinsics.checkNotNullParameter(context, "context");
        synchronized (lock) {
            // A snapshot can never be starting and running at once: running clears starting.
            boolean starting = tileSnapshot.starting && !tileSnapshot.running;
            String nodeName = StringsKt.trim(tileSnapshot.nodeName).toString();
            double used = tileSnapshot.trafficUsedGb;
            // An infinite or NaN traffic value becomes 0, and a negative value is raised to 0. For
            // example, -3.0 is stored as 0.0.
            double safeUsed = !Double.isInfinite(used) && !Double.isNaN(used) ? Math.max(0.0d, used) : 0.0d;
            double total = tileSnapshot.trafficTotalGb;
            // Mask 1 keeps running from the incoming snapshot. The false passed here is ignored,
            // and every other field takes the normalized value.
            state = TileSnapshot.copy$default(tileSnapshot, false, starting, nodeName, safeUsed, !Double.isInfinite(total) && !Double.isNaN(total) ? Math.max(0.0d, total) : 0.0d, 1);
        }
        // Called after the lock is released; requestTileRefresh takes the same lock again to read
        // the state.
        requestTileRefresh(context);
    }
}
