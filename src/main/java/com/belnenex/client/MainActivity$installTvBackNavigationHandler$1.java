package com.belnenex.client;

import androidx.activity.OnBackPressedCallback;

public final class MainActivity$installTvBackNavigationHandler$1 extends OnBackPressedCallback {
  public final MainActivity this$0;
  public final RustWebView $webView;

  protected MainActivity$installTvBackNavigationHandler$1(MainActivity activity, RustWebView webView) {
    super(true);
    this.this$0 = activity;
    this.$webView = webView;
  }

  @Override
  public final void handleOnBackPressed() {
    if (this.$webView.canGoBack()) {
      this.$webView.goBack();
    } else {
      this.this$0.moveTaskToBack(true);
    }
  }
}
