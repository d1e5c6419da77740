/*
 * Exposes a postMessage entry point to page scripts. Each non-null message goes to Rust.ipc
 * together with the WebView's id and the URL the client currently tracks.
 */
package com.belnenex.client;

import android.webkit.JavascriptInterface;

public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView webview, RustWebViewClient webViewClient) {
    this.webView = webview;
    this.webViewClient = webViewClient;
  }

  @JavascriptInterface
  public final void postMessage(String str) {
    // A null message is dropped without calling into Rust.
    if (str != null) {
      Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, str);
    }
  }
}
