/*
 * Back first steps through WebView history while any remains, then sends the whole task to the
 * background instead of finishing the activity.
 */
package com.belnenex.client;

import androidx.activity.OnBackPressedCallback;

public final class TvBackNavigationCallback extends OnBackPressedCallback {
  public final MainActivity activity;
  public final RustWebView webView;

  protected TvBackNavigationCallback(MainActivity activity, RustWebView webView) {
    super(true);
    this.activity = activity;
    this.webView = webView;
  }

  @Override
  public final void handleOnBackPressed() {
    if (this.webView.canGoBack()) {
      this.webView.goBack();
    } else {
      this.activity.moveTaskToBack(true);
    }
  }
}
