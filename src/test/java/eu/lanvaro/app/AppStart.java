package eu.lanvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and prints what the app shows (README: start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        System.out.println("URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("LanvaroNative: " + (shadowOf(webView).getJavascriptInterface("LanvaroNative") != null));
        System.out.println("Channel: lanvaro_default, " + notifications.getNotificationChannel("lanvaro_default").getName());
    }
}
