/*
 * Robolectric tests that send the app's own commands through Page and check the reply and the side
 * effect. The side effect is checked on the shadowed activity, clipboard, preferences, package
 * manager or cache files. resolve returns the success object and reject returns the rejection
 * text. Commands that open system screens need addSystemScreens first. A test that must answer
 * such a screen itself posts the raw message and delivers the result by hand. autoResult sets the
 * answer a screen gives when the reply is awaited through resolve.
 */
package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import belnenex.plugin.TileHelper;
import belnenex.plugin.TileSnapshot;

import com.belnenex.client.core.BelneNexTileService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The plugin commands that the app answers itself, sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {
    /**
     * Reads the first item of the primary clip as text; it throws when nothing was copied, so call
     * it only after a successful copy.
     */
    private static String clipboard(Page page) {
        return page.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void tileStatusMoveTaskToBackAndStatus() throws Exception {
        Page page = new Page();
        // The node name has surrounding spaces and the total is an integer, so the expected
        // snapshot has the trimmed name and the total as 10.0.
        JSONObject tile = new JSONObject().put("running", true).put("nodeName", " HK 01 ").put("trafficUsedGb", 3.5).put("trafficTotalGb", 10);
        assertTrue(page.resolve("updateTileStatus", tile).getBoolean("ok"));
        assertEquals(new TileSnapshot(true, false, "HK 01", 3.5, 10.0), TileHelper.state);
        assertTrue(page.resolve("moveTaskToBack", null).getBoolean("ok"));
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        // With no VPN started, status reports running false and an empty runtimeStartedAt, yet
        // still includes safe-area insets.
        JSONObject status = page.resolve("status", null);
        assertFalse(status.getBoolean("running"));
        assertEquals("", status.getString("runtimeStartedAt"));
        assertTrue(status.getJSONObject("safeAreaInsets").has("statusBarTopPx"));
    }

    @Test
    public void openExternalUrlRewritesTelegramLinksAndRefusesOthers() throws Exception {
        Page page = new Page();
        // Spaces around the URL are trimmed before it is opened as a view intent with that data.
        assertTrue(page.resolve("openExternalUrl", new JSONObject().put("url", " https://example.com/a ")).getBoolean("ok"));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(page.activity).getNextStartedActivity().getData());
        // Stray @ signs are stripped from a t.me user name, which is then sent as a tg resolve URI
        // to the one package asserted below.
        page.resolve("openExternalUrl", new JSONObject().put("url", "https://t.me/@belne_nex@"));
        Intent user = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("tg://resolve?domain=belne_nex", user.getDataString());
        assertEquals("org.telegram.messenger", user.getPackage());
        // A leading + marks an invite, so the rest of the path becomes the invite parameter of a
        // tg join URI.
        page.resolve("openExternalUrl", new JSONObject().put("url", "https://telegram.me/+AbC123"));
        assertEquals("tg://join?invite=AbC123", shadowOf(page.activity).getNextStartedActivity().getDataString());
        // This t.me link is not rewritten; it goes out inside a chooser intent that wraps the
        // original link.
        page.resolve("openExternalUrl", new JSONObject().put("url", "https://t.me/abc"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("https://t.me/abc"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // A disallowed scheme is rejected with a message ending in that scheme, and a blank URL
        // gets a different message.
        assertEquals("不支持打开此类链接：ftp", page.reject("openExternalUrl", new JSONObject().put("url", "ftp://example.com")));
        assertEquals("外部链接无效", page.reject("openExternalUrl", new JSONObject().put("url", "  ")));
    }

    @Test
    public void logReadLogsAndCopyLogs() throws Exception {
        Page page = new Page();
        // The message holds token=abc, so the file must show it as token=[secret] after the ERROR
        // level.
        page.resolve("log", new JSONObject().put("level", "error").put("message", "token=abc failed"));
        // writeFile false keeps this message out of the file, which the contains check below
        // confirms.
        page.resolve("log", new JSONObject().put("message", "not in file").put("writeFile", false));
        JSONObject logs = page.resolve("readLogs", null);
        assertTrue(logs.getString("content"), logs.getString("content").endsWith(" ERROR BelneNexApp: token=[secret] failed\n"));
        assertFalse(logs.getString("content").contains("not in file"));
        assertFalse(logs.getBoolean("empty"));
        // copyLogs must report the same path as readLogs and put exactly the same content on the
        // clipboard.
        JSONObject copied = page.resolve("copyLogs", null);
        assertEquals(logs.getString("path"), copied.getString("path"));
        assertEquals(logs.getString("content"), clipboard(page));
    }

    @Test
    public void saveTextFileWritesThePickedDocument() throws Exception {
        Page page = new Page();
        // A whitespace-only export is rejected before any document picker opens.
        assertEquals("导出内容为空", page.reject("saveTextFile", new JSONObject().put("content", " ")));
        page.addSystemScreens();
        File target = new File(page.activity.getCacheDir(), "rules.txt");
        // Posted without waiting for a reply, because the test has to answer the picker itself
        // first.
        page.ipc.postMessage(Page.message("saveTextFile", new JSONObject().put("defaultFileName", "a/b:c.txt").put("content", "DOMAIN,x")));
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // Slash and colon in the suggested name become underscores, so a/b:c.txt is offered as
        // a_b_c.txt.
        assertEquals("a_b_c.txt", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The file is written after the picker result arrives, so the test polls until the file
        // holds exactly the content.
        Page.await(() -> target.exists() && new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).equals("DOMAIN,x"));
        // A canceled picker resolves rather than rejects, with canceled true.
        page.autoResult = Activity.RESULT_CANCELED;
        assertTrue(page.resolve("saveTextFile", new JSONObject().put("content", "x")).getBoolean("canceled"));
    }

    @Test
    @Config(shadows = ShadowTileDialog.class)
    public void requestAddTileAsksForTheTileService() throws Exception {
        Page page = new Page();
        // With ShadowTileDialog in place, the request must name BelneNexTileService, and the reply
        // reports status added.
        JSONObject reply = page.resolve("requestAddTile", null);
        assertTrue(reply.getBoolean("ok"));
        assertEquals("added", reply.getString("status"));
        assertEquals(BelneNexTileService.class.getName(), ShadowTileDialog.requested.getClassName());
    }

    @Test
    public void safeAreaInsetsAndDeviceDiagnostics() throws Exception {
        Page page = new Page();
        JSONObject insets = page.resolve("safeAreaInsets", null);
        // At density 1.0, pixel and dp values coincide in the inset fields.
        assertEquals(1.0, insets.getDouble("density"), 0.0);
        assertTrue(insets.has("navigationBarBottomPx"));
        JSONObject device = page.resolve("deviceDiagnostics", null);
        // The expected sdkInt is the API level the runner runs at, so it moves with the test SDK
        // configuration.
        assertEquals(35, device.getInt("sdkInt"));
        assertEquals("normal", device.getString("uiMode"));
        assertEquals("portrait", device.getString("orientation"));
        assertTrue(device.getInt("screenWidthPx") > 0);
        assertTrue(device.getJSONArray("supportedAbis").length() > 0);
    }

    @Test
    public void writeClipboard() throws Exception {
        Page page = new Page();
        assertTrue(page.resolve("writeClipboard", new JSONObject().put("text", "vmess://x")).getBoolean("ok"));
        assertEquals("vmess://x", clipboard(page));
        // An empty text is rejected rather than clearing the clipboard.
        assertEquals("剪贴板内容为空", page.reject("writeClipboard", new JSONObject().put("text", "")));
    }

    @Test
    public void secureStorageEncryptsAndMigratesLegacyValues() throws Exception {
        Page page = new Page();
        SharedPreferences preferences = page.activity.getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        page.resolve("secureStorageSet", new JSONObject().put("key", "auth.token").put("value", "s3cret"));
        // The stored preference must not contain the plain value, which shows it is encrypted
        // before saving.
        assertFalse(preferences.getString("auth.token", "").contains("s3cret"));
        assertEquals("s3cret", page.resolve("secureStorageGet", new JSONObject().put("key", "auth.token")).getString("value"));
        page.resolve("secureStorageRemove", new JSONObject().put("key", "auth.token"));
        // After removal the reply omits value rather than carrying an empty one.
        assertFalse(page.resolve("secureStorageGet", new JSONObject().put("key", "auth.token")).has("value"));
        // A legacy entry lives under the key plus __fallback, as JSON with type fallback and
        // Base64 data.
        String legacy = new JSONObject().put("type", "fallback").put("data", Base64.encodeToString("old".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).toString();
        preferences.edit().putString("legacy.__fallback", legacy).commit();
        // Reading the legacy key returns the decoded text and deletes the fallback entry. It also
        // rewrites the value under the plain key in the app-aes-gcm form. The second read shows
        // the migrated entry still decodes.
        assertEquals("old", page.resolve("secureStorageGet", new JSONObject().put("key", "legacy")).getString("value"));
        assertNull(preferences.getString("legacy.__fallback", null));
        assertTrue(preferences.getString("legacy", "").contains("app-aes-gcm"));
        assertEquals("old", page.resolve("secureStorageGet", new JSONObject().put("key", "legacy")).getString("value"));
        // A key containing a space is rejected.
        assertEquals("安全存储 key 无效", page.reject("secureStorageSet", new JSONObject().put("key", "a b").put("value", "x")));
    }

    @Test
    public void googleServicesStatusReportsInstalledPackages() throws Exception {
        Page page = new Page();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionName = "40.1";
        // Installing this package into the shadow package manager makes the first service entry
        // report installed with its versionName, while the second stays uninstalled.
        shadowOf(page.activity.getPackageManager()).installPackage(store);
        JSONObject playStore = page.resolve("googleServicesStatus", null).getJSONArray("services").getJSONObject(0);
        assertTrue(playStore.getBoolean("installed"));
        assertEquals("40.1", playStore.getString("versionName"));
        assertFalse(page.resolve("googleServicesStatus", null).getJSONArray("services").getJSONObject(1).getBoolean("installed"));
    }

    @Test
    public void installApkAsksForInstallPermissionThenOpensTheInstaller() throws Exception {
        Page page = new Page();
        File notApk = new File(page.activity.getCacheDir(), "update.zip");
        Files.write(notApk.toPath(), new byte[]{1});
        // The extension check runs first and ignores case: update.APK passes it and is rejected
        // only because the file does not exist yet.
        assertEquals("更新包不是 APK 文件", page.reject("installApk", new JSONObject().put("path", notApk.getPath())));
        File apk = new File(page.activity.getCacheDir(), "update.APK");
        assertEquals("APK 文件不存在", page.reject("installApk", new JSONObject().put("path", apk.getPath())));
        Files.write(apk.toPath(), new byte[]{1});
        // With install permission refused, installApk opens this package's unknown-sources
        // settings screen instead of the installer.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        page.addSystemScreens();
        page.ipc.postMessage(Page.message("installApk", new JSONObject().put("path", apk.getPath())));
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("package:com.belnenex.client", settings.intent.getDataString());
        // Permission is granted before the settings result returns. The flow then continues to the
        // installer with a FileProvider content URI and the APK MIME type.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(page.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.belnenex.client.fileprovider", installer.getData().getAuthority());
        // Once permission is already held, the command resolves with ok directly.
        assertTrue(page.resolve("installApk", new JSONObject().put("path", apk.getPath())).getBoolean("ok"));
    }
}
