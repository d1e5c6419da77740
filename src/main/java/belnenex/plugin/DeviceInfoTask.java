/*
 * Runs one of several device-related plugin requests, chosen by the mode field. Modes 0 and 1 pass
 * the safe-area insets to invoke.e, mode 0 combined with the plugin's current status. Mode 3
 * builds a large device and display snapshot and passes it to invoke.e from the thread running
 * this task. Mode 2 and any other value read the tail of the plugin's log file, turn any Throwable
 * into a FailureResult, and post the outcome to the plugin's mainHandler so it is handled on the
 * handler's thread. Mode 2 wraps the log in a JSObject for TaskRunnable; the default branch wraps
 * it in a FileContentResult for GeoDataResult.
 */
package belnenex.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import app.belnenex.tasks.TaskRunnable;

import com.belnenex.client.core.BelneNexCorePlugin;

import callbacks.GeoDataResult;
import collections.ListConverter;
import result.FailureResult;
import result.FileContentResult;
import result.SizePair;
import text.StringUtils;
import webview.WebViewPackageLookup;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * 设备相关任务。
 * 通过 mode 区分：0=运行状态与安全区，1=安全区，2=读取日志（JSObject 回调），3=组装设备信息，
 * 其他=读取日志（结果对象回调）；读取日志后结果投递到主线程。
 */
