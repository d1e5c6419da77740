package webview;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

/**
 * Finds the loaded WebView package through WebViewFactory, for systems below API 26 that lack
 * WebView.getCurrentWebViewPackage.
 */
public final class WebViewPackageLookup {
    public static final boolean supported = Build.VERSION.SDK_INT >= 21;

    public static PackageInfo name() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }
}
