package com.belnenex.client;

import a.u_2;

public final class MainActivity$installTvBackNavigationHandler$1 extends u_2 {
  protected MainActivity$installTvBackNavigationHandler$1() {
    super(false);
  }

  @Override
  public final void a() {
    throw null;
  }
}
