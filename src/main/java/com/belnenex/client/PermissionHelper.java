/*
 * Checks whether the context holds every listed permission. It stops at the first permission not
 * granted and returns true for an empty array.
 */
package com.belnenex.client;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionHelper {
  public static final boolean hasAllPermissions(Context context, String[] permissions) {
    for (String s : permissions) {
      // The null check on the context runs only inside the loop, so an empty array returns true
      // even when the context is null.
      Intrinsics.checkNotNull(context);
      if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
