package com.belnenex.client;

import android.webkit.WebView;

/**
 * Gives the WebView focus so a TV remote's keys reach the page. Kind 1 is the later retry and acts
 * only when the WebView still has no focus.
 */
public final class DelayedWebViewTask implements Runnable {
    public final WebView webView;
    public final int kind;

    public DelayedWebViewTask(WebView webView, int kind) {
        this.webView = webView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1 && this.webView.hasFocus()) {
            return;
        }
        this.webView.requestFocus();
    }
}
