// Stand-in for the TauriActivity that Tauri generates into the app package (the host of this plug-in; no
// registry serves it): makes the RustWebView, joins the page's ipc to the app's Ipc, lets the app configure
// the WebView, loads the page and the app's native plug-in.
package com.belnenex.client;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import app.tauri.plugin.Plugin;

public abstract class TauriActivity extends ComponentActivity {
    public static final String PAGE_URL = "http://tauri.localhost/";
    public RustWebView webView;

    public void configureWebView(RustWebView webView) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebViewClient client = new RustWebViewClient();
        webView = new RustWebView(this);
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        configureWebView(webView);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
        Rust.attach(this, webView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Plugin.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
