package com.belnenex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The page's side of the app under Robolectric: launches MainActivity, posts messages through
 * the page's ipc interface and waits for the script that answers each one.
 */
public final class Page {
    private static long nextId = 1;
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final RustWebView webView = activity.webView;
    public final Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
    public ServiceController<BelneNexVpnService> service;
    /** When set, an activity started for a result is answered with this code, as the user would. */
    public Integer autoResult;

    /** Creates the VPN service as Android does, with its consent screen, and hands its binder to bindService. */
    public BelneNexVpnService connectService() {
        Intent consent = new Intent().setComponent(new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        ShadowVpnService.setPrepareResult(consent);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        service = Robolectric.buildService(BelneNexVpnService.class).create().startCommand(0, 1);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BelneNexVpnService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    /** Adds the system's document picker and its "install unknown apps" screen, which Robolectric lacks. */
    public void addSystemScreens() throws Exception {
        IntentFilter picker = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT, "text/plain");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        IntentFilter unknownSources = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        unknownSources.addDataScheme("package");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("docs", "docs.Picker"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("docs", "docs.Picker"), picker);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "Settings"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "Settings"), unknownSources);
    }

    /**
     * What a system screen hands back when the user answers OK: the document picker a file under
     * target/ named after the title the app suggests; the unknown-sources screen allows installs.
     */
    private Intent okAnswer(Intent screen) {
        if (Intent.ACTION_CREATE_DOCUMENT.equals(screen.getAction())) {
            File file = new File("target", screen.getStringExtra(Intent.EXTRA_TITLE)).getAbsoluteFile();
            System.out.println("document picker -> " + file);
            return new Intent().setData(Uri.fromFile(file));
        }
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        return new Intent();
    }

    public static final String CONFIG = "mixed-port: 7890\nproxies:\n  - {name: hk-1, type: ss}\n  - {name: jp-1, type: ss}\n"
            + "proxy-groups:\n  - {name: Proxy, type: select, proxies: [hk-1, jp-1]}\n"
            + "proxy-providers:\n  sub: {type: http, path: ./sub.yaml}\n"
            + "tun:\n  mtu: 1400\n  inet4-address: [172.19.0.1/30]\n  route-address: [10.0.0.0/8]\n";

    public BelneNexCorePlugin plugin() {
        return BelneNexCorePlugin.pluginRef.get();
    }

    /** Sets the core up with CONFIG and the given selections. */
    public JSONObject setup(JSONObject selectedMap) throws Exception {
        return resolve("setup", new JSONObject().put("configYaml", CONFIG).put("selectedMap", selectedMap));
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static String message(String command, JSONObject payload) throws Exception {
        long id = nextId;
        nextId += 2;
        return new JSONObject().put("cmd", "plugin:" + Rust.PLUGIN_NAME + "|" + command).put("callback", id)
                .put("error", id + 1).put("payload", payload == null ? new JSONObject() : payload).toString();
    }

    /** Posts the message and returns the script that answers it, or null after the timeout. */
    public String post(String message, long timeoutMs) throws Exception {
        JSONObject request = new JSONObject(message);
        String resolved = "window[\"_" + request.optLong("callback") + "\"](";
        String rejected = "window[\"_" + request.optLong("error") + "\"](";
        ipc.postMessage(message);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = autoResult == null ? null : shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(activity).receiveResult(started.intent, autoResult, autoResult == Activity.RESULT_OK ? okAnswer(started.intent) : new Intent());
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && (script.startsWith(resolved) || script.startsWith(rejected))) {
                return script;
            }
            Thread.sleep(5);
        }
        return null;
    }

    /** Sends a command; returns what the page's resolve callback got, failing on a rejection. */
    public JSONObject resolve(String command, JSONObject payload) throws Exception {
        String script = post(message(command, payload), 15000);
        if (script == null || script.startsWith("window[\"_" + (nextId - 1) + "\"](")) {
            throw new AssertionError(command + " did not resolve: " + script);
        }
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** Sends a command; returns the message the page's reject callback got, failing on a resolve. */
    public String reject(String command, JSONObject payload) throws Exception {
        String script = post(message(command, payload), 15000);
        if (script == null || !script.startsWith("window[\"_" + (nextId - 1) + "\"](")) {
            throw new AssertionError(command + " did not reject: " + script);
        }
        return new JSONObject("{\"m\":" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "}").getString("m");
    }

}
