/*
 * Receives URLs from page JavaScript and opens them in another app through an ACTION_VIEW intent,
 * but only after the URL passes its own checks. The text is trimmed and parsed, and its scheme
 * must be in a fixed allow set. A link whose host is tauri.localhost is refused. Start failures
 * are caught inside the call, so nothing is thrown back to the page.
 */
package com.belnenex.client;

import kotlin.text.StringsKt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import result.FailureResult;

public final class BelneNexExternalLinkBridge {
  public final MainActivity activity;
  /**
   * Compared against the lowercased scheme, so every entry here must be lowercase to ever match.
   */
  public final Set allowedSchemes = SetsKt.setOf(new String[]{"http", "https", "tg", "alipay", "weixin", "mailto", "tel"});

  public BelneNexExternalLinkBridge(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Exposed to page scripts under the name given in MainActivity.configureWebView; WebView runs
   * such calls on its own background thread, not the UI thread.
   */
  @JavascriptInterface
  public final void open(String rawUrl) {
    if (rawUrl != null) {
      String safeUrl = StringsKt.trim(rawUrl).toString();
      if (safeUrl != null) {
        // A null, empty or whitespace-only argument ends the call here without opening anything.
        if (StringsKt.isBlank(safeUrl)) {
          safeUrl = null;
        }
        if (safeUrl != null) {
          Object u = null;
          // A parse exception is turned into a FailureResult, and the next step maps that to a
          // null Uri, which silently skips the open.
          try {
            u = Uri.parse(safeUrl);
          } catch (Throwable th) {
            u = new FailureResult(th);
          }
          Uri uri = (u instanceof FailureResult) ? null : (Uri) u;
          if (uri != null) {
            String rawScheme = uri.getScheme();
            boolean schemeAllowed = false;
            if (rawScheme != null) {
              String scheme = rawScheme.toLowerCase(Locale.ROOT);
              Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
              if (this.allowedSchemes.contains(scheme)) {
                String host = null;
                String rawHost = uri.getHost();
                // Links without a host, such as "mailto:a@b" or "tel:123", leave host null, which
                // never equals tauri.localhost, so they are allowed.
                if (rawHost != null) {
                  host = rawHost.toLowerCase(Locale.ROOT);
                  Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
                }
                schemeAllowed = !Intrinsics.areEqual(host, "tauri.localhost");
              }
            }
            if (schemeAllowed) {
              try {
                Context context = this.activity;
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // FLAG_ACTIVITY_NEW_TASK is needed when starting through a context so
                // the target opens in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                String msg = e.getMessage();
                if (msg == null) {
                  msg = e.getClass().getSimpleName();
                }
                Intrinsics.checkNotNullParameter("BelneNex external bridge open failed: " + msg, "message");
              } catch (SecurityException e2) {
                String msg = e2.getMessage();
                if (msg == null) {
                  msg = e2.getClass().getSimpleName();
                }
                Intrinsics.checkNotNullParameter("BelneNex external bridge blocked: " + msg, "message");
              }
            }
          }
        }
      }
    }
  }

  public static final class Companion {
  }
}
