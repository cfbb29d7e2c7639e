/*
 * Wraps a Capacitor web app in a WebView and adds three native features around it: a biometric
 * lock, an in-app APK updater, and window and WebView setup. onCreate registers the notification
 * channel and styles the status bar. It then installs a custom WebViewClient and a JavaScript
 * interface object whose methods call back into this activity. Finally it adds the lock overlay
 * and locks at once if biometric unlock is enabled and available. The lifecycle callbacks and the
 * prompt callbacks share isAppLocked, isPromptActive and lastUnlockTimestamp to decide when to
 * lock again and when to reopen the prompt. The updater downloads on one background thread, checks
 * the file's size and signers, hands it to the system installer, and reports each stage to the
 * page through window.app.onApkUpdateProgress.
 */
package eu.lanvaro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every use of the inherited bridge below first checks that it and its WebView are non-null.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Lock screen drawn over the web content. It is found in, or inflated into,
     * android.R.id.content, and stays null if both fail, so every user of it checks for null.
     */
    private View biometricOverlay;
    private Button btnUnlockBiometric;
    /**
     * True while content should stay hidden behind the overlay. Lifecycle re-locks and failed or
     * errored prompts set it, only unlockApp clears it, and onBackPressed reads it.
     */
    private boolean isAppLocked = false;
    /**
     * Most recent unlock prompt, kept so that a new request can cancel it before building another.
     */
    private BiometricPrompt activePrompt = null;
    /**
     * Wall-clock millis of the last successful unlock. The lifecycle callbacks skip re-locking
     * inside a short window after it: 2000 ms in onPause and onStop, 2500 ms in onResume. The
     * initial 0 makes the difference huge, so a lock before any unlock always applies.
     */
    private long lastUnlockTimestamp = 0L;
    /**
     * Stops a second prompt from opening while one is showing. It is set before authenticate and
     * cleared on success, on error, when building the prompt throws, and in unlockApp. A rejected
     * fingerprint leaves it set because that prompt stays open.
     */
    private boolean isPromptActive = false;

    /**
     * Private preferences file holding the one persisted native setting, whether biometric unlock
     * is on.
     */
    private static final String PREFS_NAME = "lanvaro_native_prefs";
    private static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";

    // Estado de la actualización nativa
    private File pendingInstallApkFile = null;
    /**
     * Set when an install had to wait for the unknown-sources permission. onResume reads it to
     * retry the pending APK once the permission is granted.
     */
    private boolean isInstallAwaitingPermission = false;
    /**
     * Blocks a second download. It is set on the calling thread and cleared on the worker thread
     * when the download ends in success or failure.
     */
    private boolean isUpdatingApk = false;
    /**
     * One fixed id, so every progress update replaces the same notification and the finished one
     * can be cancelled by id.
     */
    private static final int NOTIF_UPDATE_ID = 9002;
    /**
     * A single worker thread, so downloads run off the UI thread and never overlap on the
     * executor.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

    private SharedPreferences getNativePrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so a fresh install starts without a lock.
     */
    public boolean isBiometricEnabled() {
        return getNativePrefs().getBoolean(KEY_BIOMETRIC_ENABLED, false);
    }

    public void setBiometricEnabled(boolean enabled) {
        getNativePrefs().edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
    }

    /**
     * Maps canAuthenticate, asked for strong or weak biometrics, onto the strings the page reads
     * through getBiometricStatus. Missing hardware and temporarily unavailable hardware both
     * become NO_HARDWARE. Any other code, or an exception, gives UNAVAILABLE.
     */
    public String checkBiometricStatus() {
        try {
            BiometricManager biometricManager = BiometricManager.from(this);
            int authStatus = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            switch (authStatus) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return "AVAILABLE";
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    return "NOT_ENROLLED";
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    return "NO_HARDWARE";
                default:
                    return "UNAVAILABLE";
            }
        } catch (Exception ex) {
            return "UNAVAILABLE";
        }
    }

    public boolean isBiometricAvailable() {
        // Only AVAILABLE counts. With NOT_ENROLLED or any other status, every lock check in this
        // class behaves as if biometrics were off.
        return "AVAILABLE".equals(checkBiometricStatus());
    }

    /**
     * Finds the overlay, inflating view_biometric_lock into the content view if it is absent. It
     * then reattaches the click listeners so that both the button and a tap anywhere on the
     * overlay reopen the prompt. An inflation error is swallowed and leaves the overlay null.
     */
    private void ensureBiometricOverlay() {
        if (biometricOverlay == null) {
            ViewGroup contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                biometricOverlay = contentView.findViewById(R.id.biometric_lock_overlay);
                // Searching first avoids inflating a second overlay when onCreate has already
                // added one.
                if (biometricOverlay == null) {
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        inflater.inflate(R.layout.view_biometric_lock, contentView, true);
                        biometricOverlay = contentView.findViewById(R.id.biometric_lock_overlay);
                    } catch (Exception ex) {
                    }
                }
            } else {
                // Fallback lookup on the whole window when the content view cannot be found.
                biometricOverlay = findViewById(R.id.biometric_lock_overlay);
            }
        }
        if (biometricOverlay != null) {
            btnUnlockBiometric = biometricOverlay.findViewById(R.id.btn_unlock_biometric);
            if (btnUnlockBiometric != null) {
                btnUnlockBiometric.setOnClickListener(v -> showBiometricUnlockPrompt());
            }
            biometricOverlay.setOnClickListener(v -> showBiometricUnlockPrompt());
        }
    }

    private void showBiometricOverlayView() {
        // Posted to the UI thread so it can be called from lifecycle, prompt and
        // JavaScript-interface threads alike. bringToFront moves the overlay above its siblings in
        // the parent.
        runOnUiThread(() -> {
            ensureBiometricOverlay();
            if (biometricOverlay != null) {
                biometricOverlay.setVisibility(View.VISIBLE);
                biometricOverlay.bringToFront();
            }
        });
    }

    private void showBiometricUnlockPrompt() {
        // When the setting is off or biometrics are not available, this unlocks straight away
        // instead of prompting. A device whose fingerprints were removed therefore cannot be left
        // stuck behind the overlay.
        if (!isBiometricEnabled() || !isBiometricAvailable()) {
            unlockApp();
            return;
        }
        runOnUiThread(() -> {
            // Checked on the UI thread, where every write of isPromptActive also happens, so two
            // quick taps produce only one prompt.
            if (isPromptActive) return;
            showBiometricOverlayView();
            try {
                // Cancels any earlier prompt before replacing the reference, so two system prompts
                // are not left stacked.
                if (activePrompt != null) {
                    try { activePrompt.cancelAuthentication(); } catch (Exception ignored) {}
                }
                isPromptActive = true;
                // Main executor, so the callbacks below run on the UI thread.
                Executor executor = ContextCompat.getMainExecutor(this);
                activePrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        isPromptActive = false;
                        isAppLocked = true;
                        runOnUiThread(() -> {
                            showBiometricOverlayView();
                            if (biometricOverlay != null) {
                                TextView noticeView = biometricOverlay.findViewById(R.id.biometric_lock_notice);
                                if (noticeView != null) noticeView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        isPromptActive = false;
                        lastUnlockTimestamp = System.currentTimeMillis();
                        unlockApp();
                    }
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        isAppLocked = true;
                        runOnUiThread(() -> {
                            showBiometricOverlayView();
                            if (biometricOverlay != null) {
                                TextView noticeView = biometricOverlay.findViewById(R.id.biometric_lock_notice);
                                if (noticeView != null) noticeView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
                // A negative button text is required when only biometrics are allowed. Without it,
                // build() throws and the catch below resets the flag.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Desbloquear Målby")
                        .setSubtitle("Usa tu huella dactilar para acceder")
                        .setNegativeButtonText("Cancelar")
                        .build();
                activePrompt.authenticate(promptInfo);
            } catch (Exception e) {
                // Clearing the flag here lets the next tap try again after the prompt could not be
                // built or shown.
                isPromptActive = false;
                e.printStackTrace();
            }
        });
    }

    private void unlockApp() {
        // The only place isAppLocked is cleared. It drops FLAG_SECURE so screenshots and the
        // recents preview show content again, hides the overlay, and calls
        // window.app.onBiometricUnlocked if the page defines it.
        runOnUiThread(() -> {
            isAppLocked = false;
            isPromptActive = false;
            lastUnlockTimestamp = System.currentTimeMillis();
            try { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); } catch (Exception ignored) {}
            if (biometricOverlay != null) {
                biometricOverlay.setVisibility(View.GONE);
            }
            if (this.bridge != null && this.bridge.getWebView() != null) {
                this.bridge.getWebView().evaluateJavascript("if(window.app && window.app.onBiometricUnlocked) window.app.onBiometricUnlocked();", null);
            }
        });
    }

    // ==========================================
    // AUTO-UPDATE / APK INSTALLER NATIVE LOGIC
    // ==========================================

    public boolean canInstallPackages() {
        // Android 8 introduced the per-app install permission. Earlier versions have nothing to
        // ask for, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * Opens this package's entry in the unknown-sources settings, or falls back to the security
     * settings if that screen cannot be started. Below Android 8 it does nothing.
     */
    public void openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception ex) {
                    try {
                        Intent fallbackIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                        startActivity(fallbackIntent);
                    } catch (Exception ex2) {}
                }
            });
        }
    }

    /**
     * Sends one progress event to window.app.onApkUpdateProgress on the UI thread, so the download
     * thread can call it. The statuses sent by this class are starting, downloading, downloaded,
     * needs_permission, installing and error. percent is -1 while the total size is unknown, and
     * error is left out of the JSON when it is null.
     */
    public void notifyJsUpdateProgress(String status, int percent, long loaded, long total, String error) {
        if (this.bridge == null || this.bridge.getWebView() == null) return;
        runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("status", status);
                json.put("percent", percent);
                json.put("loaded", loaded);
                json.put("total", total);
                if (error != null) json.put("error", error);
                // The JSON text is also a valid JavaScript object literal, so it is inlined
                // directly as the call argument.
                String js = "if(window.app && window.app.onApkUpdateProgress) window.app.onApkUpdateProgress(" + json.toString() + ");";
                this.bridge.getWebView().evaluateJavascript(js, null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Accepts the APK only if it declares this app's package name and its signer set equals the
     * installed app's signer set. Any missing info, an empty signer list or an exception gives
     * false.
     */
    private boolean matchesInstalledSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            Signature[] archiveSigs;
            Signature[] installedSigs;
            PackageInfo archive;
            // Android 9 and later read signingInfo. Older versions fall back to the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || installed.signingInfo == null) return false;
                archiveSigs = archive.signingInfo.getApkContentsSigners();
                installedSigs = installed.signingInfo.getApkContentsSigners();
            } else {
                archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null) return false;
                archiveSigs = archive.signatures;
                installedSigs = installed.signatures;
            }
            if (!getPackageName().equals(archive.packageName)) return false;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0 || installedSigs.length == 0) return false;
            // Compared as sets, so order does not matter. If the installed app is signed by {A},
            // an archive signed by {A} matches, while {B} or {A, B} do not.
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Remembers the file as pending so that onResume or retryInstallPending can try again. It then
     * either sends the user to grant the install permission, reporting needs_permission, or
     * reports installing and opens the system installer. A missing file returns without any
     * report.
     */
    public void triggerInstallApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) return;
        this.pendingInstallApkFile = apkFile;
        runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        isInstallAwaitingPermission = true;
                        notifyJsUpdateProgress("needs_permission", 100, apkFile.length(), apkFile.length(), null);
                        openInstallPermissionSettings();
                        return;
                    }
                }
                notifyJsUpdateProgress("installing", 100, apkFile.length(), apkFile.length(), null);
                // getUriForFile throws if the file is outside the paths configured for that
                // provider authority. The catch reports this as an error with percent 0.
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The installer reads the APK through the content URI, so it needs this read
                // grant.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
            } catch (Exception ex) {
                notifyJsUpdateProgress("error", 0, 0, 0, ex.getMessage());
            }
        });
    }

    /**
     * Runs the whole download on the worker thread. It reports progress to the page and to an
     * ongoing notification, checks size and signers, then calls triggerInstallApk.
     */
    public void startBackgroundApkDownload(String downloadUrl, String version) {
        // A call while a download is already running is ignored without any report to the page.
        if (isUpdatingApk) return;
        isUpdatingApk = true;
        String finalUrl = downloadUrl;
        // Relative paths are joined to the fixed https origin. For example, downloads/a.apk
        // becomes origin + /downloads/a.apk, while /a.apk gets no extra slash.
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            finalUrl = "https://app.example" + (finalUrl.startsWith("/") ? "" : "/") + finalUrl;
        }
        final String url = finalUrl;
        updateExecutor.execute(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                notifyJsUpdateProgress("starting", 0, 0, 0, null);
                // External cache first, internal cache when getExternalCacheDir returns null.
                File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
                File updateDir = new File(cacheDir, "updates");
                if (!updateDir.exists()) updateDir.mkdirs();
                File destFile = new File(updateDir, "lanvaro-update.apk");
                // Removes a leftover file so the size and signature checks below only ever see
                // this download.
                if (destFile.exists()) destFile.delete();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // A 301 or 302 arrives here only when automatic redirect handling did not follow
                // it. That one hop is followed by hand using the Location header, and the new
                // response is read without checking it again for redirects.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    String location = connection.getHeaderField("Location");
                    if (location != null) {
                        connection.disconnect();
                        connection = (HttpURLConnection) new URL(location).openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        connection.connect();
                    }
                }
                // This is -1 when the server sends no length. The notification bar then stays
                // indeterminate and every reported percent is -1.
                long fileLength = connection.getContentLengthLong();
                input = connection.getInputStream();
                output = new FileOutputStream(destFile);
                byte[] data = new byte[16384];
                long totalReadBytes = 0;
                int count;
                long lastReport = System.currentTimeMillis();
                NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
                String notifChannelId = "lanvaro_default";
                // Uses the same channel id that onCreate registers. On Android 8 and later the
                // channel's importance, not this priority, decides how the notification alerts.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notifChannelId)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle("Målby")
                    .setContentText("Descargando actualización...")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, fileLength <= 0);
                try { notifManager.notify(NOTIF_UPDATE_ID, builder.build()); } catch (Exception ignored) {}
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    totalReadBytes += count;
                    long currentTime = System.currentTimeMillis();
                    // Throttles reports to at most one every 250 ms. A file read in 4 seconds
                    // therefore produces about 16 page events and notification updates.
                    if (currentTime - lastReport >= 250) {
                        // Multiplies in long before dividing, so large files do not overflow. For
                        // example, 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 =
                        // 25.
                        int percent = fileLength > 0 ? (int) ((totalReadBytes * 100) / fileLength) : -1;
                        notifyJsUpdateProgress("downloading", percent, totalReadBytes, fileLength, null);
                        try {
                            // With an unknown length, the bar and text keep their initial
                            // indeterminate state and only the notification is reposted.
                            if (fileLength > 0) {
                                builder.setProgress(100, percent, false);
                                builder.setContentText("Descargando actualización (" + percent + "%)...");
                            }
                            notifManager.notify(NOTIF_UPDATE_ID, builder.build());
                        } catch (Exception ignored) {}
                        lastReport = currentTime;
                    }
                }
                output.flush();
                // Files under 1,000,000 bytes are treated as invalid or truncated. The file is
                // deleted, and the thrown message reaches the page as an error.
                if (destFile.length() < 1000000L) {
                    destFile.delete();
                    throw new IOException("El archivo descargado no es un APK válido o está incompleto.");
                }
                // A file that fails the package and signer check is deleted before the installer
                // can ever be offered it.
                if (!matchesInstalledSignature(destFile)) {
                    destFile.delete();
                    throw new IOException("El archivo descargado no está firmado como esta aplicación.");
                }
                try {
                    builder.setContentText("Descarga completada. Abriendo instalador...")
                           .setProgress(100, 100, false)
                           .setOngoing(false);
                    notifManager.notify(NOTIF_UPDATE_ID, builder.build());
                    // Removes the finished notification after 4 seconds through the main looper,
                    // since the worker thread has no looper of its own.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try { notifManager.cancel(NOTIF_UPDATE_ID); } catch (Exception ignored) {}
                    }, 4000);
                } catch (Exception ignored) {}
                // Cleared before installing, so a later call can start a new download even while
                // the installer is open.
                isUpdatingApk = false;
                notifyJsUpdateProgress("downloaded", 100, totalReadBytes, fileLength, null);
                triggerInstallApk(destFile);
            } catch (Exception e) {
                // On any failure the flag is cleared, the notification is removed, and the
                // exception message, which may be null, is sent with status error.
                isUpdatingApk = false;
                try { NotificationManagerCompat.from(this).cancel(NOTIF_UPDATE_ID); } catch (Exception ignored) {}
                notifyJsUpdateProgress("error", 0, 0, 0, e.getMessage());
            } finally {
                // Closes the streams and disconnects on both paths. Each close is guarded on its
                // own so one failure does not skip the others.
                try { if (input != null) input.close(); } catch (Exception ignored) {}
                try { if (output != null) output.close(); } catch (Exception ignored) {}
                try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The WebView setup below needs bridge to be set once super.onCreate returns. If it is
        // null, that whole block is skipped.
        super.onCreate(savedInstanceState);

        // 1. REGISTRAR CANAL DE NOTIFICACIONES
        try {
            // Notification channels exist only on Android 8 and later. Creating an existing
            // channel again does not reset the importance the user has chosen for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notifManager = getSystemService(NotificationManager.class);
                if (notifManager != null) {
                    // This id must stay equal to the one used for the download notification.
                    String channelId = "lanvaro_default";
                    String channelName = "Avisos de Målby";
                    String channelDescription = "Notificaciones y recordatorios de tareas y sesiones de enfoque";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    notifManager.createNotificationChannel(channel);
                }
            }
        } catch (Exception ignored) {}

        // 2. CONFIGURACIÓN DE LA BARRA DE ESTADO NATIVA
        try {
            Window window = this.getWindow();
            if (window != null) {
                // Limpiar cualquier restricción previa del tema
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                
                // Forzar el dibujado de los colores del sistema en todo el ancho de la pantalla
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                
                // Establecer color verde de la barra de estado nada más iniciar
                window.setStatusBarColor(Color.parseColor("#10b981"));
                // Establecer fondo oscuro de ventana para el área de inicialización de Android
                window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0f172a")));

                // Obtener el controlador de insets para gestionar la visibilidad de las barras
                androidx.core.view.WindowInsetsControllerCompat insetsController = 
                        androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView());
                if (insetsController != null) {
                    // Mostrar la barra de estado si estaba oculta
                    insetsController.show(androidx.core.view.WindowInsetsCompat.Type.statusBars());
                    // Usar iconos claros en la barra de estado
                    insetsController.setAppearanceLightStatusBars(false);
                }
                
                // Añadir un padding superior dinámico en la vista de contenido nativa del sistema
                View rootContentView = findViewById(android.R.id.content);
                if (rootContentView != null) {
                    // This background fills the top padding strip that the insets listener adds
                    // above the content.
                    rootContentView.setBackgroundColor(Color.parseColor("#10b981"));
                    // The union of status bar and display cutout returns the larger top inset of
                    // the two. For example, a 24 dp status bar with a 32 dp cutout pads 32 dp.
                    // Left, right and bottom padding are forced to 0.
                    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootContentView, (v, insets) -> {
                        androidx.core.graphics.Insets statusBars = insets.getInsets(
                                androidx.core.view.WindowInsetsCompat.Type.statusBars() | 
                                androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                        // Agregar el padding solo arriba
                        v.setPadding(0, statusBars.top, 0, 0);
                        // Returns the insets unconsumed, so child views still receive them.
                        return insets;
                    });
                }
            }
        } catch (Exception ignored) {}

        // 3. CONFIGURACIÓN NATIVA DEL WEBVIEW DE CAPACITOR
        try {
            if (this.bridge != null && this.bridge.getWebView() != null) {
                this.bridge.getWebView().setBackgroundColor(Color.parseColor("#0f172a"));
                this.bridge.getWebView().getSettings().setDomStorageEnabled(true);
                this.bridge.getWebView().getSettings().setDatabaseEnabled(true);
                this.bridge.getWebView().getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

                // Replaces the bridge's client with a subclass that keeps the BridgeWebViewClient
                // behaviour and overrides only the error and crash hooks below.
                this.bridge.setWebViewClient(new BridgeWebViewClient(this.bridge) {
                    @Override
                    public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                        // After the renderer dies, this WebView cannot be used again. It is
                        // destroyed, the activity is rebuilt, and returning true keeps the app
                        // process alive.
                        if (view != null) {
                            try { view.destroy(); } catch (Exception ignored) {}
                        }
                        MainActivity.this.recreate();
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                        // Reacts only to main-frame failures, not failed subresources. If the page
                        // currently shown is empty, about:blank or outside the app origin, the app
                        // start URL is reloaded after 2 seconds.
                        if (request != null && request.isForMainFrame() && view != null) {
                            String currentUrl = view.getUrl();
                            boolean isSafeNativeUrl = (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals("about:blank") && currentUrl.startsWith("https://app.example"));
                            if (!isSafeNativeUrl) {
                                view.postDelayed(() -> {
                                    try {
                                        view.loadUrl("https://app.example/?native=1");
                                    } catch (Exception ignored) {}
                                }, 2000);
                            }
                        }
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Legacy callback for older WebViews. It decides using the failing URL
                        // instead of the current page URL.
                        if (failingUrl != null && !failingUrl.startsWith("https://app.example")) {
                            if (view != null) {
                                view.postDelayed(() -> {
                                    try {
                                        view.loadUrl("https://app.example/?native=1");
                                    } catch (Exception ignored) {}
                                }, 2000);
                            }
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {}
                });

                String ua = this.bridge.getWebView().getSettings().getUserAgentString();
                // The contains check keeps the tags from being appended twice when the user agent
                // already carries them.
                if (ua != null && !ua.contains("LanvaroAndroid")) {
                    this.bridge.getWebView().getSettings().setUserAgentString(ua + " LanvaroAndroid LanvaroApp");
                }

                // Methods marked @JavascriptInterface are callable from page scripts under the
                // name given below. They run on a WebView background thread, which is why every
                // one that touches the UI posts with runOnUiThread.
                this.bridge.getWebView().addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void openSystemNotificationSettings() {
                        runOnUiThread(() -> {
                            try {
                                Intent intent = new Intent();
                                // Opens this app's notification settings by action string, with
                                // the app details screen as fallback.
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                                startActivity(intent);
                            } catch (Exception ex) {
                                try {
                                    Intent fallbackIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    fallbackIntent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(fallbackIntent);
                                } catch (Exception ignored) {}
                            }
                        });
                    }
                    @JavascriptInterface
                    public String getBiometricStatus() {
                        return MainActivity.this.checkBiometricStatus();
                    }
                    @JavascriptInterface
                    public boolean isBiometricSupported() {
                        return MainActivity.this.isBiometricAvailable();
                    }
                    @JavascriptInterface
                    public boolean isBiometricEnabled() {
                        return MainActivity.this.isBiometricEnabled();
                    }
                    @JavascriptInterface
                    public void openSecuritySettings() {
                        runOnUiThread(() -> {
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                                startActivity(intent);
                            } catch (Exception ex) {
                                try {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception ignored) {}
                            }
                        });
                    }
                    @JavascriptInterface
                    public void promptEnableBiometric(String callbackJs) {
                        runOnUiThread(() -> {
                            try {
                                Executor executor = ContextCompat.getMainExecutor(MainActivity.this);
                                BiometricPrompt setupPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                                    @Override
                                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                        super.onAuthenticationError(errorCode, errString);
                                        runJsCallback(callbackJs, false, errString.toString());
                                    }
                                    @Override
                                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                        super.onAuthenticationSucceeded(result);
                                        MainActivity.this.setBiometricEnabled(true);
                                        runJsCallback(callbackJs, true, null);
                                    }
                                    @Override
                                    public void onAuthenticationFailed() {
                                        super.onAuthenticationFailed();
                                    }
                                });
                                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                        .setTitle("Activar desbloqueo por huella")
                                        .setSubtitle("Confirma tu huella dactilar para asegurar el acceso")
                                        .setNegativeButtonText("Cancelar")
                                        .build();
                                setupPrompt.authenticate(promptInfo);
                            } catch (Exception ex) {
                                runJsCallback(callbackJs, false, ex.getMessage());
                            }
                        });
                    }
                    @JavascriptInterface
                    public void disableBiometric() {
                        MainActivity.this.setBiometricEnabled(false);
                    }
                    @JavascriptInterface
                    public void requestUnlock() {
                        MainActivity.this.showBiometricUnlockPrompt();
                    }
                    @JavascriptInterface
                    public boolean canInstallPackages() {
                        return MainActivity.this.canInstallPackages();
                    }
                    @JavascriptInterface
                    public void openInstallPermissionSettings() {
                        MainActivity.this.openInstallPermissionSettings();
                    }
                    @JavascriptInterface
                    public void startInAppUpdate(String url, String version) {
                        MainActivity.this.startBackgroundApkDownload(url, version);
                    }
                    @JavascriptInterface
                    public void retryInstallPending() {
                        if (MainActivity.this.pendingInstallApkFile != null && MainActivity.this.pendingInstallApkFile.exists()) {
                            MainActivity.this.triggerInstallApk(MainActivity.this.pendingInstallApkFile);
                        }
                    }
                    @JavascriptInterface
                    public boolean isAutoUpdateSupported() {
                        return true;
                    }
                    // Builds the call text by hand. For example, fn with errorMsg Can't becomes
                    // fn(false, 'Can\'t'); because each single quote is escaped with a backslash.
                    private void runJsCallback(String callbackJs, boolean success, String errorMsg) {
                        if (MainActivity.this.bridge != null && MainActivity.this.bridge.getWebView() != null && callbackJs != null && !callbackJs.isEmpty()) {
                            String js = callbackJs + "(" + success + ", " + (errorMsg != null ? "'" + errorMsg.replace("'", "\\'") + "'" : "null") + ");";
                            MainActivity.this.bridge.getWebView().evaluateJavascript(js, null);
                        }
                    }
                }, "LanvaroNative");

                // Capturar de manera nativa las descargas de APK lanzadas originalmente desde el WebView
                this.bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    // Treated as an APK if the URL ends in .apk, if it contains /downloads/ with
                    // an empty or octet-stream MIME type, or if the MIME type mentions
                    // android.package-archive. Anything else, such as a /downloads/ link served as
                    // application/pdf, is passed to another app through ACTION_VIEW.
                    if (url != null && (url.endsWith(".apk") || (url.contains("/downloads/") && (mimetype == null || mimetype.isEmpty() || mimetype.contains("octet-stream"))) || (mimetype != null && mimetype.contains("android.package-archive")))) {
                        // Descargar en segundo plano sin DownloadManager
                        startBackgroundApkDownload(url, "latest");
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (Exception ignored) {}

        try {
            // Same lookup as ensureBiometricOverlay, done once at startup before the first lock.
            ViewGroup contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                biometricOverlay = contentView.findViewById(R.id.biometric_lock_overlay);
                if (biometricOverlay == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    inflater.inflate(R.layout.view_biometric_lock, contentView, true);
                    biometricOverlay = contentView.findViewById(R.id.biometric_lock_overlay);
                }
            } else {
                biometricOverlay = findViewById(R.id.biometric_lock_overlay);
            }
            if (biometricOverlay != null) {
                btnUnlockBiometric = biometricOverlay.findViewById(R.id.btn_unlock_biometric);
                if (btnUnlockBiometric != null) {
                    btnUnlockBiometric.setOnClickListener(v -> showBiometricUnlockPrompt());
                }
                biometricOverlay.setOnClickListener(v -> showBiometricUnlockPrompt());
            }
            // Launch lock. FLAG_SECURE is set before the overlay is shown so the recents preview
            // and screenshots never capture content before the first unlock.
            if (isBiometricEnabled() && isBiometricAvailable()) {
                isAppLocked = true;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                showBiometricOverlayView();
                showBiometricUnlockPrompt();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (isBiometricEnabled() && isBiometricAvailable()) {
                // Locks again unless the last unlock was within 2000 ms. Unlocked at t and paused
                // at t+1500, the app stays open; paused at t+3000, it locks and tells the page
                // through lockAppBiometric. The prompt itself is reopened in onResume.
                if (System.currentTimeMillis() - lastUnlockTimestamp > 2000) {
                    isAppLocked = true;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    showBiometricOverlayView();
                    if (this.bridge != null && this.bridge.getWebView() != null) {
                        this.bridge.getWebView().evaluateJavascript("if(window.app && window.app.lockAppBiometric) window.app.lockAppBiometric();", null);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (isBiometricEnabled() && isBiometricAvailable()) {
                // Same window as onPause, but without notifying the page.
                if (System.currentTimeMillis() - lastUnlockTimestamp > 2000) {
                    isAppLocked = true;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    showBiometricOverlayView();
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // While locked, back moves the whole task to the background instead of running the default
        // handling, so back cannot get past the overlay.
        if (isBiometricEnabled() && isBiometricAvailable() && isAppLocked) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isBiometricEnabled() && isBiometricAvailable()) {
                // Uses a wider window than onPause. Unlocked at t and resumed at t+2000 while not
                // locked, the overlay is hidden. Resumed at t+2600, the else branch locks and
                // prompts even if nothing locked the app in between.
                long timeSinceUnlock = System.currentTimeMillis() - lastUnlockTimestamp;
                if (!isAppLocked && timeSinceUnlock <= 2500) {
                    try { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); } catch (Exception ignored) {}
                    if (biometricOverlay != null) biometricOverlay.setVisibility(View.GONE);
                } else {
                    isAppLocked = true;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    showBiometricOverlayView();
                    if (bridge != null && bridge.getWebView() != null) {
                        bridge.getWebView().evaluateJavascript("if(window.app && window.app.lockAppBiometric) window.app.lockAppBiometric();", null);
                    }
                    // Skipped while a prompt is already showing, so returning from the system
                    // dialog does not stack a second one.
                    if (!isPromptActive) showBiometricUnlockPrompt();
                }
            } else {
                // With the setting off or biometrics unavailable, every resume drops FLAG_SECURE
                // and hides the overlay. Turning the setting off therefore takes effect here.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                if (biometricOverlay != null) biometricOverlay.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}

        // Al volver a abrir la app, verificar si se acaba de conceder permiso para reintentar la instalación
        try {
            // The user has come back from the install-permission screen. The install is retried
            // only if the permission is now granted; otherwise the waiting flag stays set for the
            // next resume.
            if (this.isInstallAwaitingPermission && this.pendingInstallApkFile != null && this.pendingInstallApkFile.exists()) {
                if (canInstallPackages()) {
                    this.isInstallAwaitingPermission = false;
                    triggerInstallApk(this.pendingInstallApkFile);
                }
            }
        } catch (Exception ignored) {}

        try {
            if (bridge != null && bridge.getWebView() != null) {
                // WebView timers are global to the process, so this resumes JavaScript timers for
                // every WebView if anything had paused them.
                bridge.getWebView().resumeTimers();
                String webUrl = bridge.getWebView().getUrl();
                // An empty, about:blank or off-origin page is replaced by the app start URL.
                boolean isSafe = (webUrl != null && !webUrl.isEmpty() && !webUrl.equals("about:blank") && webUrl.startsWith("https://app.example"));
                if (!isSafe) {
                    bridge.getWebView().loadUrl("https://app.example/?native=1");
                }
                // Forzar repintado en vez de recarga
                String js = "document.documentElement.classList.add('lanvaro-repaint'); " +
                            "document.documentElement.offsetHeight; " +
                            "document.documentElement.classList.remove('lanvaro-repaint');";
                bridge.getWebView().evaluateJavascript(js, null);
                bridge.getWebView().postInvalidate();
                bridge.getWebView().requestFocus();

                // Posted to run after the work already queued on the WebView. The page refreshes
                // its notification-permission display, since the user may have changed it in
                // settings while away.
                bridge.getWebView().post(()->bridge.getWebView().evaluateJavascript(
                    "if(window.app&&window.app.updateNotificationPermissionUI)window.app.updateNotificationPermissionUI();",null)
                );
            }
        } catch (Exception ignored) {}
    }
}
