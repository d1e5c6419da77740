/*
 * Keeps the system tile in step with shared state and turns taps into plugin work.
 * onStartListening registers this instance in TileHelper.tileRef, reads TileHelper.state under
 * TileHelper.lock, and paints it. onStopListening clears the reference only if it still points
 * here, so a newer instance stays registered. A tap is posted to the plugin's main handler, not
 * run on the service's own callback.
 */
package com.belnenex.client.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import belnenex.plugin.TileActionTask;
import belnenex.plugin.TileHelper;
import belnenex.plugin.TileSnapshot;

import com.belnenex.client.MainActivity;

import java.lang.ref.WeakReference;

/**
 * The quick-settings tile. While listening it is held in TileHelper.tileRef and shows
 * TileHelper.state; a tap stops or starts the VPN through the live plugin, or opens the app when
 * none is alive.
 */
public final class BelneNexTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        TileHelper.tileRef = new WeakReference<>(this);
        TileSnapshot snapshot;
        synchronized (TileHelper.lock) {
            snapshot = TileHelper.state;
        }
        applySnapshot(snapshot);
    }

    @Override
    public void onStopListening() {
        WeakReference ref = TileHelper.tileRef;
        if (ref != null && ref.get() == this) {
            TileHelper.tileRef = null;
        }
        super.onStopListening();
    }

    public final void applySnapshot(TileSnapshot snapshot) {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        // Starting counts as active, so the tile lights up before the VPN reports running.
        tile.setState(snapshot.running || snapshot.starting ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Subtitles need API 29; older systems show only the active or inactive state.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(TileHelper.buildStatusText(snapshot));
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        WeakReference<BelneNexCorePlugin> ref = BelneNexCorePlugin.pluginRef;
        BelneNexCorePlugin plugin = ref != null ? ref.get() : null;
        // A null pluginRef and a cleared reference both mean no live plugin, so the tap opens the
        // app instead.
        if (plugin == null) {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK; 67108864 is PendingIntent.FLAG_IMMUTABLE.
            Intent intent = new Intent(this, MainActivity.class).addFlags(268435456);
            // From API 34 the call takes a PendingIntent wrapping the same intent; below that it
            // takes the intent itself.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, intent, 67108864));
            } else {
                startActivityAndCollapse(intent);
            }
            return;
        }
        // Action 1 is chosen while running or still starting, 2 otherwise, so a tap during
        // start-up is handled like a tap while running.
        plugin.mainHandler.post(new TileActionTask(plugin, plugin.running || plugin.vpnStarting ? 1 : 2));
    }
}
