// Stand-in for the RustWebView that Tauri generates into the app package (the host of this plug-in; no
// registry serves it): the page's WebView, known to Rust by its id.
package com.belnenex.client;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
    }

    public String getWebViewId() {
        return "main";
    }
}
