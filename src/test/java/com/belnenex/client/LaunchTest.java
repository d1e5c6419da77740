/*
 * Robolectric tests of MainActivity's launch and its IPC path. They cover the theme and WebView
 * settings, the external-link bridge, and raw IPC messages answered through window callbacks. They
 * also check back handling on TV and off TV, plus the tag builder and permission helper.
 */
package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsThemeAndConfiguresTheWebView() {
        Page page = new Page();
        // The theme is compared as a raw resource id, so this number must follow any change to the
        // generated id.
        assertEquals(2131755637, (int) ReflectionHelpers.callInstanceMethod(page.activity, "getThemeResId"));
        // Text zoom 100 renders the page without the system font scale.
        assertEquals(100, page.webView.getSettings().getTextZoom());
        assertTrue(shadowOf(page.webView).getJavascriptInterface("BelneNexExternalLinks") instanceof BelneNexExternalLinkBridge);
        // DOCUMENT_START_SCRIPT is not supported here, so the bridge script runs in the current document.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("__BELNENEX_EXTERNAL_LINK_BRIDGE_INSTALLED__"));
    }

    @Test
    public void pageIpcReachesThePluginAndAnswersThePage() throws Exception {
        Page page = new Page();
        // callback 1 and error 2 name the page's success and failure functions, so a resolved
        // command calls window _1 with the JSON result.
        String reply = page.post("{\"cmd\":\"plugin:" + Rust.PLUGIN_NAME + "|log\",\"callback\":1,\"error\":2,"
                + "\"payload\":{\"level\":\"warn\",\"message\":\"hello\\nworld\"}}", 10000);
        assertEquals("window[\"_1\"]({\"ok\":true})", reply);
        File log = page.plugin().getLogFile();
        // In the file, the newline becomes a space and warn is written as WARNING. The test polls
        // because the write finishes after the reply.
        Page.await(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("WARNING BelneNexApp: hello world\n"));
        // An unknown command answers through the error function _4.
        String unknown = page.post("{\"cmd\":\"plugin:" + Rust.PLUGIN_NAME + "|nothing\",\"callback\":3,\"error\":4,\"payload\":{}}", 10000);
        assertTrue(unknown, unknown.startsWith("window[\"_4\"]("));
    }

    @Test
    public void externalLinkBridgeOpensOnlyAllowedLinks() {
        Page page = new Page();
        BelneNexExternalLinkBridge bridge = (BelneNexExternalLinkBridge) shadowOf(page.webView).getJavascriptInterface("BelneNexExternalLinks");
        // Spaces are trimmed, and http(s) and mailto links open as view intents.
        bridge.open("  https://example.com/pay?x=1 ");
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/pay?x=1"), opened.getData());
        bridge.open("mailto:someone@example.com");
        assertEquals("mailto", shadowOf(page.activity).getNextStartedActivity().getData().getScheme());
        // The app's own tauri.localhost origin, javascript: URLs and blank input start nothing, so
        // no further activity is queued.
        bridge.open("http://TAURI.localhost/index.html");
        bridge.open("javascript:alert(1)");
        bridge.open("   ");
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvBackGoesBackInTheWebViewThenMovesTaskToBack() {
        Page page = new Page();
        // With no history, back sends the task to the background.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        shadowOf(page.webView).pushEntryToHistory("http://tauri.localhost/");
        shadowOf(page.webView).pushEntryToHistory("http://tauri.localhost/settings");
        // With two history entries, back calls goBack on the WebView once.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        // On TV an onBackInvokedCallback is set, and destroying the activity clears it.
        assertTrue(ReflectionHelpers.getField(page.activity, "onBackInvokedCallback") != null);
        page.controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(page.activity, "onBackInvokedCallback"));
    }

    @Test
    public void noBackHandlerOffTv() {
        Page page = new Page();
        // Off TV neither an enabled back callback nor an onBackInvokedCallback is registered.
        assertFalse(page.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        assertNull(ReflectionHelpers.getField(page.activity, "onBackInvokedCallback"));
    }

    @Test
    public void buildTagAndHasAllPermissions() {
        // With no parts the tag is the bare Tauri; parts are appended after slashes.
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/a/b", Logger.Companion.buildTag("a", "b"));
        Page page = new Page();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        // An empty permission list counts as all granted.
        assertTrue(PermissionHelper.hasAllPermissions(page.activity, new String[0]));
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PermissionHelper.hasAllPermissions(page.activity, notifications));
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PermissionHelper.hasAllPermissions(page.activity, notifications));
    }
}
