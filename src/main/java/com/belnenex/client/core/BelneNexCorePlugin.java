/*
 * Exposes native Android operations to the Tauri frontend as @Command methods: proxy-core control
 * through Core.INSTANCE, VPN start and stop, quick-tile and notification state, external links,
 * log files, encrypted key-value storage, APK installation and window insets. Starting the VPN
 * runs start, then an optional permission round trip through vpnPermissionResult, then startVpn,
 * which starts and binds BelneNexVpnService and hands off to startCoreWhenReady once vpnService is
 * set. The fields running, vpnStarting, pendingStartInvoke, vpnService and serviceBound carry that
 * state between commands, activity callbacks and worker threads, and stopVpn resets all of them.
 * Slow work goes to daemon threads, logExecutor, workerExecutor or the main-thread handler.
 */
package com.belnenex.client.core;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.belnenex.tasks.TaskRunnable;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import callbacks.PluginCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import belnenex.plugin.CoreSetupTask;
import belnenex.plugin.DeviceInfoTask;
import belnenex.plugin.NamedThreadFactory;
import belnenex.plugin.NetworkProbeTask;
import belnenex.plugin.RedactingReplacer;
import belnenex.plugin.RunTimeStatsTask;
import belnenex.plugin.ShortcutAddCallback;
import belnenex.plugin.TileActionTask;
import belnenex.plugin.TileHelper;
import belnenex.plugin.TileSnapshot;
import belnenex.plugin.VpnServiceConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;

import result.SizePair;

@TauriPlugin
public final class BelneNexCorePlugin extends Plugin {
    /**
     * Points at the most recently constructed plugin; each constructor call replaces it, and being
     * a weak reference it does not keep the plugin alive by itself.
     */
    public static volatile WeakReference<BelneNexCorePlugin> pluginRef;
    /**
     * Lower-case schemes openExternalUrl accepts; a URI whose scheme is absent or outside this set
     * is refused before any intent is built.
     */
    public static final Set allowedSchemes = SetsKt.setOf(new String[]{"http", "https", "tg", "alipay", "weixin", "mailto", "tel"});
    /**
     * Hosts that isTelegramLink accepts after lower-casing, and only for http and https links.
     */
    public static final Set telegramHosts = SetsKt.setOf(new String[]{"t.me", "telegram.me", "telegram.dog"});
    /**
     * Client packages tried in this order for a rewritten tg: link before openExternalUrl falls
     * back to an intent with no package set.
     */
    public static final List telegramPackages = CollectionsKt.listOf(new String[]{"org.telegram.messenger", "org.thunderdog.challegram"});
    public static final List webViewPackages = CollectionsKt.listOf(new String[]{"com.google.android.webview", "com.android.webview",
            "com.android.chrome", "com.google.android.webview.beta", "com.google.android.webview.dev"});
    public static final Regex telegramDomainRegex = new Regex("[A-Za-z0-9_]{5,32}");
    public static final AtomicInteger logThreadCounter = new AtomicInteger(1);
    /**
     * One worker thread runs tasks one at a time in submission order, so file appends from log()
     * and the tasks of readLogs and copyLogs never overlap.
     */
    public static final ExecutorService logExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final AtomicInteger workerThreadCounter = new AtomicInteger(1);
    /**
     * Up to 50 threads run at once; testDelay submits each probe here, so many delay tests proceed
     * in parallel and any beyond 50 wait in the queue.
     */
    public static final ExecutorService workerExecutor = Executors.newFixedThreadPool(50, new NamedThreadFactory(1));
    /**
     * Pairs of bundled asset path and destination file name that syncGeoData copies into the core
     * home directory.
     */
    public static final SizePair[] geoDataAssets = {new SizePair("geodata/geoip.metadb", "geoip.metadb"),
            new SizePair("geodata/ASN.mmdb", "ASN.mmdb"), new SizePair("geodata/GeoIP.dat", "GeoIP.dat"),
            new SizePair("geodata/GeoSite.dat", "GeoSite.dat")};
    public BelneNexVpnService vpnService;
    /**
     * Set by startVpn and cleared when the core start is handed off, when the attempt fails, or by
     * stopVpn; while it is true, start refuses a second attempt.
     */
    public boolean vpnStarting;
    /**
     * The start command's invoke, held from start until rejectPendingStart consumes it; while it
     * is non-null, start also refuses a second attempt.
     */
    public Invoke pendingStartInvoke;
    /**
     * Interrupted and cleared by stopVpn.
     */
    public Thread vpnThread;
    /**
     * Checked in startVpn so the service is bound only once, and cleared by unbindVpnService after
     * unbinding.
     */
    public boolean serviceBound;
    /**
     * Volatile, so a write on one thread is seen by reads on others; the status command reads
     * running and runtimeStartedAt before handing them to a worker thread.
     */
    public volatile boolean running;
    public volatile boolean tunActive;
    /**
     * Reported by buildStatus only while running and positive; stopVpn resets it to 0.
     */
    public volatile long runtimeStartedAt;
    public final Activity activity;
    /**
     * Included in every status payload; it starts as the empty string.
     */
    public String vpnOptions;
    /**
     * Posts work to the main looper; status, safeAreaInsets, deviceDiagnostics and the delayed
     * tile task in startVpn use it.
     */
    public final Handler mainHandler;
    public final Lazy bridge;
    public final VpnServiceConnection serviceConnection;

    /**
     * Registers this instance in pluginRef and asks TileHelper to refresh the tile as soon as the
     * plugin exists, before the service connection object is created.
     */
    public BelneNexCorePlugin(Activity app) {
        super(app);
        this.activity = app;
        this.vpnOptions = "";
        this.mainHandler = new Handler(Looper.getMainLooper());
        PluginCallback callback = new PluginCallback(3, this);
        this.bridge = LazyKt.lazy(callback);
        pluginRef = new WeakReference<>(this);
        Log.i("BelneNexCore", "核心插件初始化");
        TileHelper.requestTileRefresh(app);
        this.serviceConnection = new VpnServiceConnection(this);
    }

