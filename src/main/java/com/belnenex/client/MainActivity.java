/*
 * Sets up the app's single activity and its WebView. onCreate applies the theme, orientation and
 * edge-to-edge layout before the parent creates the view. configureWebView fixes the text zoom and
 * schedules two delayed tasks. It also exposes the external-link bridge and injects a script that
 * sends allowed links and window.open calls to that bridge. On televisions, back presses are
 * routed to WebView history through the AndroidX dispatcher and, from API 33, through a reflective
 * platform callback that onDestroy unregisters.
 */
package com.belnenex.client;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends TauriActivity {
  public static final int INITIAL_VALUE = 0;
  /**
   * Holds the proxy registered in installTvBackNavigationHandler; it stays null unless a TV device
   * on API 33+ registered one successfully.
   */
  private Object onBackInvokedCallback;

  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    Intrinsics.checkNotNullParameter(event, "event");
    return super.dispatchKeyEvent(event);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The theme and edge-to-edge are applied before super.onCreate so the window created there
    // already uses them.
    setTheme(R.style.Theme_BelneNex);
    // Wide screens may rotate freely; smaller ones stay in portrait.
    setRequestedOrientation(getResources().getConfiguration().smallestScreenWidthDp >= 600 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public final void onDestroy() {
    Object obj = this.onBackInvokedCallback;
    if (obj != null) {
      // Cleared before unregistering so the callback is released once, even when the reflective
      // call throws.
      this.onBackInvokedCallback = null;
      if (Build.VERSION.SDK_INT >= 33) {
        // Unregisters the back callback through reflection.
        try {
          Class<?> callbackClass = Class.forName("android.window.OnBackInvokedCallback");
          // Reflection is used here, so the class compiles without the API 33 types; any missing
          // method or class is caught and only logged.
          Object dispatcher = MainActivity.class.getMethod("getOnBackInvokedDispatcher", null).invoke(this, null);
          dispatcher.getClass().getMethod("unregisterOnBackInvokedCallback", callbackClass).invoke(dispatcher, obj);
        } catch (Throwable th) {
          Log.w("BelneNexWebView", "TV Android 13 \u8fd4\u56de\u56de\u8c03\u6ce8\u9500\u5931\u8d25", th);
        }
      }
    }
    super.onDestroy();
  }

  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    Intrinsics.checkNotNullParameter(event, "event");
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void configureWebView(RustWebView webView) {
    Intrinsics.checkNotNullParameter(webView, "webView");
    // Fixing the zoom at 100 stops the system font scale from enlarging page text.
    webView.getSettings().setTextZoom(100);
    // Remote inspection is enabled only in builds carrying the debuggable flag.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // Two DelayedWebViewTask runs are queued with kinds 0 and 1, at 800 ms and 2500 ms after
    // configuration.
    webView.postDelayed(new DelayedWebViewTask(webView, 0), 800L);
    webView.postDelayed(new DelayedWebViewTask(webView, 1), 2500L);
    // The name must match window.BelneNexExternalLinks, which the script below checks before
    // forwarding links.
    webView.addJavascriptInterface(new BelneNexExternalLinkBridge(this), "BelneNexExternalLinks");
    installTvBackNavigationHandler(webView);
    String script = "(function () {\n  if (window.__BELNENEX_EXTERNAL_LINK_BRIDGE_INSTALLED__) return;\n  Object.defineProperty(window, \"__BELNENEX_EXTERNAL_LINK_BRIDGE_INSTALLED__\", {\n    value: true,\n    configurable: false\n  });\n  var allowedScheme = /^(https?|tg|alipay|weixin|mailto|tel):/i;\n  function normalizeExternalUrl(value) {\n    var raw = String(value || \"\").trim();\n    if (!raw || /^(javascript|data|blob):/i.test(raw)) return \"\";\n    if (/^www\\./i.test(raw)) raw = \"https://\" + raw;\n    try {\n      var url = new URL(raw, window.location.href);\n      if (!allowedScheme.test(url.protocol)) return \"\";\n      if (url.hostname && url.hostname.toLowerCase() === \"tauri.localhost\") return \"\";\n      return url.href;\n    } catch (error) {\n      return \"\";\n    }\n  }\n  function openExternalUrl(value) {\n    var url = normalizeExternalUrl(value);\n    if (!url || !window.BelneNexExternalLinks || typeof window.BelneNexExternalLinks.open !== \"function\") return false;\n    window.BelneNexExternalLinks.open(url);\n    return true;\n  }\n  function findLinkFromEvent(event) {\n    var path = typeof event.composedPath === \"function\" ? event.composedPath() : [];\n    for (var index = 0; index < path.length; index += 1) {\n      var item = path[index];\n      if (item && item.tagName && String(item.tagName).toLowerCase() === \"a\" && item.href) return item;\n      if (item && item.closest) {\n        var closest = item.closest(\"a[href]\");\n        if (closest) return closest;\n      }\n    }\n    var target = event.target;\n    return target && target.closest ? target.closest(\"a[href]\") : null;\n  }\n  var nativeWindowOpen = window.open;\n  window.open = function (url, target, features) {\n    if (openExternalUrl(url)) return null;\n    return nativeWindowOpen ? nativeWindowOpen.call(window, url, target, features) : null;\n  };\n  document.addEventListener(\"click\", function (event) {\n    var link = findLinkFromEvent(event);\n    if (!link || !openExternalUrl(link.href || link.getAttribute(\"href\"))) return;\n    event.preventDefault();\n    event.stopPropagation();\n  }, true);\n  document.addEventListener(\"auxclick\", function (event) {\n    var link = findLinkFromEvent(event);\n    if (!link || !openExternalUrl(link.href || link.getAttribute(\"href\"))) return;\n    event.preventDefault();\n    event.stopPropagation();\n  }, true);\n})();";
    // A document-start script with origin rule "*" runs before page scripts on every load. The
    // fallback runs once on the page loaded now, so later navigations lose the hooks.
    if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("*"));
    } else {
      webView.evaluateJavascript(script, null);
    }
  }

  /**
   * On a television (UI mode type 4) the remote's back key goes back in the WebView, or moves the
   * task to the back when the page has no history.
   */
  public final void installTvBackNavigationHandler(RustWebView webView) {
    // Masking with UI_MODE_TYPE_MASK isolates the device type from the night-mode bits, so only
    // television mode continues.
    if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) {
      return;
    }
    TvBackNavigationCallback callback = new TvBackNavigationCallback(this, webView);
    // Registering with this activity as lifecycle owner removes the AndroidX callback
    // automatically when the activity is destroyed.
    getOnBackPressedDispatcher().addCallback(this, callback);
    if (Build.VERSION.SDK_INT >= 33) {
      try {
        Class<?> callbackClass = Class.forName("android.window.OnBackInvokedCallback");
        // The proxy sends onBackInvoked to the AndroidX callback. equals and hashCode use
        // identity, so the dispatcher can find it again when it is unregistered. Any other method,
        // toString included, returns a fixed name.
        InvocationHandler handler = (proxy, method, args) -> {
          switch (method.getName()) {
            case "onBackInvoked":
              callback.handleOnBackPressed();
              return null;
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return "BelneNexTvBackCallback";
          }
        };
        Object obj = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass}, handler);
        Object dispatcher = MainActivity.class.getMethod("getOnBackInvokedDispatcher").invoke(this);
        // Priority 0 registers the callback at default priority.
        dispatcher.getClass().getMethod("registerOnBackInvokedCallback", int.class, callbackClass).invoke(dispatcher, 0, obj);
        // Saved only after registration succeeds, so onDestroy never tries to unregister a proxy
        // the dispatcher never accepted.
        this.onBackInvokedCallback = obj;
      } catch (Throwable th) {
        Log.w("BelneNexWebView", "TV Android 13 \u8fd4\u56de\u56de\u8c03\u6ce8\u518c\u5931\u8d25", th);
      }
    }
  }
}
