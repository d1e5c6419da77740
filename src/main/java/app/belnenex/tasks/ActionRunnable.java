package app.belnenex.tasks;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The parameter order is target, value, kind, which differs from the field order. Kind 0
     * expects a ResourcesCompat.FontCallback; any other kind expects a SideSheetBehavior.
     */
    public ActionRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrievalFailed(this.value);
                return;
            default:
                SideSheetBehavior sheet = (SideSheetBehavior) this.target;
                View child = (View) sheet.viewRef.get();
                // The view reference may be cleared. In that case nothing settles and value goes
                // unused.
                if (child != null) {
                    sheet.startSettling(child, this.value, false);
                }
                return;
        }
    }
}