    @Command
    public final void setup(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        File filesDir = this.activity.getFilesDir();
        String defaultHome = FilesKt.resolve(filesDir, "mihomo").getAbsolutePath();
        String homeValue = args.b("homeDir", defaultHome);
        File home = new File(homeValue != null ? homeValue : defaultHome);
        String homePath = home.getAbsolutePath();
        String configValue = args.b("configYaml", "");
        String configYaml = configValue != null ? configValue : "";
        String externalControllerValue = args.b("externalController", "127.0.0.1:9090");
        String externalController = externalControllerValue != null ? externalControllerValue : "127.0.0.1:9090";
        JSObject selectedMap;
        // A selectedMap that cannot be read as an object becomes an empty object instead of
        // failing the whole setup.
        try {
            selectedMap = args.a("selectedMap", new JSObject());
        } catch (Throwable e) {
            selectedMap = new JSObject();
        }
        JSONObject optJSONObject = args.optJSONObject("customRuleConfig");
        JSONObject customRuleConfig = optJSONObject != null ? optJSONObject : new JSONObject();
        JSONObject optJSONObject2 = args.optJSONObject("chainProxyConfig");
        JSONObject chainProxyConfig = optJSONObject2 != null ? optJSONObject2 : new JSONObject();
        JSONArray optJSONArray = args.optJSONArray("dnsNameservers");
        JSONArray dnsNameservers = optJSONArray != null ? optJSONArray : new JSONArray();
        JSONArray optJSONArray2 = args.optJSONArray("dnsProxyServerNameservers");
        JSONArray dnsProxyServerNameservers = optJSONArray2 != null ? optJSONArray2 : new JSONArray();
        // selectedMap goes through its string form to become a plain JSONObject. Example: a call
        // with no arguments gives mode rule, an empty selected-node-name, dnsOverride false,
        // dnsIpv6 true, dnsMode fast, and empty objects and arrays for the rule, chain and
        // nameserver entries.
        String stateJson = new JSONObject().put("mode", args.optString("mode", "rule")).put("selected-node-name", args.optString("selectedNodeName", "")).put("selected-map", new JSONObject(selectedMap.toString())).put("custom-rule-config", customRuleConfig).put("chain-proxy-config", chainProxyConfig).put("dnsOverride", args.optBoolean("dnsOverride", false)).put("dnsIpv6", args.optBoolean("dnsIpv6", true)).put("dnsMode", args.optString("dnsMode", "fast")).put("dnsNameservers", dnsNameservers).put("dnsProxyServerNameservers", dnsProxyServerNameservers).toString();
        Thread thread = new Thread(new CoreSetupTask(configYaml, this, home, homePath, externalController, stateJson, invoke));
        thread.setName("BelneNexSetupThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Handles three states. If running, the invoke gets currentStatus(true). If a start is already
     * under way, it gets currentStatus(false) and the earlier attempt is left alone. Otherwise the
     * invoke is stored and the VPN permission is checked; VpnService.prepare returns null when
     * permission is already granted, so startVpn runs at once.
     */
    @Command
    public final void start(Invoke invoke) {
        Log.i("BelneNexCore", "核心启动命令收到");
        if (this.running) {
            invoke.e(currentStatus(true));
        } else if (this.vpnStarting || this.pendingStartInvoke != null) {
            invoke.e(currentStatus(false));
        } else {
            // Stored before the permission check, so every failure branch below, and
            // vpnPermissionResult, can find it through rejectPendingStart.
            this.pendingStartInvoke = invoke;
            Intent prepareIntent = VpnService.prepare(this.activity);
            if (prepareIntent != null) {
                Log.i("BelneNexCore", "请求VPN权限");
                // When no activity can handle the permission intent, the attempt ends with the
                // BELNENEX_ANDROID_VPN_AUTH_UI_MISSING prefix, which lets the frontend tell this
                // case apart from a refusal.
                if (this.activity.getPackageManager().resolveActivity(prepareIntent, 0) == null) {
                    this.vpnStarting = false;
                    Log.e("BelneNexCore", "VPN权限界面不可用 intent=" + prepareIntent);
                    rejectPendingStart(invoke, "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:系统缺少 VPN 授权界面，无法授权加速服务");
                    return;
                }
                try {
                    // The last argument matches the name of the @ActivityCallback method
                    // vpnPermissionResult, which carries the start on once the permission screen
                    // returns.
                    b(invoke, prepareIntent, "vpnPermissionResult");
                    return;
                } catch (Exception e) {
                    this.vpnStarting = false;
                    Log.e("BelneNexCore", "VPN权限请求失败 " + describeError(e));
                    String message = e.getMessage();
                    rejectPendingStart(invoke, "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:VPN 权限请求失败："
                            .concat(message == null ? "无法打开授权界面" : message));
                    return;
                }
            }
            // Reached only when prepare returned null; the stored invoke stays pending until the
            // start completes or is ended.
            startVpn();
            Log.i("BelneNexCore", "核心启动命令已接受");
        }
    }

    /**
     * Tears the VPN down synchronously through stopVpn, which also ends any pending start, and
     * then gives back the stopped status.
     */
    @Command
    public final void stop(Invoke invoke) {
        Log.i("BelneNexCore", "核心停止命令收到");
        stopVpn();
        Log.i("BelneNexCore", "核心停止命令完成");
        invoke.e(currentStatus(false));
    }

    /**
     * Normalizes the mode by trimming and lower-casing, so ' Global ' becomes 'global'; a missing
     * mode means global.
     */
    @Command
    public final void setMode(Invoke invoke) throws JSONException {
        String modeValue = invoke.a().b("mode", "global");
        if (modeValue == null) {
            modeValue = "global";
        }
        String mode = StringsKt.trim(modeValue).toString().toLowerCase(Locale.ROOT);
        Log.i("BelneNexCore", "核心模式命令收到 mode=".concat(mode));
        String json = new JSONObject().put("mode", mode).toString();
        Core core = Core.INSTANCE;
        // The mode goes first through the general config update. Only an error text containing
        // 'belnenexUpdateConfig not found', matched case-sensitively, switches to Core.setMode;
        // any other error is reported as it is. A blank string from either call counts as success.
        String updateError = core.updateConfig(json);
        if (StringsKt.contains(updateError, "belnenexUpdateConfig not found", false)) {
            Log.w("BelneNexCore", "核心配置更新不可用 fallback=setMode error=" + redactSecrets(updateError));
            updateError = core.setMode(mode);
        }
        String error = updateError;
        if (StringsKt.isBlank(error)) {
            Log.i("BelneNexCore", "核心模式切换完成 mode=".concat(mode));
            invoke.e(new JSObject().put("mode", mode));
        } else {
            Log.e("BelneNexCore", "核心模式切换失败 error=" + redactSecrets(error));
            invoke.c(error);
        }
    }

    /**
     * The Core reply is treated as an error when, after leading whitespace is removed, it begins
     * exactly with {"error". For example '  {"error":"x"}' takes the error branch, while '{
     * "error":"x"}' with a space does not match and is passed on as the groups value.
     */
    @Command
    public final void getProxyGroups(Invoke invoke) {
        String groups = Core.INSTANCE.getProxyGroups();
        if (StringsKt.startsWith(StringsKt.trimStart(groups).toString(), "{\"error\"", false)) {
            Log.e("BelneNexCore", "核心读取分流组失败 error=" + redactSecrets(groups));
            invoke.c(groups);
        } else {
            invoke.e(new JSObject().put("groups", groups));
        }
    }

    /**
     * Builds {"group-name":…,"proxy-name":…}, with empty strings for missing names, and treats a
     * blank reply from Core as success.
     */
    @Command
    public final void changeProxy(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String groupName = args.b("groupName", "");
        JSONObject put = new JSONObject().put("group-name", groupName == null ? "" : groupName);
        String proxyName = args.b("proxyName", "");
        if (proxyName == null) {
            proxyName = "";
        }
        String payload = put.put("proxy-name", proxyName).toString();
        String error = Core.INSTANCE.changeProxy(payload);
        if (StringsKt.isBlank(error)) {
            invoke.e(new JSObject().put("ok", true));
        } else {
            Log.e("BelneNexCore", "核心切换节点失败 error=" + redactSecrets(error));
            invoke.c(error);
        }
    }

    /**
     * Uses the same error test as getProxyGroups: text beginning with {"error" after leading
     * whitespace is the error branch, and anything else is returned under providers.
     */
    @Command
    public final void getExternalProviders(Invoke invoke) {
        String providers = Core.INSTANCE.getExternalProviders();
        if (StringsKt.startsWith(StringsKt.trimStart(providers).toString(), "{\"error\"", false)) {
            Log.e("BelneNexCore", "核心读取Provider失败 error=" + redactSecrets(providers));
            invoke.c(providers);
        } else {
            invoke.e(new JSObject().put("providers", providers));
        }
    }

    @Command
    public final void updateExternalProvider(Invoke invoke) throws JSONException {
        String providerInput = invoke.a().b("providerName", "");
        String providerName = providerInput != null ? providerInput : "";
        // The provider name stays out of both log lines, which print a fixed placeholder instead.
        Log.i("BelneNexCore", "核心Provider更新命令收到 provider=[provider]");
        String error = Core.INSTANCE.updateExternalProvider(providerName);
        if (StringsKt.isBlank(error)) {
            Log.i("BelneNexCore", "核心Provider更新完成 provider=[provider]");
            invoke.e(new JSObject().put("ok", true));
        } else {
            Log.e("BelneNexCore", "核心Provider更新失败 error=" + redactSecrets(error));
            invoke.c(error);
        }
    }

    /**
     * Runs the update on a daemon thread through NetworkProbeTask, passing the target (empty when
     * absent) and this plugin; the command returns before the update ends.
     */
    @Command
    public final void updateGeoData(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String target = "";
        String targetInput = args.b("target", "");
        if (targetInput != null) {
            target = targetInput;
        }
        Log.i("BelneNexCore", "核心Geo数据更新命令收到 target=".concat(target));
        Thread thread = new Thread(new NetworkProbeTask(target, this, invoke, 1));
        thread.setName("BelneNexGeoDataUpdateThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends the config argument as JSON text, or an empty object when it is missing; a blank
     * result counts as success.
     */
    @Command
    public final void updateConfig(Invoke invoke) throws JSONException {
        String config = invoke.a().a("config", new JSObject()).toString();
        String error = Core.INSTANCE.updateConfig(config);
        if (StringsKt.isBlank(error)) {
            invoke.e(new JSObject().put("ok", true));
            return;
        }
        Log.e("BelneNexCore", "核心配置更新失败 error=" + redactSecrets(error));
        invoke.c(error);
    }

    /**
     * Merges plugin state with the caller's: the tile shows running if either this plugin or the
     * argument says so, and connecting only while a start is under way and the plugin is not yet
     * running. nodeName defaults to empty and the traffic figures to 0.0. The notification is
     * refreshed too, which does nothing unless a service is set and a start or run is active.
     */
    @Command
    public final void updateTileStatus(Invoke invoke) throws JSONException {
        JSONObject args = invoke.a();
        boolean isRunning = this.running || args.optBoolean("running", false);
        boolean isConnecting = this.vpnStarting && !this.running;
        String nodeName = args.optString("nodeName", "");
        double trafficUsedGb = args.optDouble("trafficUsedGb", 0.0);
        double trafficTotalGb = args.optDouble("trafficTotalGb", 0.0);
        TileSnapshot snapshot = new TileSnapshot(isRunning, isConnecting, nodeName, trafficUsedGb, trafficTotalGb);
        TileHelper.applyState(this.activity, snapshot);
        refreshNotification(this.vpnService);
        invoke.e(new JSObject().put("ok", true));
    }

    @Command
    public final void moveTaskToBack(Invoke invoke) {
        this.activity.moveTaskToBack(true);
        invoke.e(new JSObject().put("ok", true));
    }

    /**
     * Without includeRuntime the work is posted to the main thread. With it, running,
     * runtimeStartedAt and vpnOptions are read here once, so RunTimeStatsTask on its daemon thread
     * works from one consistent snapshot even if a stop changes the fields meanwhile.
     */
    @Command
    public final void status(Invoke invoke) throws JSONException {
        if (!invoke.a().optBoolean("includeRuntime", false)) {
            this.mainHandler.post(new DeviceInfoTask(invoke, this, 0));
            return;
        }
        boolean isRunning = this.running;
        long startedAt = this.runtimeStartedAt;
        String options = this.vpnOptions;
        Thread thread = new Thread(new RunTimeStatsTask(this, isRunning, invoke, startedAt, options));
        thread.setName("BelneNexStatusThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A missing or non-integer timeout falls back to 5000. The payload
     * {"proxy-name","test-url","timeout"} is logged only after redactSecrets, and the probe runs
     * on workerExecutor so many tests can proceed side by side.
     */
    @Command
    public final void testDelay(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        int timeout;
        try {
            timeout = args.getInt("timeout");
        } catch (Throwable th) {
            timeout = 5000;
        }
        String proxyName = args.b("proxyName", "");
        JSONObject put = new JSONObject().put("proxy-name", proxyName == null ? "" : proxyName);
        String testUrl = args.b("testUrl", "");
        if (testUrl == null) {
            testUrl = "";
        }
        String payload = put.put("test-url", testUrl).put("timeout", timeout).toString();
        Log.i("BelneNexCore", "核心测速命令收到 payload=" + redactSecrets(payload));
        NetworkProbeTask networkProbeTask = new NetworkProbeTask(payload, this, invoke, 0);
        workerExecutor.execute(networkProbeTask);
    }

    /**
     * A blank Core reply counts as success; any other text is logged in redacted form and passed
     * back unchanged.
     */
    @Command
    public final void closeConnections(Invoke invoke) {
        String error = Core.INSTANCE.closeConnections();
        if (StringsKt.isBlank(error)) {
            invoke.e(new JSObject().put("ok", true));
        } else {
            Log.e("BelneNexCore", "核心连接清理失败 error=" + redactSecrets(error));
            invoke.c(error);
        }
    }

    /**
     * Accepts only trimmed, non-blank URLs whose lower-cased scheme is in allowedSchemes. http and
     * https links to telegramHosts are rewritten to tg: URIs, tried against each telegramPackages
     * entry, then against any handler, then shown in a chooser for the original link. Every other
     * link gets one plain VIEW intent.
     */
    @Command
    public final void openExternalUrl(Invoke invoke) throws JSONException {
        String urlInput = invoke.a().b("url", "");
        String url = urlInput != null ? StringsKt.trim(urlInput).toString() : null;
        if (url == null) {
            url = "";
        }
        if (StringsKt.isBlank(url)) {
            invoke.c("外部链接无效");
            return;
        }
        Uri parsed;
        // A parse failure gets the same invalid-link reply as a blank URL.
        try {
            parsed = Uri.parse(url);
        } catch (Throwable th) {
            parsed = null;
        }
        if (parsed == null) {
            invoke.c("外部链接无效");
            return;
        }
        String scheme = parsed.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        // A URL with no scheme gives null, which is not in the set, so 'example.com' is refused
        // with 'unknown' as the scheme.
        if (!CollectionsKt.contains(allowedSchemes, lowerScheme)) {
            invoke.c("不支持打开此类链接：".concat(lowerScheme == null ? "unknown" : lowerScheme));
            return;
        }
        boolean isTelegramLink = isTelegramLink(parsed);
        Activity activity = this.activity;
        if (isTelegramLink) {
            Uri telegramUri = null;
            if (isTelegramLink(parsed)) {
                List pathSegments = parsed.getPathSegments();
                // Only the first path segment is used; a link with no path leaves telegramUri null
                // and goes straight to the chooser.
                String part = pathSegments.isEmpty() ? null : (String) pathSegments.get(0);
                if (part != null) {
                    // A segment starting with '+' is treated as an invite code; anything else as a
                    // user name.
                    if (!part.startsWith("+")) {
                        // Strip leading and trailing '@' from the user name segment
                        int startIndex = 0;
                        int endIndex = part.length() - 1;
                        while (startIndex <= endIndex && part.charAt(startIndex) == '@') {
                            startIndex++;
                        }
                        while (endIndex >= startIndex && part.charAt(endIndex) == '@') {
                            endIndex--;
                        }
                        String domain = part.substring(startIndex, endIndex + 1);
                        if (!telegramDomainRegex.matches(domain)) {
                            domain = null;
                        }
                        if (domain != null) {
                            telegramUri = new Uri.Builder().scheme("tg").authority("resolve")
                                    .appendQueryParameter("domain", domain).build();
                        }
                    } else {
                        String invite = part;
                        if (invite.startsWith("+")) {
                            invite = invite.substring(1);
                        }
                        if (StringsKt.isBlank(invite)) {
                            invite = null;
                        }
                        if (invite != null) {
                            telegramUri = new Uri.Builder().scheme("tg").authority("join")
                                    .appendQueryParameter("invite", invite).build();
                        }
                    }
                }
            }
            boolean opened = false;
            if (telegramUri != null) {
                // The first package for which startActivity does not throw is used; a client that
                // is not installed throws and the loop moves to the next one.
                for (Object item : telegramPackages) {
                    String packageName = (String) item;
                    try {
                        Intent intent = buildViewIntent(telegramUri);
                        intent.setPackage(packageName);
                        activity.startActivity(intent);
                        opened = true;
                        break;
                    } catch (Throwable th) {
                        // try the next Telegram client
                    }
                }
                // Without a package set, the tg: intent goes to whichever handler the system
                // resolves.
                if (!opened) {
                    try {
                        activity.startActivity(buildViewIntent(telegramUri));
                        opened = true;
                    } catch (Throwable th) {
                        // fall back to the chooser below
                    }
                }
            }
            if (!opened) {
                // The last resort is a chooser for the original web link.
                try {
                    // The chooser wraps the original http or https link, not the tg: form, and the
                    // chooser intent carries its own FLAG_ACTIVITY_NEW_TASK.
                    Intent chooser = Intent.createChooser(buildViewIntent(parsed), null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(chooser);
                    opened = true;
                } catch (Throwable th) {
                    opened = false;
                }
            }
            if (opened) {
                invoke.e(new JSObject().put("ok", true));
            } else {
                invoke.c("打开 Telegram 失败：未找到可用应用");
            }
            return;
        }
        // For other links, a missing handler makes startActivity throw; the exception message, or
        // a default text when it is null, goes into the error reply.
        Intent intent = buildViewIntent(parsed);
        try {
            activity.startActivity(intent);
            invoke.e(new JSObject().put("ok", true));
        } catch (Throwable e) {
            Log.e("BelneNexCore", "打开外部链接失败 " + describeError(e));
            String message = e.getMessage();
            invoke.c("打开外部链接失败：".concat(message == null ? "没有可用应用" : message));
        }
    }

    /**
     * Queued on logExecutor, so it runs only after every log task submitted before it has
     * finished.
     */
    @Command
    public final void copyLogs(Invoke invoke) {
        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(this, invoke, 4);
        logExecutor.execute(deviceInfoTask);
    }

    @Command
    public final void readLogs(Invoke invoke) {
        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(this, invoke, 2);
        logExecutor.execute(deviceInfoTask);
    }

    /**
     * Maps the level: 'warn' and 'warning' become warning, 'debug' and 'error' keep their names,
     * and anything else, including an unknown value, becomes info. Matching is on the lower-cased
     * input, so 'WARN' also gives warning.
     */
    @Command
    public final void log(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String level = "info";
        String levelInput = args.b("level", "info");
        if (levelInput == null) {
            levelInput = "info";
        }
        String messageInput = args.b("message", "");
        if (messageInput == null) {
            messageInput = "";
        }
        boolean writeFile = args.optBoolean("writeFile", true);
        String normalizedLevel = levelInput.toLowerCase(Locale.ROOT);
        switch (normalizedLevel) {
            case "warn":
                level = "warning";
                break;
            case "debug":
                level = "debug";
                break;
            case "error":
                level = "error";
                break;
            case "warning":
                level = "warning";
                break;
            default:
                break;
        }
        // The message is redacted before it reaches either logcat or the file.
        String message = redactSecrets(messageInput);
        switch (level) {
            case "debug":
                Log.d("BelneNexApp", message);
                break;
            case "error":
                Log.e("BelneNexApp", message);
                break;
            case "warning":
                Log.w("BelneNexApp", message);
                break;
            default:
                Log.i("BelneNexApp", message);
                break;
        }
        if (writeFile) {
            // Line breaks fold to single spaces so one call writes one file line. Example: message
            // 'a\r\nb' at level warn becomes '<timestamp> WARNING BelneNexApp: a b' followed by a
            // newline.
            Pattern compile = Pattern.compile("[\\r\\n]+");
            String replaceAll = compile.matcher(message).replaceAll(" ");
            String safeMessage = StringsKt.trim(replaceAll).toString();
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            String upperCase = level.toUpperCase(Locale.ROOT);
            String line = timestamp + ' ' + upperCase + " BelneNexApp: " + safeMessage + '\n';
            // The append is queued on logExecutor, so file writes keep the order of calls and the
            // command does not wait for the disk.
            logExecutor.execute(new TaskRunnable(4, this, line));
        }
        invoke.e(new JSObject().put("ok", true));
    }

    @Command
    public final void saveTextFile(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String nameInput = args.b("defaultFileName", "rules.txt");
        if (nameInput == null) {
            nameInput = "rules.txt";
        }
        String fileName = StringsKt.trim(nameInput).toString();
        Pattern compile = Pattern.compile("[\\\\/:*?\"<>|]");
        String safeName = compile.matcher(fileName).replaceAll("_");
        if (StringsKt.isBlank(safeName)) {
            safeName = "rules.txt";
        }
        String content = args.b("content", "");
        if (content == null) {
            content = "";
        }
        if (StringsKt.isBlank(content)) {
            invoke.c("导出内容为空");
            return;
        }
        Intent saveIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
        saveIntent.addCategory("android.intent.category.OPENABLE");
        saveIntent.setType("text/plain");
        saveIntent.putExtra("android.intent.extra.TITLE", safeName);
        try {
            b(invoke, saveIntent, "saveTextFileResult");
        } catch (Throwable e) {
            Log.e("BelneNexCore", "打开规则保存位置选择器失败 " + describeError(e));
            String message = e.getMessage();
            invoke.c("打开保存位置选择器失败：".concat(message == null ? "系统文件选择器不可用" : message));
        }
    }

    /**
     * The content is read again from the command's arguments, because the picker result carries
     * only the chosen URI.
     */
    @ActivityCallback
    public final void saveTextFileResult(Invoke invoke, ActivityResult result) throws JSONException {
        // Any result other than RESULT_OK resolves with canceled=true instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            invoke.e(new JSObject().put("ok", false).put("canceled", true));
            return;
        }
        Intent data = result.getData();
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            invoke.c("保存位置无效");
            return;
        }
        JSObject args = invoke.a();
        String contentInput = args.b("content", "");
        String content = contentInput != null ? contentInput : "";
        Throwable failure = null;
        // Mode 'wt' opens the document for writing with truncation, so a longer existing file
        // keeps no trailing bytes. The stream is closed before the result is reported, and a null
        // stream is turned into an exception so it takes the same failure branch.
        try (OutputStream stream = this.activity.getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) {
                throw new IllegalStateException("无法打开目标文件");
            }
            stream.write(content.getBytes(Charsets.UTF_8));
            stream.flush();
        } catch (Throwable th) {
            failure = th;
        }
        if (failure == null) {
            invoke.e(new JSObject().put("ok", true).put("uri", uri.toString()));
            return;
        }
        Log.e("BelneNexCore", "规则文件写入失败 " + describeError(failure));
        String message = failure.getMessage();
        invoke.c("规则文件写入失败：".concat(message == null ? "写入失败" : message));
    }

    /**
     * StatusBarManager.requestAddTileService needs API 33, so older releases get status
     * 'unsupported' at once. buildResult sets ok only for 'added' and 'already_added', so every
     * reply built in this method has ok false; the outcome of a request that does go out is left
     * to ShortcutAddCallback.
     */
    @Command
    public final void requestAddTile(Invoke invoke) {
        if (Build.VERSION.SDK_INT < 33) {
            invoke.e(buildResult("unsupported", "Android 13 以下不支持主动添加快捷磁贴"));
            return;
        }
        Activity activity = this.activity;
        StatusBarManager manager = activity.getSystemService(StatusBarManager.class);
        if (manager == null) {
            invoke.e(buildResult("unsupported", "系统未提供快捷磁贴添加服务"));
            return;
        }
        CharSequence label = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        Icon icon = Icon.createWithResource(activity, activity.getApplicationInfo().icon);
        try {
            manager.requestAddTileService(new ComponentName(activity.getApplicationContext(), BelneNexTileService.class), label, icon, activity.getMainExecutor(), new ShortcutAddCallback(invoke, this));
        } catch (Throwable e) {
            Log.w("BelneNexCore", "快捷磁贴添加请求异常 " + describeError(e));
            String message = e.getMessage();
            invoke.e(buildResult("unsupported", message == null ? "快捷磁贴添加请求失败" : message));
        }
    }

    /**
     * Posted through mainHandler, so the task runs on the main thread, where view and window state
     * can be read.
     */
    @Command
    public final void safeAreaInsets(Invoke invoke) {
        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(invoke, this, 1);
        this.mainHandler.post(deviceInfoTask);
    }

    /**
     * Also posted to the main thread, with a different DeviceInfoTask mode.
     */
    @Command
    public final void deviceDiagnostics(Invoke invoke) {
        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(invoke, this, 3);
        this.mainHandler.post(deviceInfoTask);
    }

    /**
     * Blank text is refused. A missing clipboard service is turned into an exception so it shares
     * the failure branch, which logs the details but replies with a fixed message.
     */
    @Command
    public final void writeClipboard(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String textInput = args.b("text", "");
        String text = textInput != null ? textInput : "";
        if (StringsKt.isBlank(text)) {
            invoke.c("剪贴板内容为空");
            return;
        }
        Throwable failure = null;
        try {
            Context applicationContext = this.activity.getApplicationContext();
            ClipboardManager clipboard = applicationContext.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                throw new IllegalStateException("系统剪贴板不可用");
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("BelneNex", text));
        } catch (Throwable th) {
            failure = th;
        }
        if (failure != null) {
            Log.w("BelneNexCore", "写入系统剪贴板失败 " + describeError(failure));
            invoke.c("写入系统剪贴板失败");
        } else {
            invoke.e(new JSObject().put("ok", true));
        }
    }

    /**
     * Reads in two stages: first the encrypted entry under key, then, if that is absent, blank or
     * fails to decrypt, the legacy entry under key + '.__fallback'. A legacy value is returned
     * only after it has been re-encrypted under key and the legacy entry removed; if that step
     * fails, the value is dropped. When nothing is found the reply is an object with no value
     * field.
     */
    @Command
    public final void secureStorageGet(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String keyInput = args.b("key", "");
        String key = keyInput != null ? keyInput : "";
        if (!isValidStorageKey(key)) {
            invoke.c("安全存储 key 无效");
            return;
        }
        // All three storage commands use the same private preferences file.
        SharedPreferences preferences = this.activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        JSObject response = new JSObject();
        String payload = preferences.getString(key, null);
        if (payload != null && !StringsKt.isBlank(payload)) {
            String value;
            try {
                value = decryptValue(payload);
            } catch (Throwable e) {
                value = null;
                Log.w("BelneNexCore", "安全存储加密读取失败，尝试读取旧版数据 key=[storage-key] " + describeError(e));
            }
            if (value != null) {
                response.put("value", value);
                invoke.e(response);
                return;
            }
        }
        // Also reached when the encrypted entry exists but cannot be decrypted, for example after
        // getOrCreateKey has replaced a key file it could not read.
        String fallbackPayload = preferences.getString(key.concat(".__fallback"), null);
        if (fallbackPayload != null) {
            String legacyValue;
            try {
                legacyValue = decodeFallbackPayload(fallbackPayload);
            } catch (Throwable e) {
                legacyValue = null;
                Log.w("BelneNexCore", "旧安全存储数据读取失败 key=[storage-key] " + describeError(e));
            }
            if (legacyValue != null) {
                boolean migrated;
                try {
                    String encrypted = encryptValue(legacyValue);
                    // apply writes asynchronously, so the migrated value is returned without
                    // waiting for the disk write.
                    preferences.edit().putString(key, encrypted).remove(key.concat(".__fallback")).apply();
                    migrated = true;
                } catch (Throwable e) {
                    migrated = false;
                    Log.e("BelneNexCore", "旧安全存储数据迁移失败，拒绝继续使用旧数据 key=[storage-key] " + describeError(e));
                }
                if (migrated) {
                    Log.i("BelneNexCore", "旧安全存储数据已迁移到稳定加密存储 key=[storage-key]");
                    response.put("value", legacyValue);
                }
            }
        }
        invoke.e(response);
    }

    /**
     * A missing value is stored as an empty string. Writing the encrypted entry also removes the
     * legacy '.__fallback' entry, so a later read cannot fall back to an older value.
     */
    @Command
    public final void secureStorageSet(Invoke invoke) throws JSONException {
        JSObject args = invoke.a();
        String keyInput = args.b("key", "");
        String key = keyInput != null ? keyInput : "";
        String valueInput = args.b("value", "");
        String value = valueInput != null ? valueInput : "";
        if (!isValidStorageKey(key)) {
            invoke.c("安全存储 key 无效");
            return;
        }
        SharedPreferences preferences = this.activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        try {
            String encrypted = encryptValue(value);
            preferences.edit().putString(key, encrypted).remove(key.concat(".__fallback")).apply();
            invoke.e(new JSObject().put("ok", true));
        } catch (Throwable e) {
            Log.e("BelneNexCore", "安全存储写入失败 key=[storage-key] " + describeError(e));
            String message = e.getMessage();
            invoke.c("安全存储写入失败：".concat(message == null ? "加密失败" : message));
        }
    }

    /**
     * Removes both the encrypted and the legacy entry; removing a key that is absent still replies
     * ok.
     */
    @Command
    public final void secureStorageRemove(Invoke invoke) throws JSONException {
        String keyInput = invoke.a().b("key", "");
        String key = keyInput != null ? keyInput : "";
        if (!isValidStorageKey(key)) {
            invoke.c("安全存储 key 无效");
            return;
        }
        this.activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE).edit().remove(key)
                .remove(key.concat(".__fallback")).apply();
        invoke.e(new JSObject().put("ok", true));
    }

    /**
     * Reports three fixed packages through buildServiceInfo, each with installed, enabled and
     * version fields.
     */
    @Command
    public final void googleServicesStatus(Invoke invoke) {
        JSONArray services = new JSONArray().put(buildServiceInfo("playStore", "Google Play 商店", "com.android.vending")).put(buildServiceInfo("playServices", "Google Play 服务", "com.google.android.gms")).put(buildServiceInfo("servicesFramework", "Google 服务框架", "com.google.android.gsf"));
        invoke.e(new JSObject().put("services", services));
    }

    /**
     * resolveApkFile has already replied when it returns null, so nothing more happens then. From
     * API 26 the app needs the unknown-sources permission; without it the settings screen opens,
     * and installApkPermissionResult carries on by resolving the path again from the same
     * arguments.
     */
    @Command
    public final void installApk(Invoke invoke) throws JSONException {
        File apkFile = resolveApkFile(invoke);
        if (apkFile != null) {
            if (Build.VERSION.SDK_INT >= 26 && !this.activity.getPackageManager().canRequestPackageInstalls()) {
                Intent permissionIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName()));
                try {
                    b(invoke, permissionIntent, "installApkPermissionResult");
                } catch (Throwable e) {
                    Log.e("BelneNexCore", "打开未知来源安装权限设置失败 " + describeError(e));
                    String message = e.getMessage();
                    invoke.c("打开未知来源安装权限设置失败：".concat(message == null ? "无法打开系统设置" : message));
                }
                return;
            }
            launchApkInstaller(apkFile, invoke);
        }
    }

