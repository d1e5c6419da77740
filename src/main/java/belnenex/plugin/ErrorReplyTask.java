/*
 * Runnable that delivers one stored error string to invoke.c. CoreSetupTask posts it to the main
 * handler with kind 0 for a non-blank setup error and with kind 1 for an exception message.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.plugin.Invoke;

public final class ErrorReplyTask implements Runnable {
    public final int $kind;
    public final String $error;
    public final Invoke $invoke;

    public ErrorReplyTask(Invoke invoke, String error, int kind) {
        this.$kind = kind;
        this.$invoke = invoke;
        this.$error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same call. They differ only in the name that a failed null check
        // reports ("$error" or "$message"). Any kind other than 0 takes the default branch.
        switch (this.$kind) {
            case 0: {
                Invoke invoke = this.$invoke;
                String error = this.$error;
                Intrinsics.checkNotNullParameter(invoke, "$invoke");
                Intrinsics.checkNotNullParameter(error, "$error");
                invoke.c(error);
                return;
            }
            default: {
                Invoke invoke = this.$invoke;
                String message = this.$error;
                Intrinsics.checkNotNullParameter(invoke, "$invoke");
                Intrinsics.checkNotNullParameter(message, "$message");
                invoke.c(message);
                return;
            }
        }
    }
}
