/*
 * Drives the VPN start and stop path end to end through the page's ipc, a Robolectric VPN service
 * and the quick-settings tile. Each test builds a Page, sets the core up, connects the service and
 * answers the consent screen. It then checks the plug-in's fields, the shared tile state and the
 * device shadow's records. Start work finishes on other threads, so tests poll with Page.await. An
 * after-test hook stops any core still running so the next test begins idle.
 */
package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.quicksettings.Tile;

import belnenex.plugin.TileHelper;
import belnenex.plugin.TileSnapshot;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexTileService;
import com.belnenex.client.core.BelneNexVpnService;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VPN start and stop path, the VPN service and the quick-settings tile. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * The page of the running test, kept so the after-test hook can stop its core.
     */
    private Page page;

    /**
     * Setup comes first so the core has CONFIG, and the service is connected before any start so
     * bindService finds its binder; autoResult then accepts the consent screen for each later
     * post.
     */
    private Page started() throws Exception {
        page = new Page();
        page.setup(new JSONObject());
        page.connectService();
        page.autoResult = Activity.RESULT_OK;
        return page;
    }

    /** Waits until the start task has stored and started the tun thread, which it does after the start reply. */
    private void awaitTunThread() throws Exception {
        Page.await(() -> page.plugin().vpnThread != null && page.plugin().vpnThread.isAlive());
    }

    @After
    public void stopCore() throws Exception {
        // Stops only a running core, so tests that already stopped or were refused leave nothing
        // to undo.
        if (page != null && page.plugin().running) {
            page.resolve("stop", null);
        }
    }

    @Test
    public void startThroughConsentRunsTheTunnelAndStopReturnsToIdle() throws Exception {
        // The list is static and outlives earlier tests, so it is cleared before counting this
        // test's calls.
        ShadowVpnDevice.protectedSockets.clear();
        JSONObject status = started().resolve("start", null);
        assertTrue(status.getBoolean("running"));
        assertFalse(status.getString("runtimeStartedAt").isEmpty());
        JSONObject options = new JSONObject(status.getString("vpnOptions"));
        assertEquals(1400, options.getInt("mtu"));
        assertEquals(7890, options.getInt("port"));
        // The config's inet4-address and route-address reach the builder through the String
        // overloads.
        assertTrue(ShadowVpnDevice.lastConfig, ShadowVpnDevice.lastConfig.contains("172.19.0.1/30") && ShadowVpnDevice.lastConfig.contains("10.0.0.0/8"));
        assertTrue(ShadowVpnDevice.disallowedApps.contains("com.belnenex.client"));
        // Protect happens on the core's own thread after the start reply, so it is waited for
        // rather than asserted at once.
        Page.await(() -> !ShadowVpnDevice.protectedSockets.isEmpty());
        assertTrue(TileHelper.state.running);
        BelneNexVpnService service = page.service.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        JSONObject runtime = new JSONObject(page.resolve("status", new JSONObject().put("includeRuntime", true)).getString("runtime"));
        assertTrue(runtime.getLong("uptimeMs") >= 0);
        // A second start while running still resolves with running true.
        assertTrue(page.resolve("start", null).getBoolean("running"));
        assertFalse(page.resolve("stop", null).getBoolean("running"));
        assertFalse(TileHelper.state.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", page.resolve("status", new JSONObject().put("includeRuntime", true)).getString("runtime"));
    }

    @Test
    public void refusedConsentRejectsTheStart() throws Exception {
        started().autoResult = Activity.RESULT_CANCELED;
        assertEquals("用户未授权 VPN 权限", page.reject("start", null));
        assertFalse(page.plugin().vpnStarting);
    }

    @Test
    public void startThatNeverComesUpTimesOutAfterEightSeconds() throws Exception {
        // Holds establish until released, so the start never comes up within its time.
        ShadowVpnDevice.establishGate = new CountDownLatch(1);
        try {
            page = started();
            // Posted directly because no answer comes until the timeout, and the consent screen is
            // answered here by hand since the automatic answer lives inside post.
            page.ipc.postMessage(Page.message("start", null));
            shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            Page.await(() -> page.plugin().vpnService != null);
            // Advancing the main looper's clock 7 seconds leaves the start pending; one more
            // second, 8 in all, fires the rejection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertNotNull(page.plugin().pendingStartInvoke);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String script = shadowOf(page.webView).getLastEvaluatedJavascript();
            assertTrue(script, script.endsWith("(\"VPN启动超时\")"));
            assertNull(page.plugin().vpnService);
            assertFalse(TileHelper.state.running || TileHelper.state.starting);
        } finally {
            // Releasing the gate lets the thread blocked in establish go on, so it does not hang
            // after the test.
            ShadowVpnDevice.establishGate.countDown();
            ShadowVpnDevice.establishGate = null;
        }
        // The held start goes on once the system answers; it is stopped after the test.
        awaitTunThread();
    }

    @Test
    public void serviceTimeoutAndDestroyTearTheCoreDown() throws Exception {
        started().resolve("start", null);
        BelneNexCorePlugin plugin = page.plugin();
        awaitTunThread();
        // onTimeout tears the core down at once: running, tun thread and tile state are cleared
        // without a stop call.
        page.service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertFalse(plugin.running);
        assertNull(plugin.vpnThread);
        assertFalse(TileHelper.state.running);
        page.resolve("stop", null);
        // A new service controller is needed because the first service is not reused after the
        // timeout and stop.
        page.connectService();
        page.resolve("start", null);
        awaitTunThread();
        // Destroying the service clears the plug-in's service reference, running flag and start
        // time.
        page.service.destroy();
        assertNull(plugin.vpnService);
        assertFalse(plugin.running);
        assertEquals(0L, plugin.runtimeStartedAt);
    }

    @Test
    public void tileShowsStateAndATapStartsAndStops() throws Exception {
        started();
        // Forces the shared tile state to idle, since it is static and an earlier test may have
        // left it running.
        TileHelper.applyState(page.activity, new TileSnapshot(false, false, "", 0.0, 0.0));
        BelneNexTileService tile = Robolectric.buildService(BelneNexTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("未连接", tile.getQsTile().getSubtitle());
        tile.onClick();
        Page.await(() -> page.plugin().running && tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        // Waiting for the tun thread keeps the second tap's stop from racing the start task still
        // finishing.
        awaitTunThread();
        tile.onClick();
        Page.await(() -> !page.plugin().running);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
        // Stopping listening drops the tile reference held by TileHelper.
        assertNull(TileHelper.tileRef);
    }
}
