/*
 * Tests how MainActivity hosts the web app: the WebView setup at start, how it brings the WebView
 * back to the web app after a resume or a main-frame load error, the settings screens opened over
 * LanvaroNative, and non-APK downloads handed to an external viewer. Loaded URLs, evaluated
 * JavaScript and started intents are read back from Robolectric shadows.
 */
package eu.lanvaro.app;

import static eu.lanvaro.app.TestSupport.callNative;
import static eu.lanvaro.app.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheWebAppInTheConfiguredWebView() {
        MainActivity activity = TestSupport.start().get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Avisos de Målby", notifications.getNotificationChannel("lanvaro_default").getName());
        // The status bar takes the app's green.
        assertEquals(Color.parseColor("#10b981"), activity.getWindow().getStatusBarColor());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Both markers are appended to the end of the WebView's own user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" LanvaroAndroid LanvaroApp"));
        assertNotNull(shadow.getJavascriptInterface("LanvaroNative"));
        // Checked through the enclosing class, because the WebViewClient is a nested class of
        // MainActivity rather than a named public type.
        assertEquals(MainActivity.class, shadow.getWebViewClient().getClass().getEnclosingClass());
        // The start URL is the bare origin, unlike the "?native=1" URL used when the activity
        // brings the WebView back.
        assertEquals("https://app.example", shadow.getLastLoadedUrl());
    }

    @Test
    public void webViewIsBroughtBackToTheWebApp() {
        ActivityController<MainActivity> controller = TestSupport.start();
        WebView webView = webView(controller.get());

        // A page inside the web app's origin survives a pause and resume unchanged, and the
        // notification permission UI is refreshed through JavaScript.
        webView.loadUrl("https://app.example/tareas");
        controller.pause().resume();
        TestSupport.idle();
        assertEquals("https://app.example/tareas", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.app.updateNotificationPermissionUI()"));

        // After a resume, an off-origin page is replaced by the web app with the "?native=1"
        // marker.
        webView.loadUrl("https://elsewhere.example/");
        controller.pause().resume();
        assertEquals("https://app.example/?native=1", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("https://elsewhere.example/");
        // A main-frame error schedules the reload: at 1900 ms the failed URL is still loaded, and
        // by 2000 ms the web app is back, so the delay lies between 1.9 and 2 seconds.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrameRequest(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("https://elsewhere.example/", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("https://app.example/?native=1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webAppOpensSystemSettings() throws Exception {
        MainActivity activity = TestSupport.start().get();

        // Notification settings are matched by action string, with the app's package passed in the
        // extra.
        callNative(activity, "openSystemNotificationSettings");
        Intent notificationSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notificationSettings.getAction());
        assertEquals("eu.lanvaro.app", notificationSettings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        callNative(activity, "openSecuritySettings");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadThatIsNotAnApkIsOpenedInItsViewer() {
        MainActivity activity = TestSupport.start().get();
        String url = "https://app.example/informes/semana.pdf";

        // A PDF with its own MIME type is handed to a viewer as a VIEW of the original URL.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 2048);

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(url), viewer.getData());
    }

    /**
     * A main-frame GET for the off-origin page, the kind of failed request that leads to the
     * delayed reload.
     */
    private static WebResourceRequest mainFrameRequest() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://elsewhere.example/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
