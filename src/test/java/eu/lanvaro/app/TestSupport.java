/*
 * Shared helpers for the activity tests. start() registers a WebView package and drives
 * MainActivity through its full setup lifecycle, webView() reaches the WebView through the
 * activity's bridge, and callNative() calls a LanvaroNative method by reflection. After each call,
 * the main looper is drained so posted work finishes before assertions.
 */
package eu.lanvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** Starts MainActivity as the host does and calls its LanvaroNative interface as the web app does. */
final class TestSupport {
    private TestSupport() {}

    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Must be set before setup, so the activity sees this WebView version while it builds its
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static Object callNative(MainActivity activity, String name, Object... args) throws Exception {
        Object lanvaroNative = shadowOf(webView(activity)).getJavascriptInterface("LanvaroNative");
        // Matches by name only and takes the first public method found; the arguments must fit its
        // parameters, or invoke throws.
        for (Method method : lanvaroNative.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(lanvaroNative, args);
                // Drains work the call posted to the main thread, such as evaluated JavaScript,
                // before the result is returned.
                idle();
                return result;
            }
        }
        // An unknown name fails the test here.
        throw new NoSuchMethodException(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
