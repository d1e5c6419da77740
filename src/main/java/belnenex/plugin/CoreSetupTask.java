/*
 * Runs one core setup attempt for the plugin and reports the outcome through plugin.mainHandler.
 * First it calls syncGeoData on the home directory, then Core.INSTANCE.setupCore with the data
 * directory, config JSON, log directory and options. A blank string from setupCore counts as
 * success: plugin.tunActive is set to true and an InvokeRunnable is posted. A non-blank string or
 * any exception sets tunActive to false and posts an ErrorReplyTask, so every outcome leaves
 * tunActive set.
 */
package belnenex.plugin;

import kotlin.text.StringsKt;
import Q.InvokeRunnable;

import android.util.Log;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.Core;
import com.belnenex.client.core.BelneNexCorePlugin;

import java.io.File;

/**
 * Holds the values captured when the task is built; run reads them once and does not change them.
 */
public final class CoreSetupTask implements Runnable {
    public final String $configJson;
    public final String $dataDir;
    public final File $homeDir;
    public final Invoke $invoke;
    public final String $logDir;
    public final String $options;
    public final BelneNexCorePlugin this$0;

    public CoreSetupTask(String configJson, BelneNexCorePlugin plugin, File homeDir, String dataDir, String logDir, String options, Invoke invoke) {
        this.$configJson = configJson;
        this.this$0 = plugin;
        this.$homeDir = homeDir;
        this.$dataDir = dataDir;
        this.$logDir = logDir;
        this.$options = options;
        this.$invoke = invoke;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String configJson = this.$configJson;
        BelneNexCorePlugin plugin = this.this$0;
        File homeDir = this.$homeDir;
        String dataDir = this.$dataDir;
        String logDir = this.$logDir;
        String options = this.$options;
        Invoke invoke = this.$invoke;
        // The log records only the config length, never its contents, and shows the home directory
        // as a placeholder.
        Log.i("BelneNexCore", "核心设置开始 homeDir=[local-path] configLength=" + configJson.length());
        try {
            // If syncGeoData throws, setupCore is never called and the catch block reports the
            // exception instead.
            plugin.syncGeoData(homeDir);
            String error = Core.INSTANCE.setupCore(dataDir, configJson, logDir, options);
            // An empty or blank result means the core was set up without error
            if (StringsKt.isBlank(error)) {
                plugin.tunActive = true;
                Log.i("BelneNexCore", "核心设置完成");
                plugin.mainHandler.post(new InvokeRunnable(11, invoke));
                return;
            }
            plugin.tunActive = false;
            // Only the log line is redacted; the raw error text goes to the caller through
            // ErrorReplyTask kind 0.
            Log.e("BelneNexCore", "核心设置失败 error=" + BelneNexCorePlugin.redactSecrets(error));
            plugin.mainHandler.post(new ErrorReplyTask(invoke, error, 0));
        } catch (Exception e) {
            plugin.tunActive = false;
            // Exceptions are reported as a prefixed message built by describeError and sent with
            // kind 1, so the caller gets a string in both failure paths.
            String message = "核心设置异常 " + BelneNexCorePlugin.describeError(e);
            Log.e("BelneNexCore", message);
            plugin.mainHandler.post(new ErrorReplyTask(invoke, message, 1));
        }
    }
}
