/*
 * Delivers the result of two background jobs to the page's invoke. The first constructor always
 * sets kind 0 and keeps the core's reply string plus the geo target. The second takes an explicit
 * kind and a result object, and leaves target empty. In run(), only kind 0 is special: every other
 * kind takes the log-copy branch. There, a clipboard failure and an unwrapped FailureResult both
 * end in the same logged rejection.
 */
package callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;

import errors.ResultUnwrapper;

import kotlin.text.StringsKt;

import result.FileContentResult;

/**
 * Answers on the main thread. Kind 0 answers updateGeoData with the core's reply (blank is
 * success); kind 2 answers copyLogs: a FileContentResult goes to the clipboard, a FailureResult
 * rejects.
 */
public final class GeoDataResult implements Runnable {
    /**
     * Compared only against 0 in run(); any other value means the log-copy branch.
     */
    public final int kind;
    /**
     * A String for kind 0, otherwise a FileContentResult or a FailureResult; run() casts it by
     * kind.
     */
    public final Object result;
    /**
     * Read only by kind 0's success log line; the second constructor sets it to an empty string.
     */
    public final String target;
    public final Invoke invoke;
    public final BelneNexCorePlugin plugin;

    public GeoDataResult(String geo, String target, Invoke invoke, BelneNexCorePlugin plugin) {
        this.kind = 0;
        this.result = geo;
        this.target = target;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    public GeoDataResult(Object result, BelneNexCorePlugin plugin, Invoke invoke, int kind) {
        this.kind = kind;
        this.result = result;
        this.target = "";
        this.invoke = invoke;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            // The cast holds because only the first constructor sets kind 0, and it stores a
            // String.
            String error = (String) this.result;
            // isBlank accepts empty and whitespace-only replies alike, so a reply of two spaces
            // also resolves with ok true.
            if (StringsKt.isBlank(error)) {
                Log.i("BelneNexCore", "\u6838\u5fc3Geo\u6570\u636e\u66f4\u65b0\u5b8c\u6210 target=" + this.target);
                this.invoke.e(new JSObject().put("ok", true));
            } else {
                // The log line passes the error through redactSecrets, while the rejection below
                // carries the core's reply as it came.
                Log.e("BelneNexCore", "\u6838\u5fc3Geo\u6570\u636e\u66f4\u65b0\u5931\u8d25 error=" + BelneNexCorePlugin.redactSecrets(error));
                this.invoke.c(error);
            }
            return;
        }
        // Null means the result is not a FailureResult, and the next cast then takes it to be a
        // FileContentResult.
        Throwable failure = ResultUnwrapper.unwrap(this.result);
        if (failure == null) {
            FileContentResult logs = (FileContentResult) this.result;
            try {
                ClipboardManager clipboard = this.plugin.activity.getApplicationContext().getSystemService(ClipboardManager.class);
                if (clipboard == null) {
                    throw new IllegalStateException("\u7cfb\u7edf\u526a\u8d34\u677f\u4e0d\u53ef\u7528");
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("BelneNex", logs.content));
                // Besides ok, the reply carries the file's path and empty flag, so the page can
                // tell a copied empty log from a copied full one.
                this.invoke.e(new JSObject().put("ok", true).put("path", logs.path).put("empty", logs.empty));
                return;
            } catch (Throwable th) {
                failure = th;
            }
        }
        // The same prefixed description is logged as a warning and sent as the rejection.
        Log.w("BelneNexCore", "\u590d\u5236\u5e94\u7528\u65e5\u5fd7\u5931\u8d25 " + BelneNexCorePlugin.describeError(failure));
        this.invoke.c("\u590d\u5236\u5e94\u7528\u65e5\u5fd7\u5931\u8d25 " + BelneNexCorePlugin.describeError(failure));
    }
}