    /**
     * The result code is not read; the canRequestPackageInstalls check below alone decides whether
     * installation goes ahead.
     */
    @ActivityCallback
    public final void installApkPermissionResult(Invoke invoke, ActivityResult result) throws JSONException {
        File apkFile = resolveApkFile(invoke);
        if (apkFile == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && !this.activity.getPackageManager().canRequestPackageInstalls()) {
            invoke.c("请允许安装未知来源应用后再次点击立即更新");
            return;
        }
        launchApkInstaller(apkFile, invoke);
    }

    /**
     * Shares the file through FileProvider with authority '<package>.fileprovider'. getUriForFile
     * throws when that authority or the file's location is not set up for it, and that exception,
     * like a missing installer activity, ends in the error reply.
     */
    public final void launchApkInstaller(File apkFile, Invoke invoke) {
        Activity activity = this.activity;
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installIntent);
            invoke.e(new JSObject().put("ok", true));
        } catch (Throwable failure) {
            Log.e("BelneNexCore", "打开 APK 安装器失败 " + describeError(failure));
            String message = failure.getMessage();
            invoke.c("打开 APK 安装器失败：".concat(message == null ? "没有可用安装器" : message));
        }
    }

    /**
     * Returns the file only when the trimmed path names an existing regular file whose text after
     * the last dot equals 'apk' ignoring case. Example: 'update.APK' passes; 'update' has no dot,
     * so the extension is empty and it fails; 'update.apk.zip' gives 'zip' and fails. Each null
     * return has already sent its own error text.
     */
    public static File resolveApkFile(Invoke invoke) throws JSONException {
        String raw = invoke.a().b("path", "");
        String pathInput = raw != null ? StringsKt.trim(raw).toString() : null;
        if (pathInput == null) {
            pathInput = "";
        }
        if (StringsKt.isBlank(pathInput)) {
            invoke.c("APK 文件路径无效");
            return null;
        }
        File file = new File(pathInput);
        if (file.isFile() && file.exists()) {
            String name = file.getName();
            // the part after the last '.' is the file extension
            if (!StringsKt.substringAfterLast(name, '.', "").equalsIgnoreCase("apk")) {
                invoke.c("更新包不是 APK 文件");
                return null;
            }
            return file;
        }
        invoke.c("APK 文件不存在");
        return null;
    }

    /**
     * getPackageInfo throws for a package that is not installed, leaving info null: installed
     * false, enabled false, versionName empty and versionCode 0. enabled also needs an
     * ApplicationInfo that is itself enabled. From API 28 the long version code is read; before
     * that the int field.
     */
    public final JSObject buildServiceInfo(String key, String label, String packageName) {
        PackageInfo info;
        try {
            info = this.activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable th) {
            info = null;
        }
        boolean enabled = false;
        if (info != null) {
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null && applicationInfo.enabled) {
                enabled = true;
            }
        }
        String versionName = info != null ? info.versionName : null;
        return new JSObject().put("key", key).put("label", label).put("packageName", packageName).put("installed", info != null).put("enabled", enabled).put("versionName", versionName == null ? "" : versionName).put("versionCode", info != null ? Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode : 0L);
    }

    /**
     * RESULT_OK goes on to startVpn and keeps pendingStartInvoke; any other code clears
     * vpnStarting and ends the pending start, and rejectPendingStart uses the stored invoke in
     * preference to the one given here.
     */
    @ActivityCallback
    public final void vpnPermissionResult(Invoke invoke, ActivityResult result) {
        int resultCode = result.getResultCode();
        Log.i("BelneNexCore", "VPN权限结果 code=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            startVpn();
            Log.i("BelneNexCore", "授权后核心启动命令已接受");
            return;
        }
        this.vpnStarting = false;
        Log.e("BelneNexCore", "VPN权限拒绝");
        rejectPendingStart(invoke, "用户未授权 VPN 权限");
    }

    /**
     * Marks a start as under way, shows the tile and notification as connecting, and schedules
     * TileActionTask 8 seconds later on the main thread. The service is started
     * (startForegroundService from API 26) and bound if not bound yet. A failure to start or bind
     * clears vpnStarting and ends the pending start. If vpnService is already set, the core starts
     * at once; otherwise vpnStarting stays true.
     */
    public final void startVpn() {
        Context context = this.activity;
        Log.i("BelneNexCore", "VPN绑定开始 bound=" + this.serviceBound + " serviceReady=" + (this.vpnService != null));
        this.vpnStarting = true;
        TileSnapshot current;
        // TileHelper.state is read under TileHelper.lock, the same lock refreshNotification takes.
        synchronized (TileHelper.lock) {
            current = TileHelper.state;
        }
        // The tile snapshot is derived from the current one with the first flag false and the
        // second true, which shows connecting.
        TileHelper.applyState(context, TileSnapshot.copy$default(current, false, true, null, 0.0, 0.0, 28));
        refreshNotification(this.vpnService);
        this.mainHandler.postDelayed(new TileActionTask(this, 3), 8000L);
        Intent intent = new Intent(context.getApplicationContext(), BelneNexVpnService.class);
        boolean startFailed = false;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
            Log.i("BelneNexCore", "VPN前台服务启动请求已发送");
        } catch (Throwable th) {
            startFailed = true;
            Log.e("BelneNexCore", "VPN前台服务启动失败 " + describeError(th));
        }
        // A failed service start leaves nothing bound yet, so only the flag, the tile and the
        // pending start are reset.
        if (startFailed) {
            this.vpnStarting = false;
            TileHelper.updateRunning(context, false);
            rejectPendingStart(null, "VPN服务启动失败");
            return;
        }
        if (!this.serviceBound) {
            // Binding is skipped when a connection already
            // exists, so repeated starts do not stack connections.
            boolean bound = context.getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i("BelneNexCore", "VPN绑定请求完成 result=" + bound);
            // A failed bind also stops the service started above, so it is not left running
            // without a binding.
            if (!bound) {
                this.vpnStarting = false;
                Log.e("BelneNexCore", "VPN绑定请求失败");
                stopVpnService();
                rejectPendingStart(null, "VPN绑定请求失败");
                return;
            }
        }
        if (this.vpnService != null) {
            startCoreWhenReady();
        } else {
            Log.i("BelneNexCore", "等待VPN服务连接");
        }
    }

    /**
     * Stops in the reverse order of a start: the tun through Core, the start thread, the service's
     * own VPN, then the foreground service. Any pending start is ended, the flags and
     * runtimeStartedAt are reset before unbinding, and the tile shows stopped. Each step tolerates
     * a missing thread or service, so a stop with nothing running just resets state.
     */
    public final void stopVpn() {
        Core.INSTANCE.stopTun();
        Thread thread = this.vpnThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.vpnThread = null;
        BelneNexVpnService service = this.vpnService;
        if (service != null) {
            service.stopVpn();
        }
        stopVpnService();
        rejectPendingStart(null, "核心启动已取消");
        this.vpnStarting = false;
        this.running = false;
        this.runtimeStartedAt = 0L;
        unbindVpnService();
        TileHelper.updateRunning(this.activity, false);
    }

    /**
     * A failure to stop is logged and swallowed, so callers such as stopVpn carry on.
     */
    public final void stopVpnService() {
        Context context = this.activity;
        try {
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), BelneNexVpnService.class));
        } catch (Throwable th) {
            Log.w("BelneNexCore", "VPN前台服务停止请求失败 " + describeError(th));
        }
    }

    /**
     * vpnService is cleared even when nothing was bound, so refreshNotification and
     * startCoreWhenReady see no service afterwards.
     */
    public final void unbindVpnService() {
        if (this.serviceBound) {
            try {
                this.activity.getApplicationContext().unbindService(this.serviceConnection);
            } catch (Throwable th) {
                Log.w("BelneNexCore", "VPN服务解绑失败 " + describeError(th));
            }
            this.serviceBound = false;
        }
        this.vpnService = null;
    }

    /**
     * Does nothing when there is neither a stored nor a given invoke. Otherwise the stored
     * pendingStartInvoke takes precedence over the argument, the field is cleared before the
     * message is delivered so the same invoke cannot be ended twice, and the message goes to the
     * chosen invoke. Callers that pass null affect only a stored start.
     */
    public final void rejectPendingStart(Invoke invoke, String message) {
        if (this.pendingStartInvoke == null && invoke == null) {
            return;
        }
        Invoke pending = this.pendingStartInvoke;
        if (pending != null) {
            invoke = pending;
        }
        this.pendingStartInvoke = null;
        invoke.c(message);
    }

    /**
     * Reports an empty runtime string; runtime details come only from the includeRuntime branch of
     * status.
     */
    public final JSObject currentStatus(boolean running) {
        return buildStatus(running, "", this.runtimeStartedAt, this.vpnOptions);
    }

    /**
     * runtimeStartedAt is a string, filled only while running with a positive start time. Example:
     * running true with startedAt 0 gives an empty runtimeStartedAt, and running false with any
     * start time does too.
     */
    public static JSObject buildStatus(boolean running, String tunInfo, long startedAt, String options) {
        return new JSObject().put("running", running).put("runtime", tunInfo).put("runtimeStartedAt", running && startedAt > 0L ? String.valueOf(startedAt) : "").put("vpnOptions", options);
    }

    /**
     * Without a service it keeps vpnStarting true and returns, leaving the start for a later call.
     * With one, vpnStarting is cleared and TaskRunnable runs on a daemon thread named
     * BelneNexStartThread; pendingStartInvoke is not touched here.
     */
    public final void startCoreWhenReady() {
        BelneNexVpnService service = this.vpnService;
        if (service == null) {
            Log.w("BelneNexCore", "VPN启动延后 reason=service_null");
            this.vpnStarting = true;
            return;
        }
        this.vpnStarting = false;
        Thread thread = new Thread(new TaskRunnable(5, this, service));
        thread.setName("BelneNexStartThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Does nothing without a service or when neither running nor starting. The snapshot takes its
     * flags from this plugin rather than from the stored tile state, and the app label, status
     * text and usage percent go to showForegroundNotification.
     */
    public final void refreshNotification(BelneNexVpnService service) {
        if (service == null || (!this.running && !this.vpnStarting)) {
            return;
        }
        TileSnapshot current;
        synchronized (TileHelper.lock) {
            current = TileHelper.state;
        }
        TileSnapshot snapshot = TileSnapshot.copy$default(current, this.running, this.vpnStarting && !this.running, null, 0.0, 0.0, 28);
        Context context = this.activity;
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String statusText = TileHelper.buildStatusText(snapshot);
        service.showForegroundNotification(appName, !snapshot.running && !snapshot.starting ? "加速未开启" : statusText, TileHelper.usagePercent(snapshot));
    }

    /**
     * Uses the app's external files directory, or the internal filesDir when that is unavailable,
     * giving <dir>/logs/belnenex.log; no directory is created here.
     */
    public final File getLogFile() {
        Context context = this.activity;
        File externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = context.getApplicationContext().getFilesDir();
        }
        return FilesKt.resolve(FilesKt.resolve(externalFilesDir, "logs"), "belnenex.log");
    }

    /**
     * Takes each side as the largest value any inset source reports, combining the AndroidX compat
     * insets with the platform WindowInsets, which are read only from API 30, so one source
     * reporting zero cannot shrink the result. Values stay in pixels and density is returned with
     * them so the caller can convert: 66 px at density 2.75 is 24 dp.
     */
    public final JSObject buildSafeAreaInsets() {
        Activity activity = this.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        View decorView = activity.getWindow().getDecorView();
        WindowInsetsCompat compatInsets = ViewCompat.getRootWindowInsets(decorView);
        androidx.core.graphics.Insets allInsets = compatInsets != null ? compatInsets.getInsets(519) : null;
        androidx.core.graphics.Insets statusBars = compatInsets != null ? compatInsets.getInsets(1) : null;
        androidx.core.graphics.Insets navigationBars = compatInsets != null ? compatInsets.getInsets(2) : null;
        androidx.core.graphics.Insets gestures = compatInsets != null ? compatInsets.getInsets(16) : null;
        WindowInsets rootWindowInsets = Build.VERSION.SDK_INT >= 30 ? decorView.getRootWindowInsets() : null;
        Insets systemBarInsets = rootWindowInsets != null ? rootWindowInsets.getInsets(WindowInsets.Type.systemBars()) : null;
        Insets statusBarInsets = rootWindowInsets != null ? rootWindowInsets.getInsets(WindowInsets.Type.statusBars()) : null;
        Insets navigationBarInsets = rootWindowInsets != null ? rootWindowInsets.getInsets(WindowInsets.Type.navigationBars()) : null;
        Insets gestureInsets = rootWindowInsets != null ? rootWindowInsets.getInsets(WindowInsets.Type.systemGestures()) : null;
        int allTop = allInsets != null ? allInsets.top : 0;
        // The top edge considers only the combined, status-bar and system-bar sources, not
        // navigation or gestures. Example: combined 63, status bars 63 and system bars 63 give
        // topPx 63.
        int top = ComparisonsKt.maxOf(allTop, new int[]{statusBars != null ? statusBars.top : 0, systemBarInsets != null ? systemBarInsets.top : 0,
                statusBarInsets != null ? statusBarInsets.top : 0});
        int allRight = allInsets != null ? allInsets.right : 0;
        // Right, bottom and left also take navigation and gesture insets, so a gesture area widens
        // the margin. Example: navigation bottom 48 and gesture bottom 66 give bottomPx 66.
        int right = ComparisonsKt.maxOf(allRight, new int[]{navigationBars != null ? navigationBars.right : 0, gestures != null ? gestures.right : 0,
                systemBarInsets != null ? systemBarInsets.right : 0, navigationBarInsets != null ? navigationBarInsets.right : 0,
                gestureInsets != null ? gestureInsets.right : 0});
        int allBottom = allInsets != null ? allInsets.bottom : 0;
        int bottom = ComparisonsKt.maxOf(allBottom, new int[]{navigationBars != null ? navigationBars.bottom : 0, gestures != null ? gestures.bottom : 0,
                systemBarInsets != null ? systemBarInsets.bottom : 0, navigationBarInsets != null ? navigationBarInsets.bottom : 0,
                gestureInsets != null ? gestureInsets.bottom : 0});
        int allLeft = allInsets != null ? allInsets.left : 0;
        int left = ComparisonsKt.maxOf(allLeft, new int[]{navigationBars != null ? navigationBars.left : 0, gestures != null ? gestures.left : 0,
                systemBarInsets != null ? systemBarInsets.left : 0, navigationBarInsets != null ? navigationBarInsets.left : 0,
                gestureInsets != null ? gestureInsets.left : 0});
        // statusBarTopPx and navigationBarBottomPx are narrower than topPx and bottomPx: the
        // former skips the combined and system-bar sets, the latter skips the combined and
        // system-bar sets as well.
        int statusBarTop = Math.max(statusBars != null ? statusBars.top : 0, statusBarInsets != null ? statusBarInsets.top : 0);
        int navigationBottom = navigationBars != null ? navigationBars.bottom : 0;
        int navigationBarBottom = ComparisonsKt.maxOf(navigationBottom, new int[]{gestures != null ? gestures.bottom : 0,
                navigationBarInsets != null ? navigationBarInsets.bottom : 0, gestureInsets != null ? gestureInsets.bottom : 0});
        return new JSObject().put("topPx", top).put("rightPx", right).put("bottomPx", bottom).put("leftPx", left)
                .put("statusBarTopPx", statusBarTop).put("navigationBarBottomPx", navigationBarBottom).put("density", density);
    }

    /**
     * ok is true only for 'added' and 'already_added'; any other status, such as 'unsupported',
     * gives ok false with the message attached.
     */
    public static JSObject buildResult(String status, String message) {
        return new JSObject().put("ok", status.equals("added") || status.equals("already_added")).put("status", status)
                .put("message", message);
    }

    // Legacy values were stored as {"type":"fallback","data":<base64>}; anything else is returned unchanged
    public static String decodeFallbackPayload(String payload) {
        try {
            JSONObject root = new JSONObject(payload);
            if (Intrinsics.areEqual(root.optString("type"), "fallback") && root.has("data")) {
                byte[] decoded = Base64.decode(root.getString("data"), 2);
                return new String(decoded, Charsets.UTF_8);
            }
            // An object of another type, or any parse or Base64 failure, returns the payload
            // unchanged, so a plain non-JSON string reads back as itself.
            return payload;
        } catch (Throwable th) {
            return payload;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK makes each VIEW intent built here start its target in a separate
     * task.
     */
    public static Intent buildViewIntent(Uri uri) {
        Intent it = new Intent("android.intent.action.VIEW", uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return it;
    }

    public static boolean isTelegramLink(Uri uri) {
        String host = uri.getHost();
        if (host != null) {
            String lowerHost = host.toLowerCase(Locale.ROOT);
            Set webSchemes = SetsKt.setOf(new String[]{"http", "https"});
            String scheme = uri.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            if (CollectionsKt.contains(webSchemes, lowerScheme) && telegramHosts.contains(lowerHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys must be non-blank, at most 120 characters, and made of letters, digits, '.', '-' or
     * '_'; Character.isLetterOrDigit accepts non-ASCII letters too. Example: 'auth.token_v2'
     * passes, while 'a/b', 'a b' or a 121-character key fails.
     */
    public static boolean isValidStorageKey(String key) {
        if (!StringsKt.isBlank(key) && key.length() <= 120) {
            int length = key.length();
            for (int i = 0; i < length; i++) {
                char ch = key.charAt(i);
                if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '-' && ch != '_') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Output is a JSON string {"v":1,"type":"app-aes-gcm","iv":…,"data":…} with both byte arrays
     * in Base64; data is the ciphertext with the GCM tag that doFinal appends.
     */
    public final String encryptValue(String plainText) throws IOException, IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates a fresh one
        // per call, and it is read back below so each stored value carries its own IV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(Charsets.UTF_8));
        byte[] iv = cipher.getIV();
        return new JSONObject().put("v", 1).put("type", "app-aes-gcm").put("iv", Base64.encodeToString(iv, 2)).put("data", Base64.encodeToString(encrypted, 2)).toString();
    }

    /**
     * Reads only iv and data; v and type are not checked. A missing field or malformed Base64
     * throws before any decryption is attempted.
     */
    public final String decryptValue(String payload) throws IOException, IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject root = new JSONObject(payload);
        byte[] iv = Base64.decode(root.getString("iv"), 2);
        byte[] data = Base64.decode(root.getString("data"), 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag is 128 bits. A wrong key or altered data makes
        // doFinal throw, which secureStorageGet treats as unreadable.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        byte[] decrypted = cipher.doFinal(data);
        return new String(decrypted, Charsets.UTF_8);
    }

    /**
     * Loads a 32-byte AES key kept in Base64 in the no-backup files directory, or makes a new one
     * when the file is missing, unreadable or not 32 bytes after decoding. Values written under a
     * replaced key then fail in decryptValue. The key file is read again on every encrypt and
     * decrypt call.
     */
    public final SecretKeySpec getOrCreateKey() throws IOException, IllegalAccessException, InvocationTargetException {
        File keyDir = this.activity.getApplicationContext().getNoBackupFilesDir();
        File keyFile = FilesKt.resolve(keyDir, "belnenex_secure_storage.key");
        if (keyFile.exists()) {
            byte[] decodedKey;
            try {
                decodedKey = Base64.decode(StringsKt.trim(FilesKt.readText(keyFile, Charsets.UTF_8)).toString(), 2);
            } catch (Throwable th) {
                decodedKey = null;
                Log.w("BelneNexCore", "安全存储软件密钥读取失败，准备重建 " + describeError(th));
            }
            if (decodedKey != null) {
                if (decodedKey.length == 32) {
                    return new SecretKeySpec(decodedKey, "AES");
                }
                Log.w("BelneNexCore", "安全存储软件密钥长度异常，准备重建 size=" + decodedKey.length);
            }
        }
        // SecureRandom fills the 32 bytes, an AES-256 key; the file is written before the key is
        // returned, so the next call reads the same key.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        File parentDir = keyFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        String encoded = Base64.encodeToString(bytes, 2);
        try (FileOutputStream stream = new FileOutputStream(keyFile)) {
            stream.write(encoded.getBytes(Charsets.UTF_8));
        }
        Log.i("BelneNexCore", "安全存储软件密钥已创建 path=[local-path]");
        return new SecretKeySpec(bytes, "AES");
    }

    // Copies the bundled geo databases into the core home directory when missing or empty
    public final void syncGeoData(File homeDir) throws IOException, IllegalAccessException, InvocationTargetException {
        // A directory that already exists, or that mkdirs creates, is accepted; otherwise setup
        // stops with IllegalStateException.
        if (!homeDir.exists() && !homeDir.mkdirs()) {
            throw new IllegalStateException("创建核心目录失败 path=[local-path]");
        }
        for (SizePair asset : geoDataAssets) {
            String assetPath = (String) asset.first;
            String fileName = (String) asset.second;
            File target = new File(homeDir, fileName);
            // Only missing or zero-length files are copied. A non-empty file already in place,
            // such as one from a geo data update, is never overwritten. The copy goes to a partial
            // file that replaces the target only once complete, so an interrupted copy is redone.
            if (!target.exists() || target.length() <= 0L) {
                File partial = new File(homeDir, fileName + ".part");
                try (InputStream input = this.activity.getAssets().open(assetPath);
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1.
                    for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                }
                // The boolean from renameTo is checked; a failed replace throws so the caller
                // learns the file is not in place.
                if (!partial.renameTo(target)) {
                    throw new IOException("替换Geo数据失败 file=" + fileName);
                }
                Log.i("BelneNexCore", "已同步内置Geo数据 file=" + fileName + " target=[local-path]");
            }
        }
    }

    /**
     * Produces 'errorType=<simple class name> error=<message>', with the message redacted and
     * empty when null. Example: an IOException with message 'denied' gives 'errorType=IOException
     * error=denied'.
     */
    public static String describeError(Throwable error) {
        String message = error.getMessage();
        return "errorType=" + error.getClass().getSimpleName() + " error=" + redactSecrets(message == null ? "" : message);
    }

    // Joins the rotated logs (oldest first) and the current log, keeping at most the last 500000 chars
    public static String readLogTail(File logFile) throws IOException, IllegalAccessException, InvocationTargetException {
        // The rotated logs are read from belnenex.log.5 down to belnenex.log.1 and then the live log,
        // so the output runs oldest to newest. Missing or empty files are skipped.
        File parent = logFile.getParentFile();
        Iterable files;
        // With no parent directory the backups cannot be located, so only the given file is read.
        if (parent == null) {
            files = CollectionsKt.listOf(logFile);
        } else {
            ArrayList backups = new ArrayList<>();
            for (int index = 5; index >= 1; index--) {
                backups.add(new File(parent, "belnenex.log." + index));
            }
            ArrayList list = new ArrayList<>(backups.size() + 1);
            list.addAll(backups);
            list.add(logFile);
            files = list;
        }
        ArrayList existing = new ArrayList<>();
        for (Object element : files) {
            File candidate = (File) element;
            if (candidate.exists() && candidate.isFile() && candidate.length() > 0L) {
                existing.add(candidate);
            }
        }
        // When no candidate has content the result is the empty string.
        if (existing.isEmpty()) {
            return "";
        }
        // A newline separates consecutive files. After each append the builder is cut from the
        // front to 500000 characters, so the newest text survives. Example: 300000 characters, a
        // newline and another 300000 make 600001, and the first 100001 are deleted.
        StringBuilder builder = new StringBuilder();
        for (Object element : existing) {
            File file = (File) element;
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(FilesKt.readText(file, Charsets.UTF_8));
            if (builder.length() > 500000) {
                builder.delete(0, builder.length() - 500000);
            }
        }
        return builder.toString();
    }

    // Shifts belnenex.log.N to belnenex.log.N+1 (dropping .5) once the current log reaches 1 MiB
    public static void rotateLogFile(File file) {
        // Rotation happens only once the live file has reached 1048576 bytes. .5 is deleted first
        // so .4 can take its name, then the renames run from .4 to .5 down to .1 to .2, and
        // finally the live file becomes .1.
        if (file.exists() && file.length() >= 1048576L) {
            File oldest = new File(file.getParentFile(), "belnenex.log.5");
            if (oldest.exists()) {
                oldest.delete();
            }
            // The loop runs downward so each rename targets a name the previous step has just
            // freed.
            for (int i = 4; i > 0; i--) {
                File backup = new File(file.getParentFile(), "belnenex.log." + i);
                if (backup.exists()) {
                    backup.renameTo(new File(file.getParentFile(), "belnenex.log." + (i + 1)));
                }
            }
            file.renameTo(new File(file.getParentFile(), "belnenex.log.1"));
        }
    }

    /**
     * Applies six replacements in order: URLs, email addresses, Bearer tokens, key=value secrets,
     * JSON fields with secret-like names, and key=value local paths. URLs go first, so a query
     * such as '?token=x' inside a link has already been swallowed by '[url]'. The last three build
     * their replacement text through RedactingReplacer functions.
     */
    public static String redactSecrets(String input) {
        Pattern urlPattern = Pattern.compile("(?:https?|wss?)://[^\\s\"'<>，。；、)]+", 66);
        String withUrlsRedacted = urlPattern.matcher(input).replaceAll("[url]");
        Pattern emailPattern = Pattern.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", 66);
        String withEmailsRedacted = emailPattern.matcher(withUrlsRedacted).replaceAll("[email]");
        Pattern bearerPattern = Pattern.compile("\\bBearer\\s+[A-Za-z0-9._~+/=-]+", 66);
        String withSecretsRedacted = bearerPattern.matcher(withEmailsRedacted).replaceAll("Bearer [secret]");
        // The leading word boundary keeps names inside longer words from matching: 'code=1'
        // matches, 'zipcode=1' does not. The value runs to whitespace or '&', so in
        // 'token=abc&x=1' only 'token=abc' is replaced.
        String withParamsRedacted = new Regex("\\b(token|access_token|auth|authorization|password|passwd|secret|api_key|apikey|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)=([^\\s&]+)")
                .replace(withSecretsRedacted, RedactingReplacer.secretAssignment);
        // A quoted key matches when it contains one of the words anywhere, case-sensitively:
        // '"refresh_token": "x"' and '"sessionId":42' match, while '"Token"' does not. The value
        // is a quoted string or an unquoted run up to whitespace, a comma or '}'.
        String withTokenValuesRedacted = new Regex("\"([^\"]*(token|auth|password|passwd|secret|api[_-]?key|credential|cookie|session|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)[^\"]*)\"\\s*:\\s*(\"[^\"]*\"|[^\\s,}]+)")
                .replace(withParamsRedacted, RedactingReplacer.secretJson);
        // Paths are matched only in key=value form, such as 'homeDir=/data/x', with the value
        // running to the next whitespace.
        return new Regex("\\b(homeDir|configPath|binary|path|source|target)=([^\\s]+)").replace(withTokenValuesRedacted, RedactingReplacer.localPath);
    }
}
