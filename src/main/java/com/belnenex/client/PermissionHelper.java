package com.belnenex.client;

import A0.p_2;

import android.content.Context;

public final class PermissionHelper {
  /**
   * An empty array yields true; returns false at the first non-zero check.
   */
  public static final boolean hasAllPermissions(Context context, String[] permissions) {
    for (String s : permissions) {
      C1.f_2.b(context);
      if (p_2.h(context, s) != 0) {
        return false;
      }
    }
    return true;
  }
}
