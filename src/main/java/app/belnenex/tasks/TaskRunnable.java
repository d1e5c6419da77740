/*
 * Runs one of several small jobs chosen by an int kind, with the target and argument fields cast
 * to whatever that kind expects. Kinds 0 to 3 hand a font to its callback, pass a callback to a
 * holder, load a URL into a WebView, or run a runnable and then call a() on an executor. Kinds 4
 * to 6 serve the plugin: append a log line, start the VPN and its tunnel thread, or answer a
 * log-read invoke. When a kind 5 start fails, it posts a new kind 7 task to the plugin's main
 * handler, and the default branch then rejects the pending start.
 */
package app.belnenex.tasks;

import a.C_2;

import android.graphics.Typeface;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.Core;
import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import errors.ResultUnwrapper;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import result.FailureResult;

import belnenex.plugin.TileActionTask;
import belnenex.plugin.TileHelper;

import tunnel.TunThreadTask;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The kind picks the switch branch in run(), and target and argument are cast there, so a
     * mismatched pair fails with ClassCastException only when the task runs.
     */
    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 6 falls to the default branch, which is how the kind 7 posted from
        // case 5 is handled.
        switch (this.kind) {
            case 0:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            case 1:
                {
                    g.h holder = (g.h) this.target;
                    C_2 callback = (C_2) this.argument;
                    holder.d.a(new a.e_2(callback, holder));
                    return;
                }
            case 2:
                {
                    WebView view = (WebView) this.target;
                    String url = (String) this.argument;
                    view.loadUrl(url);
                    return;
                }
            case 3:
                {
                    g.l_2 executor = (g.l_2) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    // The finally block makes executor.a() run even when the wrapped runnable
                    // throws, and the exception still propagates afterwards.
                    try {
                        runnable.run();
                    } finally {
                        executor.a();
                    }
                    return;
                }
            case 4:
                {
                    // Appends the line to the app log file and logs a warning on failure.
                    BelneNexCorePlugin plugin = (BelneNexCorePlugin) this.target;
                    String line = (String) this.argument;
                    Object result;
                    try {
                        File logFile = plugin.getLogFile();
                        // Missing parent directories are created first, because opening a
                        // FileOutputStream fails when its directory does not exist.
                        File parentFile = logFile.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        // Rotation runs before the stream is opened, so the append goes into
                        // whatever file is at logFile after rotation.
                        BelneNexCorePlugin.rotateLogFile(logFile);
                        Charset charset = Charsets.UTF_8;
                        // The true flag opens the file in append mode, so each task adds one line
                        // after the earlier ones.
                        FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
                        try {
                            fileOutputStream.write(line.getBytes(charset));
                        } catch (Throwable error) {
                            // On a write error the stream is closed with the error attached, then
                            // the error is rethrown to the outer catch, which wraps it in a
                            // FailureResult.
                            CloseableKt.closeFinally(fileOutputStream, error);
                            throw error;
                        }
                        fileOutputStream.close();
                        result = Unit.INSTANCE;
                    } catch (Throwable error) {
                        result = new FailureResult(error);
                    }
                    // A warning is logged only when unwrap returns a throwable, which happens when
                    // result holds a FailureResult.
                    Throwable failure = ResultUnwrapper.unwrap(result);
                    if (failure != null) {
                        Log.w("BelneNexCore", "\u5e94\u7528\u65e5\u5fd7\u6587\u4ef6\u5199\u5165\u5931\u8d25 " + BelneNexCorePlugin.describeError(failure));
                    }
                    return;
                }
            case 5:
                {
                    BelneNexCorePlugin plugin = (BelneNexCorePlugin) this.target;
                    BelneNexVpnService vpnService = (BelneNexVpnService) this.argument;
                    try {
                        // The options string is stored on the plugin before startVpn, so later
                        // code can read the same options the interface was built with.
                        plugin.vpnOptions = Core.INSTANCE.getAndroidVpnOptions();
                        Log.i("BelneNexCore", "VPN\u9009\u9879\u5df2\u52a0\u8f7d length=" + plugin.vpnOptions.length());
                        int fd = vpnService.startVpn(plugin.vpnOptions);
                        Log.i("BelneNexCore", "VPN\u63a5\u53e3\u5df2\u5efa\u7acb fd=" + fd);
                        // The running state, start time, tile and notification are all updated
                        // before the tunnel thread exists, so this order only holds because
                        // everything in the try succeeded so far.
                        plugin.running = true;
                        plugin.runtimeStartedAt = System.currentTimeMillis();
                        TileHelper.updateRunning(plugin.activity, true);
                        plugin.refreshNotification(vpnService);
                        plugin.mainHandler.post(new TileActionTask(plugin, 0));
                        // Any earlier tunnel thread is interrupted before the field is
                        // overwritten, so its reference is not lost while it is still running.
                        Thread previousThread = plugin.vpnThread;
                        if (previousThread != null) {
                            previousThread.interrupt();
                        }
                        Thread thread = new Thread(new TunThreadTask(fd, plugin, vpnService));
                        thread.setName("BelneNexTunThread");
                        // As a daemon thread, the tunnel loop does not keep the process alive by
                        // itself.
                        thread.setDaemon(true);
                        plugin.vpnThread = thread;
                        Log.i("BelneNexCore", "\u6838\u5fc3\u540e\u53f0\u542f\u52a8\u5df2\u8c03\u5ea6");
                        thread.start();
                    } catch (Throwable error) {
                        Log.e("BelneNexCore", "\u6838\u5fc3\u542f\u52a8\u5931\u8d25 " + BelneNexCorePlugin.describeError(error));
                        // The failure path undoes the start: it clears the flags and start time,
                        // marks the tile stopped, stops the VPN and its service, then posts kind 7
                        // to reject the pending start on the main handler.
                        plugin.vpnStarting = false;
                        plugin.running = false;
                        plugin.runtimeStartedAt = 0L;
                        TileHelper.updateRunning(plugin.activity, false);
                        vpnService.stopVpn();
                        plugin.stopVpnService();
                        plugin.mainHandler.post(new TaskRunnable(7, plugin, error));
                    }
                    return;
                }
            case 6:
                {
                    // Resolves the invoke with the read log result, or rejects it on failure.
                    Object result = this.target;
                    Invoke invoke = (Invoke) this.argument;
                    // Resolves only when result is not FailureResult, the type case 4 uses to wrap a
                    // throwable.
                    if (!(result instanceof FailureResult)) {
                        invoke.e((JSObject) result);
                    }
                    Throwable failure = ResultUnwrapper.unwrap(result);
                    if (failure != null) {
                        invoke.c("\u8bfb\u53d6\u5e94\u7528\u65e5\u5fd7\u5931\u8d25 " + BelneNexCorePlugin.describeError(failure));
                    }
                    return;
                }
            default:
                {
                    BelneNexCorePlugin plugin = (BelneNexCorePlugin) this.target;
                    Throwable error = (Throwable) this.argument;
                    // The rejection text is built from the throwable's message, so a throwable
                    // with no message adds the word null.
                    plugin.rejectPendingStart(null, "\u6838\u5fc3\u542f\u52a8\u5931\u8d25\uff1a" + error.getMessage());
                    return;
                }
        }
    }

    /**
     * Fixes kind at 6, with result as target and the invoke as argument, which is the layout case
     * 6 reads.
     */
    public TaskRunnable(Object result, Invoke invoke, BelneNexCorePlugin plugin) {
        this.kind = 6;
        this.target = result;
        this.argument = invoke;
    }
}
