/*
 * Runs no assertions: it starts the activity once and prints the start URL, the user agent,
 * whether the LanvaroNative interface is attached, and the default channel's name.
 */
package eu.lanvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): MainActivity under Robolectric, with the WebView package that TestSupport
 * gives the device, printing what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = TestSupport.start().get();
        WebView webView = TestSupport.webView(activity);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // The URL comes from the WebView shadow, which records loadUrl calls without rendering
        // anything.
        System.out.println("URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("LanvaroNative: " + (shadowOf(webView).getJavascriptInterface("LanvaroNative") != null));
        // getNotificationChannel returns null when no such channel exists, so this line throws if
        // the activity did not create it.
        System.out.println("Channel: lanvaro_default, " + notifications.getNotificationChannel("lanvaro_default").getName());
    }
}
