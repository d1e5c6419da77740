// Stand-in for the Rust bridge that Tauri generates into the app package (the host of this plug-in; no
// registry serves it): loads the app's native plug-in under the name the app's native side registers, runs
// the page's plugin commands on it and answers through the page's callbacks.
package com.belnenex.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Rust {
    public static final String PLUGIN_NAME = "belnenex-core";
    public static final String PLUGIN_CLASS = "com.belnenex.client.core.BelneNexCorePlugin";
    private static final Map<String, RustWebView> webViews = new HashMap<>();
    private static final Map<String, Object> plugins = new HashMap<>();

    private Rust() {
    }

    static void attach(Activity activity, RustWebView webView) {
        webViews.put(webView.getWebViewId(), webView);
        try {
            plugins.put(PLUGIN_NAME, Class.forName(PLUGIN_CLASS).getConstructor(Activity.class).newInstance(activity));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plugin " + PLUGIN_CLASS + " failed to load", e);
        }
    }

    /** Runs {"cmd":"plugin:<name>|<command>","callback":N,"error":M,"payload":{...}} on the main thread. */
    public static void ipc(String webViewId, String url, String message) {
        Handler main = new Handler(Looper.getMainLooper());
        Runnable call = () -> run(webViews.get(webViewId), message);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            main.post(call);
        }
    }

    private static void run(RustWebView webView, String message) {
        Invoke invoke;
        String cmd;
        try {
            JSONObject request = new JSONObject(message);
            JSONObject payload = request.optJSONObject("payload");
            invoke = new Invoke(new JSObject(payload == null ? "{}" : payload.toString()), webView,
                    request.getLong("callback"), request.getLong("error"));
            cmd = request.getString("cmd");
        } catch (Exception e) {
            return;
        }
        int bar = cmd.indexOf('|');
        Object plugin = cmd.startsWith("plugin:") && bar > 0 ? plugins.get(cmd.substring(7, bar)) : null;
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(cmd.substring(bar + 1), Invoke.class);
            } catch (NoSuchMethodException e) {
                method = null;
            }
        }
        // Only the @Command annotation gates the call in this stub, whereas Tauri also checks the
        // command against the permissions that the app's capabilities grant before any plug-in
        // method runs.
        if (method == null || !method.isAnnotationPresent(Command.class)) {
            invoke.c("command " + cmd + " not found");
            return;
        }
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            invoke.c(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            invoke.c(String.valueOf(e.getMessage()));
        }
    }
}
