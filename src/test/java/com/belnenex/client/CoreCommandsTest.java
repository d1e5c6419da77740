/*
 * Robolectric tests of the core-backed commands. Each test runs setup through Page first, then
 * checks the core's replies and its rejection texts. Several replies arrive as JSON strings that
 * must be parsed again. The groups helper parses getProxyGroups and copies the first group's
 * current proxy into a top-level Proxy field, so a selection check needs one lookup.
 */
package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnenex.client.core.Core;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin commands that the core backs, sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class CoreCommandsTest {
    private static JSONObject groups(Page page) throws Exception {
        JSONObject reply = new JSONObject(page.resolve("getProxyGroups", null).getString("groups"));
        return reply.put("Proxy", reply.getJSONArray("groups").getJSONObject(0).getString("now"));
    }

    @Test
    public void setupCopiesGeoDataAndHandsStateToTheCore() throws Exception {
        Page page = new Page();
        File home = new File(page.activity.getFilesDir(), "mihomo");
        // Passing Proxy jp-1 to setup must preselect jp-1. Setup must also copy all four geo files
        // into the core's home folder with non-zero size.
        assertTrue(page.setup(new JSONObject().put("Proxy", "jp-1")).getBoolean("ok"));
        for (String name : new String[]{"geoip.metadb", "ASN.mmdb", "GeoIP.dat", "GeoSite.dat"}) {
            assertTrue(name, new File(home, name).length() > 0);
        }
        assertEquals("jp-1", groups(page).getString("Proxy"));
        // A YAML sequence instead of a mapping is rejected with the core's message.
        String error = page.reject("setup", new JSONObject().put("configYaml", "- not a mapping"));
        assertEquals("config is not a YAML mapping", error);
    }

    @Test
    public void setModeUpdatesTheConfigOrFallsBackToSetMode() throws Exception {
        Page page = new Page();
        page.setup(new JSONObject());
        // The mode is trimmed and lowercased, so " Global " comes back as global.
        assertEquals("global", page.resolve("setMode", new JSONObject().put("mode", " Global ")).getString("mode"));
        assertEquals("global", groups(page).getString("mode"));
        // Removing belnenexUpdateConfig from the core's exports forces the fallback through
        // setMode. The finally block adds it back so later tests see the full export list.
        Core.INSTANCE.getExports().remove("belnenexUpdateConfig");
        try {
            assertEquals("direct", page.resolve("setMode", new JSONObject().put("mode", "direct")).getString("mode"));
            assertEquals("direct", groups(page).getString("mode"));
        } finally {
            Core.INSTANCE.getExports().add("belnenexUpdateConfig");
        }
        assertEquals("unknown mode: fast", page.reject("setMode", new JSONObject().put("mode", "fast")));
    }

    @Test
    public void groupsAndChangeProxy() throws Exception {
        Page page = new Page();
        page.setup(new JSONObject());
        JSONObject group = groups(page).getJSONArray("groups").getJSONObject(0);
        assertEquals("Proxy", group.getString("name"));
        // After a plain setup, the group's current proxy is hk-1.
        assertEquals("hk-1", group.getString("now"));
        assertTrue(page.resolve("changeProxy", new JSONObject().put("groupName", "Proxy").put("proxyName", "jp-1")).getBoolean("ok"));
        assertEquals("jp-1", groups(page).getString("Proxy"));
        // Choosing a proxy that is not in the group is rejected with the core's message.
        assertEquals("proxy us-1 is not in group Proxy",
                page.reject("changeProxy", new JSONObject().put("groupName", "Proxy").put("proxyName", "us-1")));
    }

    @Test
    public void externalProvidersListAndUpdate() throws Exception {
        Page page = new Page();
        page.setup(new JSONObject());
        JSONArray providers = new JSONObject(page.resolve("getExternalProviders", null).getString("providers")).getJSONArray("providers");
        assertEquals("sub", providers.getJSONObject(0).getString("name"));
        // updatedAt starts at 0 and must become positive after updateExternalProvider.
        assertEquals(0L, providers.getJSONObject(0).getLong("updatedAt"));
        assertTrue(page.resolve("updateExternalProvider", new JSONObject().put("providerName", "sub")).getBoolean("ok"));
        providers = new JSONObject(page.resolve("getExternalProviders", null).getString("providers")).getJSONArray("providers");
        assertTrue(providers.getJSONObject(0).getLong("updatedAt") > 0L);
        assertEquals("provider not found: other", page.reject("updateExternalProvider", new JSONObject().put("providerName", "other")));
    }

    @Test
    public void updateGeoDataAnswersFromTheCore() throws Exception {
        Page page = new Page();
        page.setup(new JSONObject());
        // The reply passes through GeoDataResult kind 0: a blank core reply resolves with ok true,
        // while other text becomes the rejection.
        assertTrue(page.resolve("updateGeoData", new JSONObject().put("target", "GeoSite")).getBoolean("ok"));
        assertEquals("unknown geo data target: maps", page.reject("updateGeoData", new JSONObject().put("target", "maps")));
    }

    @Test
    public void updateConfigAndCloseConnections() throws Exception {
        Page page = new Page();
        page.setup(new JSONObject());
        // updateConfig takes a nested config object; mode direct must show in the groups reply,
        // and an unknown mode is rejected.
        assertTrue(page.resolve("updateConfig", new JSONObject().put("config", new JSONObject().put("mode", "direct"))).getBoolean("ok"));
        assertEquals("direct", groups(page).getString("mode"));
        assertEquals("unknown mode: none", page.reject("updateConfig", new JSONObject().put("config", new JSONObject().put("mode", "none"))));
        assertTrue(page.resolve("closeConnections", null).getBoolean("ok"));
    }

    @Test
    public void testDelayTimesARequestToTheTestUrl() throws Exception {
        // A local HTTP server on a free port answers every request with 204, giving testDelay a
        // target without outside network access.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Page page = new Page();
            page.setup(new JSONObject());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
            // The delay reply is itself a JSON string holding the proxy name and a non-negative
            // delay.
            JSONObject delay = new JSONObject(page.resolve("testDelay",
                    new JSONObject().put("proxyName", "hk-1").put("testUrl", url).put("timeout", 3000)).getString("delay"));
            assertEquals("hk-1", delay.getString("name"));
            assertTrue(delay.getLong("delay") >= 0);
            String error = page.reject("testDelay", new JSONObject().put("proxyName", "xx").put("testUrl", url));
            // Unlike the other rejections here, testDelay's error is JSON with an error field.
            assertEquals("proxy not found: xx", new JSONObject(error).getString("error"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
