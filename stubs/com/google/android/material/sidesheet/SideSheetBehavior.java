// Compile-only stand-in for the Material library's SideSheetBehavior, whose viewRef and startSettling
// are private in the served library (ActionRunnable's side-sheet branch reaches them); members called only.
package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

public class SideSheetBehavior<V extends View> {
    public WeakReference<V> viewRef;

    public void startSettling(View child, int state, boolean animate) {
    }
}
