package Q;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

/**
 * Kind 11 resolves the invoke with {"ok": true} on the thread it is posted to.
 */
public final class InvokeRunnable implements Runnable {
    public final int kind;
    public final Invoke invoke;

    public InvokeRunnable(int kind, Invoke invoke) {
        this.kind = kind;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        this.invoke.e(new JSObject().put("ok", true));
    }
}
