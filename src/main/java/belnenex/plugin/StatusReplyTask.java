/*
 * Builds the status reply for one caller. It combines live plugin fields read when the task runs
 * with values captured when it was created, adds safe-area insets, and passes the result to
 * invoke.e.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.BelneNexCorePlugin;

public final class StatusReplyTask implements Runnable {
    public final String $runtime;
    public final long $runtimeFallback;
    public final Invoke $invoke;
    public final String $vpnOptionsSnapshot;
    public final BelneNexCorePlugin this$0;

    public StatusReplyTask(BelneNexCorePlugin plugin, Invoke invoke, String runtime, long runtimeFallback, String vpnOptionsSnapshot) {
        this.this$0 = plugin;
        this.$invoke = invoke;
        this.$runtime = runtime;
        this.$runtimeFallback = runtimeFallback;
        this.$vpnOptionsSnapshot = vpnOptionsSnapshot;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BelneNexCorePlugin plugin = this.this$0;
        Invoke invoke = this.$invoke;
        String runtime = this.$runtime;
        long runtimeFallback = this.$runtimeFallback;
        String vpnOptionsSnapshot = this.$vpnOptionsSnapshot;
        Intrinsics.checkNotNullParameter(runtime, "$runtime");
        Intrinsics.checkNotNullParameter(vpnOptionsSnapshot, "$vpnOptionsSnapshot");
        // running is read here, not at construction. A start or stop that happens between posting
        // and running is therefore reflected in the reply.
        boolean running = plugin.running;
        // When not running, the runtime is reported as empty and the start time falls back to the
        // captured value. For example, with running false and runtimeFallback 0, the reply carries
        // "" and 0.
        String activeRuntime = running ? runtime : "";
        long startedAt = running ? plugin.runtimeStartedAt : runtimeFallback;
        String vpnOptions = plugin.vpnOptions;
        // The live vpnOptions wins unless it is blank. In that case the snapshot taken at
        // construction is used.
        invoke.e(BelneNexCorePlugin.buildStatus(running, activeRuntime, startedAt, !StringsKt.isBlank(vpnOptions) ? vpnOptions : vpnOptionsSnapshot).put("safeAreaInsets", plugin.buildSafeAreaInsets()));
    }
}
