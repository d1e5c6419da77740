// Stand-in for Tauri's Android runtime Plugin base class (the host of this plug-in; no registry serves it):
// starts an intent for a result and hands the result to the plug-in's @ActivityCallback method.
package app.tauri.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.HashMap;
import java.util.Map;

public abstract class Plugin {
    private static final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private static int nextRequestCode = 1000;
    private final Activity hostActivity;

    public Plugin(Activity activity) {
        this.hostActivity = activity;
    }

    /** Starts intent for a result that goes to the @ActivityCallback method named callbackName. */
    public void b(Invoke invoke, Intent intent, String callbackName) {
        if (hostActivity.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new ActivityNotFoundException("No Activity found to handle " + intent);
        }
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new Object[]{this, invoke, callbackName});
        hostActivity.startActivityForResult(intent, requestCode);
    }

    /** Called by the host activity with every activity result; true when a plug-in asked for it. */
    public static boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        Object[] pending = pendingResults.remove(requestCode);
        if (pending == null) {
            return false;
        }
        try {
            pending[0].getClass().getMethod((String) pending[2], Invoke.class, ActivityResult.class)
                    .invoke(pending[0], pending[1], new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            ((Invoke) pending[1]).c(String.valueOf(cause.getMessage()));
        }
        return true;
    }
}
