/*
 * Reports a finished speed test to the caller. The result string is either an error object or a
 * delay value, and the elapsed time in milliseconds is used only in the logs.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;

public final class SpeedTestResultTask implements Runnable {
    public final long $elapsed;
    public final Invoke $invoke;
    public final String $resultJson;

    public SpeedTestResultTask(String resultJson, long elapsed, BelneNexCorePlugin plugin, Invoke invoke) {
        this.$resultJson = resultJson;
        this.$elapsed = elapsed;
        this.$invoke = invoke;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String resultJson = this.$resultJson;
        long elapsed = this.$elapsed;
        Invoke invoke = this.$invoke;
        Intrinsics.checkNotNullParameter(resultJson, "$resultJson");
        // Failure is detected by prefix only, after trimming leading whitespace, and the check is
        // case-sensitive. For example, " {\"error\":\"x\"}" counts as a failure, but "{ \"error\""
        // with a space after the brace does not.
        if (StringsKt.startsWith(StringsKt.trimStart(resultJson).toString(), "{\"error\"", false)) {
            Log.e("BelneNexCore", "核心测速失败 elapsed=" + elapsed + "ms error=" + BelneNexCorePlugin.redactSecrets(resultJson));
            // The log copy is redacted, but the unredacted JSON is what goes to invoke.c.
            invoke.c(resultJson);
            return;
        }
        Log.i("BelneNexCore", "核心测速完成 elapsed=" + elapsed + "ms result=" + BelneNexCorePlugin.redactSecrets(resultJson));
        // On success, the whole result string is stored under "delay" as it is, without being
        // parsed.
        invoke.e(new JSObject().put("delay", resultJson));
    }
}
