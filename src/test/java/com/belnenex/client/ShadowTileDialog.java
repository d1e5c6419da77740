/*
 * Stands in for the system UI's add-tile dialog under Robolectric. Each add-tile request is
 * remembered and answered at once as accepted.
 */
package com.belnenex.client;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

/** The system UI's add-tile dialog, where the user accepts the tile (Robolectric never answers). */
@Implements(StatusBarManager.class)
public class ShadowTileDialog extends ShadowStatusBarManager {
    /**
     * The tile component of the latest request, kept statically so a test can check which tile
     * asked.
     */
    static ComponentName requested;

    @Implementation
    protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor, Consumer<Integer> callback) {
        requested = tile;
        // The answer runs on the caller's executor, so it reaches the app where a real dialog's
        // answer would.
        executor.execute(() -> callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
    }
}
