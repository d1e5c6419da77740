/*
 * When the running flag is set, fetches the core's run-time text, then posts a StatusReplyTask to
 * mainHandler with that text, the start time and the VPN option string captured at construction.
 * When not running, or when Core.getRunTime throws, the text is empty, and a thrown error is also
 * logged as a warning using BelneNexCorePlugin.describeError.
 */
package belnenex.plugin;

import android.util.Log;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.Core;
import com.belnenex.client.core.BelneNexCorePlugin;

import result.FailureResult;
import errors.ResultUnwrapper;

/**
 * 运行时统计查询任务 — 运行中时读取核心运行统计，再回到主线程构造状态回执。
 */
public final class RunTimeStatsTask
implements Runnable {
    public final BelneNexCorePlugin plugin;
    public final boolean running;
    public final Invoke invoke;
    /**
     * Start time in milliseconds as given by the caller; it is forwarded to StatusReplyTask
     * unchanged.
     */
    public final long timestamp;
    public final String vpnOptions;

    public RunTimeStatsTask(BelneNexCorePlugin plugin, boolean running, Invoke invoke, long startedAtMillis, String vpnOption) {
        this.plugin = plugin;
        this.running = running;
        this.invoke = invoke;
        this.timestamp = startedAtMillis;
        this.vpnOptions = vpnOption;
    }

    @Override
    public void run() {
        Object payload;
        BelneNexCorePlugin plugin = this.plugin;
        boolean running = this.running;
        Invoke invoke = this.invoke;
        long startedAtMillis = this.timestamp;
        String vpnOptionSnapshot = this.vpnOptions;
        String optionsSnapshot = vpnOptionSnapshot;
        String runTimeText = "";
        Object runTime = runTimeText;
        if (running) {
            // Any Throwable becomes a FailureResult so that success and failure can be checked in
            // one place below.
            try {
                runTime = Core.INSTANCE.getRunTime();
            }
            catch (Throwable error) {
                runTime = new FailureResult(error);
            }

            // A non-null value from ResultUnwrapper.unwrap is cast to Throwable and logged; the
            // reply is still posted afterwards.
            if ((payload = ResultUnwrapper.unwrap(runTime)) != null) {
                Log.w("BelneNexCore", "\u6838\u5fc3\u8fd0\u884c\u7edf\u8ba1\u8bfb\u53d6\u5931\u8d25 " + BelneNexCorePlugin.describeError((Throwable) payload));
            }

            // A successful call keeps the core's string, while a failure leaves runTimeText as the
            // empty string.
            if (!(runTime instanceof FailureResult)) {
                runTimeText = (String) runTime;
            }

            runTime = runTimeText;
        }

        // The String cast holds on both paths: runTime is still the initial empty string when not
        // running, and it is runTimeText after the running block.
        plugin.mainHandler.post(new StatusReplyTask(plugin, invoke, (String)runTime, startedAtMillis, optionsSnapshot));
    }
}
