/*
 * Tests MainActivity's biometric lock: the status and enable calls the web app makes over
 * LanvaroNative, the overlay and secure window flag shown when a locked app returns to the
 * foreground, and prompting again after a cancel. Robolectric's BiometricManager and
 * BiometricPrompt shadows play the sensor: tests set what canAuthenticate reports, and they end
 * the current prompt session with success, failure or an error. They then idle the main looper so
 * the activity's callbacks run before assertions.
 */
package eu.lanvaro.app;

import static eu.lanvaro.app.TestSupport.callNative;
import static eu.lanvaro.app.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BiometricLockTest {

    /** Robolectric's sensor answers an error code given as its authenticator type as its status. */
    private static ShadowBiometricManager sensor(MainActivity activity) {
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    /**
     * Stops the activity, advances the clock three seconds, then restarts it, so the activity sees
     * time pass in the background before it resumes.
     */
    private static void leaveAndComeBack(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        controller.restart().start().resume();
    }

    @Test
    public void webAppReadsTheLockState() throws Exception {
        MainActivity activity = TestSupport.start().get();

        // With the shadow's defaults, the sensor reports AVAILABLE and supported, while the lock
        // itself starts disabled.
        assertEquals("AVAILABLE", callNative(activity, "getBiometricStatus"));
        assertEquals(true, callNative(activity, "isBiometricSupported"));
        assertEquals(false, callNative(activity, "isBiometricEnabled"));

        // Makes canAuthenticate answer NONE_ENROLLED, which the activity maps to NOT_ENROLLED and
        // reports as unsupported.
        sensor(activity).setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("NOT_ENROLLED", callNative(activity, "getBiometricStatus"));
        assertEquals(false, callNative(activity, "isBiometricSupported"));

        // Type 0 clears the error code, so setCanAuthenticate(false) decides the answer; the test
        // expects NO_HARDWARE.
        sensor(activity).setAuthenticatorType(0);
        sensor(activity).setCanAuthenticate(false);
        assertEquals("NO_HARDWARE", callNative(activity, "getBiometricStatus"));

        // An error code with no mapping of its own, here a required security update, is reported
        // as UNAVAILABLE.
        sensor(activity).setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED);
        assertEquals("UNAVAILABLE", callNative(activity, "getBiometricStatus"));
    }

    @Test
    public void webAppTurnsTheLockOnAndOff() throws Exception {
        MainActivity activity = TestSupport.start().get();

        // The argument names a JavaScript function that the activity calls as callback(success,
        // error): a cancel yields (false, 'Cancelado') and leaves the lock off, and a success
        // yields (true, null) and turns it on.
        callNative(activity, "promptEnableBiometric", "window.onLock");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        TestSupport.idle();
        assertEquals("window.onLock(false, 'Cancelado');", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertFalse(activity.isBiometricEnabled());

        callNative(activity, "promptEnableBiometric", "window.onLock");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idle();
        assertEquals("window.onLock(true, null);", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertEquals(true, callNative(activity, "isBiometricEnabled"));

        // Disabling takes effect at once, without a prompt.
        callNative(activity, "disableBiometric");
        assertFalse(activity.isBiometricEnabled());
    }

    @Test
    public void lockedAppAsksForTheFingerOnReturn() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.start();
        MainActivity activity = controller.get();
        // With the lock off, the overlay starts hidden.
        View overlay = activity.findViewById(R.id.biometric_lock_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        // Enabled directly, bypassing the prompt, so only the return path is exercised.
        activity.setBiometricEnabled(true);

        leaveAndComeBack(controller);
        TestSupport.idle();
        // On return, the overlay shows, FLAG_SECURE is set on the window, and a prompt is open.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // One failed attempt keeps the prompt and the overlay, and shows the notice.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        TestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.biometric_lock_notice).getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Back while locked moves the task to the back instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // Success hides the overlay, clears FLAG_SECURE and tells the web app through
        // window.app.onBiometricUnlocked().
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("window.app.onBiometricUnlocked()"));
    }

    @Test
    public void webAppOrATapAsksForTheFingerAgain() throws Exception {
        MainActivity activity = TestSupport.start().get();
        activity.setBiometricEnabled(true);

        // requestUnlock opens a prompt directly, even though the app never left the foreground.
        callNative(activity, "requestUnlock");
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // For both the unlock button and a tap on the overlay, a cancel closes the prompt and the
        // click opens a new one; each round ends with an open prompt for the next round to cancel.
        for (int id : new int[] {R.id.btn_unlock_biometric, R.id.biometric_lock_overlay}) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
            TestSupport.idle();
            assertNull(ShadowBiometricPrompt.getCurrentPrompt());
            activity.findViewById(id).performClick();
            TestSupport.idle();
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        }
    }

    @Test
    public void noOverlayWithoutTheLockOrASensor() {
        ActivityController<MainActivity> controller = TestSupport.start();
        MainActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.biometric_lock_overlay);

        // With the lock off, returning leaves the overlay hidden.
        leaveAndComeBack(controller);
        assertEquals(View.GONE, overlay.getVisibility());

        // With the lock on but no usable sensor, the test expects neither an overlay nor a prompt
        // on return.
        activity.setBiometricEnabled(true);
        sensor(activity).setCanAuthenticate(false);
        leaveAndComeBack(controller);
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
