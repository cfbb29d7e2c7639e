/*
 * Tests the in-app APK update path end to end: a local HTTP server serves a byte array,
 * MainActivity downloads it into an updates folder in the external cache, checks it, and then
 * starts the package installer, asks for the unknown-sources permission, or reports an error to
 * the web app through evaluated JavaScript. Robolectric's package manager shadow supplies the
 * installed app's signing info and the archive info reported for the downloaded file, so each test
 * can steer the signature check. Each test gets a fresh server and activity in the @Before, and
 * the server is stopped afterwards.
 */
package eu.lanvaro.app;

import static eu.lanvaro.app.TestSupport.callNative;
import static eu.lanvaro.app.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * Two distinct signatures where only equality matters: APP_KEY belongs to the installed app,
     * and OTHER_KEY makes the downloaded archive look foreign.
     */
    private static final Signature APP_KEY = new Signature("3082a1b2c3d4");
    private static final Signature OTHER_KEY = new Signature("3082ffeeddcc");

    private HttpServer server;
    /**
     * Body returned for every request. The handler reads the field at request time, so reassigning
     * it changes the next download; 1,200,000 bytes is accepted, while 999,999 is refused as
     * incomplete.
     */
    private byte[] served = new byte[1_200_000];
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowPackageManager packageManager;
    private File apk;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200, a Content-Length of served.length and the whole array, so
        // "/downloads/lanvaro.apk" and "/lanvaro.apk" return the same bytes.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        // FileProvider keeps the roots it read in a static cache; each test has its own cache folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = TestSupport.start();
        activity = controller.get();
        packageManager = shadowOf(activity.getPackageManager());
        // Gives the installed package a signature that the downloaded archive's signature can be
        // compared against.
        packageManager.getInternalMutablePackageInfo("eu.lanvaro.app").signingInfo = signedWith(APP_KEY);
        // Installs are allowed by default; installWaitsForThePermission turns this off.
        packageManager.setCanRequestPackageInstalls(true);
        // Where the download is expected to land; assertInstallerStarted's content URI maps to
        // this file through the "external_updates" root.
        apk = new File(new File(activity.getExternalCacheDir(), "updates"), "lanvaro-update.apk");
        // Registered before any download, because the shadow reports archive info by path rather
        // than by reading the served zero bytes.
        serveApkSignedWith(APP_KEY);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void updateIsDownloadedCheckedAndInstalled() throws Exception {
        // Arguments are the download URL and the version string of the update.
        callNative(activity, "startInAppUpdate", url("/downloads/lanvaro.apk"), "2.0");
        // The download runs on another thread, so this polls until an activity start is queued;
        // peek leaves it for assertInstallerStarted to consume.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // A file length equal to the served length shows that the whole body was saved.
        assertEquals(served.length, apk.length());
        assertInstallerStarted();
        assertTrue(lastJs().startsWith("if(window.app && window.app.onApkUpdateProgress) window.app.onApkUpdateProgress({\"status\":\"installing\""));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The update notification, with id 9002, is expected on the default channel.
        assertEquals("lanvaro_default", shadowOf(notifications).getNotification(9002).getChannelId());
        // Pausing and resuming acts like returning from a cancelled installer; since the earlier
        // start was already consumed, any new start would show up here.
        controller.pause().resume();
        TestSupport.idle();
        assertNull("cancelling the installer and coming back does not reopen it", shadowOf(activity).getNextStartedActivity());

        // The WebView download listener is a second route: an .apk URL with an empty MIME type
        // leads to the same download and installer.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url("/lanvaro.apk"), "", "", "", served.length);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallerStarted();
    }

    @Test
    public void smallOrForeignApkIsRefused() throws Exception {
        // Too small: the error payload reports zero percent, loaded and total bytes.
        served = new byte[999_999];
        callNative(activity, "startInAppUpdate", url("/lanvaro.apk"), "2.0");
        await(() -> lastJs().contains("\"status\":\"error\",\"percent\":0,\"loaded\":0,\"total\":0,\"error\":\"El archivo descargado no es un APK válido o está incompleto.\""));

        // The size is restored so the second attempt gets past the size check and fails only on
        // the signature.
        served = new byte[1_200_000];
        serveApkSignedWith(OTHER_KEY);
        callNative(activity, "startInAppUpdate", url("/lanvaro.apk"), "2.0");
        await(() -> lastJs().contains("\"error\":\"El archivo descargado no está firmado como esta aplicación.\""));

        // Neither refusal started the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWaitsForThePermission() throws Exception {
        // While installs are not permitted, canInstallPackages reports false, but auto-update is
        // still reported as supported.
        packageManager.setCanRequestPackageInstalls(false);
        assertEquals(false, callNative(activity, "canInstallPackages"));
        assertEquals(true, callNative(activity, "isAutoUpdateSupported"));

        callNative(activity, "startInAppUpdate", url("/lanvaro.apk"), "2.0");
        // Here the queued start is the unknown-sources settings screen, and the web app gets a
        // needs_permission status.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(lastJs().contains("\"status\":\"needs_permission\""));
        assertUnknownSourcesSettingsStarted();
        // The web app can also open the same screen on its own.
        callNative(activity, "openInstallPermissionSettings");
        assertUnknownSourcesSettingsStarted();

        // Once permission is granted, resuming the activity starts the installer, and
        // retryInstallPending starts it again on request.
        packageManager.setCanRequestPackageInstalls(true);
        assertEquals(true, callNative(activity, "canInstallPackages"));
        controller.pause().resume();
        TestSupport.idle();
        assertInstallerStarted();
        callNative(activity, "retryInstallPending");
        assertInstallerStarted();
    }

    /**
     * Consumes the next started activity and checks for a VIEW of the APK through the FileProvider
     * content URI, with the package-archive MIME type and a read grant so the installer can open a
     * file in the app's cache.
     */
    private void assertInstallerStarted() {
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://eu.lanvaro.app.fileprovider/external_updates/lanvaro-update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Consumes the next started activity and expects the per-app unknown-sources settings screen
     * for this package.
     */
    private void assertUnknownSourcesSettingsStarted() {
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:eu.lanvaro.app"), settings.getData());
    }

    /**
     * Sets the archive info the shadow returns for the apk path; because the served bytes are all
     * zeros, this is what the signature check sees.
     */
    private void serveApkSignedWith(Signature key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "eu.lanvaro.app";
        archive.signingInfo = signedWith(key);
        packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    /**
     * Builds a SigningInfo with one signature through its shadow, since SigningInfo offers no
     * public setter.
     */
    private static SigningInfo signedWith(Signature key) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {key});
        return signingInfo;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns "" instead of null before any JavaScript has run, so the contains and startsWith
     * checks in await keep retrying instead of throwing.
     */
    private String lastJs() {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /** The download runs on MainActivity's own thread and reports through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds in all, draining the main looper each round
        // so posted progress callbacks run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
