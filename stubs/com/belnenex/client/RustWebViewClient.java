// Stand-in for the RustWebViewClient that Tauri generates into the app package (the host of this plug-in;
// no registry serves it): keeps the URL of the page as it loads.
package com.belnenex.client;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    public String currentUrl = TauriActivity.PAGE_URL;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }
}