public final class DeviceInfoTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1, 2 and 3 are handled explicitly, and every other value falls
     * to the default log-reading branch.
     */
    public final int mode;
    public final Invoke invoke;
    public final BelneNexCorePlugin plugin;

    /**
     * Takes arguments in the order (invoke, plugin, mode); the second constructor takes (plugin,
     * invoke, mode) and fills the same three fields, so both build identical tasks.
     */
    public DeviceInfoTask(Invoke invoke, BelneNexCorePlugin plugin, int mode) {
        this.mode = mode;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Invoke invoke = this.invoke;
                BelneNexCorePlugin plugin = this.plugin;
                {
                    // Status is built from the plugin's own running flag, and the insets are
                    // merged in under safeAreaInsets before the object goes to invoke.e.
                    JSObject json = plugin.currentStatus(plugin.running).put("safeAreaInsets", plugin.buildSafeAreaInsets());
                    invoke.e(json);
                }
                break;
            }
            case 2: {
                BelneNexCorePlugin plugin = this.plugin;
                Invoke invoke = this.invoke;
                Object result;
                try {
                    File file = plugin.getLogFile();
                    // Any Throwable from locating the file, reading it or calling getAbsolutePath
                    // is caught below, so a result object is posted either way.
                    String content = BelneNexCorePlugin.readLogTail(file);
                    result = new JSObject()
                        .put("ok", true)
                        .put("content", content)
                        .put("path", file.getAbsolutePath())
                        .put("empty", StringUtils.isEmpty(content));
                } catch (Throwable error) {
                    result = new FailureResult(error);
                }
                // TaskRunnable receives either the JSObject or the FailureResult, and it runs on
                // the thread behind mainHandler rather than on this one.
                plugin.mainHandler.post(new TaskRunnable(result, invoke, plugin));
                break;
            }
            case 1: {
                Invoke invoke = this.invoke;
                BelneNexCorePlugin plugin = this.plugin;
                invoke.e(plugin.buildSafeAreaInsets());
                break;
            }
            case 3: {
                Invoke invoke = this.invoke;
                BelneNexCorePlugin plugin = this.plugin;
                Activity activity = plugin.activity;
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                Configuration configuration = activity.getResources().getConfiguration();
                // Activity.getDisplay exists from API 30; older releases use the window manager's
                // default display. The null check on the next line covers a missing display.
                Display display = Build.VERSION.SDK_INT >= 30 ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
                Display.Mode mode = display != null ? display.getMode() : null;
                SizePair screenSize;
                // The display mode's physical size is preferred. When the mode is missing or
                // reports a non-positive side, such as 0x2400, the real metrics of the default
                // display are used. If that call throws, the window's DisplayMetrics size is used
                // instead.
                if (mode == null || mode.getPhysicalWidth() <= 0 || mode.getPhysicalHeight() <= 0) {
                    Object screenSizeMetrics;
                    try {
                        DisplayMetrics realMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
                        screenSizeMetrics = new SizePair(realMetrics.widthPixels, realMetrics.heightPixels);
                    } catch (Throwable error) {
                        screenSizeMetrics = new FailureResult(error);
                    }
                    SizePair displayMetricsSize = new SizePair(metrics.widthPixels, metrics.heightPixels);
                    // Only a throwing getRealMetrics leaves a FailureResult here, so the cast
                    // below always receives a SizePair.
                    if (screenSizeMetrics instanceof FailureResult) {
                        screenSizeMetrics = displayMetricsSize;
                    }
                    screenSize = (SizePair) screenSizeMetrics;
                } else {
                    screenSize = new SizePair(mode.getPhysicalWidth(), mode.getPhysicalHeight());
                }
                // 当前 WebView 包：新系统直接读取，旧系统经反射回退查找
                Object lookupResult;
                // An unexpected Throwable anywhere in the lookup becomes a FailureResult, which is
                // later treated the same as null.
                try {
                    Context applicationContext = activity.getApplicationContext();
                    boolean lookupSupported = WebViewPackageLookup.supported;
                    // From API 26, WebView.getCurrentWebViewPackage answers directly. Earlier
                    // releases call WebViewPackageLookup.name, whose reflection exceptions map to
                    // null.
                    if (Build.VERSION.SDK_INT >= 26) {
                        lookupResult = WebView.getCurrentWebViewPackage();
                    } else {
                        try {
                            lookupResult = WebViewPackageLookup.name();
                        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException unused) {
                            lookupResult = null;
                        }
                    }
                    // When the first lookup gave null, the package name is read by reflection from
                    // android.webkit.WebViewUpdateService and resolved to a PackageInfo. A null
                    // name, a missing class or method, or an unknown package all leave the result
                    // null.
                    if (lookupResult == null) {
                        try {
                            Method getCurrentWebViewPackageName = Class.forName("android.webkit.WebViewUpdateService").getMethod("getCurrentWebViewPackageName", new Class[0]);
                            String packageName = (String) getCurrentWebViewPackageName.invoke(null, new Object[0]);
                            PackageInfo packageInfo = packageName != null ? applicationContext.getPackageManager().getPackageInfo(packageName, 0) : null;
                            lookupResult = packageInfo;
                        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | PackageManager.NameNotFoundException unused) {
                            lookupResult = null;
                        }
                    }
                } catch (Throwable lookupError) {
                    lookupResult = new FailureResult(lookupError);
                }
                // A FailureResult collapses to null here, so both an error and "not found" lead to
                // the candidate-list fallback below.
                PackageInfo webViewInfo = (PackageInfo) (lookupResult instanceof FailureResult ? null : lookupResult);
                SizePair webViewSize;
                if (webViewInfo != null) {
                    String packageName = webViewInfo.packageName;
                    if (packageName == null) {
                        packageName = "";
                    }
                    String versionName = webViewInfo.versionName;
                    // SizePair serves as a generic pair holding the package name and the version
                    // name. Null values become empty strings so both JSON keys get strings.
                    webViewSize = new SizePair(packageName, versionName != null ? versionName : "");
                } else {
                    // 回退：依次尝试已知的 WebView 包名
                    PackageManager packageManager = activity.getPackageManager();
                    // Candidates are tried in list order, and the first one PackageManager
                    // resolves wins. A per-candidate error is swallowed and the loop moves on to
                    // the next name.
                    List<String> webViewPackages = (List<String>) BelneNexCorePlugin.webViewPackages;
                    Iterator<String> iterator = webViewPackages.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            // The list is exhausted with nothing resolved, so webViewPackage and
                            // webViewVersion are both reported as empty strings.
                            webViewSize = new SizePair("", "");
                            break;
                        }
                        String candidatePackage = iterator.next();
                        Object candidateResult;
                        try {
                            candidateResult = packageManager.getPackageInfo(candidatePackage, 0);
                        } catch (Throwable candidateError) {
                            candidateResult = new FailureResult(candidateError);
                        }
                        PackageInfo candidateInfo = (PackageInfo) (candidateResult instanceof FailureResult ? null : candidateResult);
                        if (candidateInfo != null) {
                            String packageName = candidateInfo.packageName;
                            String safePackageName = packageName == null ? "" : packageName;
                            String versionName = candidateInfo.versionName;
                            webViewSize = new SizePair(safePackageName, versionName != null ? versionName : "");
                            break;
                        }
                    }
                }
                Context applicationContext = activity.getApplicationContext();
                // getSystemService may return null; lowRamDevice then reports false, and
                // memoryClassMb and largeMemoryClassMb report 0.
                ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(ActivityManager.class);
                int orientation = configuration.orientation;
                // ORIENTATION_PORTRAIT is 1 and ORIENTATION_LANDSCAPE is 2; any other value,
                // including 0, reports undefined.
                String orientationName = orientation != 1 ? orientation != 2 ? "undefined" : "landscape" : "portrait";
                // Masking with 15 (UI_MODE_TYPE_MASK) drops the night-mode bits. For example,
                // uiMode 0x21 masks to 1, which reports normal. Types 1 to 4 and 6 are named, and
                // others, such as 5 or 7, stay undefined.
                int uiModeType = configuration.uiMode & 15;
                String uiModeName = "undefined";
                if (uiModeType != 1) {
                    if (uiModeType != 2) {
                        if (uiModeType != 3) {
                            if (uiModeType != 4) {
                                if (uiModeType == 6) {
                                    uiModeName = "watch";
                                }
                            } else {
                                uiModeName = "television";
                            }
                        } else {
                            uiModeName = "car";
                        }
                    } else {
                        uiModeName = "desk";
                    }
                } else {
                    uiModeName = "normal";
                }
                // The display is fetched again for the refresh rate; a null display reports 0.0.
                Display currentDisplay = Build.VERSION.SDK_INT >= 30 ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
                // Build strings are null-checked so each key holds a string. The SizePair halves
                // are cast back to String or Number to match how each pair was filled above.
                JSObject deviceInfo = new JSObject().put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                    .put("brand", Build.BRAND == null ? "" : Build.BRAND)
                    .put("model", Build.MODEL == null ? "" : Build.MODEL)
                    .put("androidVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("webViewPackage", (String) webViewSize.first)
                    .put("webViewVersion", (String) webViewSize.second)
                    .put("screenWidthPx", ((Number) screenSize.first).intValue())
                    .put("screenHeightPx", ((Number) screenSize.second).intValue())
                    .put("windowWidthPx", metrics.widthPixels)
                    .put("windowHeightPx", metrics.heightPixels)
                    .put("densityDpi", metrics.densityDpi)
                    .put("density", metrics.density)
                    .put("scaledDensity", metrics.scaledDensity)
                    .put("fontScale", configuration.fontScale)
                    .put("xdpi", metrics.xdpi)
                    .put("ydpi", metrics.ydpi)
                    .put("screenWidthDp", configuration.screenWidthDp)
                    .put("screenHeightDp", configuration.screenHeightDp)
                    .put("smallestScreenWidthDp", configuration.smallestScreenWidthDp)
                    .put("refreshRateHz", currentDisplay != null ? currentDisplay.getRefreshRate() : 0.0f)
                    .put("hardwareAccelerated", activity.getWindow().getDecorView().isHardwareAccelerated())
                    .put("lowRamDevice", activityManager != null ? activityManager.isLowRamDevice() : false)
                    .put("memoryClassMb", activityManager != null ? activityManager.getMemoryClass() : 0)
                    .put("largeMemoryClassMb", activityManager != null ? activityManager.getLargeMemoryClass() : 0);
                String[] supportedAbis = Build.SUPPORTED_ABIS;
                // ABIs go into a JSONArray through ListConverter. The uiMode, orientation and
                // safe-area keys are appended last, before the whole object is passed to invoke.e.
                invoke.e(deviceInfo.put("supportedAbis", new JSONArray(ListConverter.asList(supportedAbis))).put("uiMode", uiModeName).put("orientation", orientationName).put("safeAreaInsets", plugin.buildSafeAreaInsets()));
                break;
            }
            default: {
                BelneNexCorePlugin plugin = this.plugin;
                Invoke invoke = this.invoke;
                Object result;
                try {
                    File file = plugin.getLogFile();
                    String content = BelneNexCorePlugin.readLogTail(file);
                    // Unlike mode 2, this branch packs the path, the content and the empty flag
                    // into a FileContentResult instead of a JSObject.
                    result = new FileContentResult(file.getAbsolutePath(), content, StringUtils.isEmpty(content));
                } catch (Throwable error) {
                    result = new FailureResult(error);
                }
                // GeoDataResult is built in its (result, plugin, invoke, 2) form, which differs
                // from the (geo, uuid, invoke, plugin) form that NetworkProbeTask uses.
                plugin.mainHandler.post(new GeoDataResult(result, plugin, invoke,2));
                break;
            }
        }
    }

    public DeviceInfoTask(BelneNexCorePlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
    }
}
