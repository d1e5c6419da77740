/*
 * Consumer that receives the Integer result of a request to add a quick-settings tile. It maps the
 * code to a status word, logs it, and passes buildResult(status, "") to invoke.e.
 */
package belnenex.plugin;

import android.util.Log;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.BelneNexCorePlugin;

import java.util.function.Consumer;

public final class ShortcutAddCallback implements Consumer {
    public final Invoke $invoke;

    /**
     * The plugin argument is accepted but not stored; only the invoke is kept.
     */
    public ShortcutAddCallback(Invoke invoke, BelneNexCorePlugin plugin) {
        this.$invoke = invoke;
    }

    @Override
    public final void accept(Object obj) {
        Invoke invoke = this.$invoke;
        Integer num = (Integer) obj;
        String status;
        // The mapping is 2 → added, 1 → already_added, 0 → not_added, and null or any other value
        // → unknown. The null checks keep a null result from failing on unboxing.
        if (num == null || num.intValue() != 2) {
            if (num == null || num.intValue() != 1) {
                status = (num == null || num.intValue() != 0) ? "unknown" : "not_added";
            } else {
                status = "already_added";
            }
        } else {
            status = "added";
        }
        Log.i("BelneNexCore", "快捷磁贴添加请求完成 status=" + status + " result=" + num);
        invoke.e(BelneNexCorePlugin.buildResult(status, ""));
    }
}
