// Stand-in for Tauri's Android runtime Invoke (the host of this plug-in; no registry serves it):
// one page call, its arguments, and the two page callbacks that answer it.
package app.tauri.plugin;

import android.os.Handler;
import android.os.Looper;

import com.belnenex.client.RustWebView;

import org.json.JSONObject;

public class Invoke {
    private final JSObject args;
    private final RustWebView webView;
    private final long callback;
    private final long error;

    public Invoke(JSObject args, RustWebView webView, long callback, long error) {
        this.args = args;
        this.webView = webView;
        this.callback = callback;
        this.error = error;
    }

    /** The call's arguments. */
    public JSObject a() {
        return args;
    }

    /** Resolves the call in the page. */
    public void e(JSObject data) {
        answer(callback, data == null ? "null" : data.toString());
    }

    /** Rejects the call in the page. */
    public void c(String message) {
        answer(error, JSONObject.quote(message));
    }

    private void answer(long id, String json) {
        String script = "window[\"_" + id + "\"](" + json + ")";
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }
}
