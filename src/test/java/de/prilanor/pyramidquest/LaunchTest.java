/*
 * Starts MainActivity under Robolectric on a faked device and plays the GL thread by calling
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame from the test. The other test classes share
 * launch and start: start sets the GL ES version that ActivityManager reports and resets the
 * static isTv flag, then runs the activity through setup. frameReachesEngine tells whether a frame
 * got past the activity to the engine, which is how the tests detect a blocking dialog.
 */
package de.prilanor.pyramidquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: Robolectric launches the game as Android would, and the test plays Android's GL thread.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static MainActivity launch(int glEsMajorVersion) {
        return start(glEsMajorVersion).get();
    }

    static ActivityController<MainActivity> start(int glEsMajorVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        // The major version sits in the upper 16 bits: 3 << 16 = 196608 is GL ES 3.0.
        info.reqGlEsVersion = glEsMajorVersion << 16;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        MainActivity.isTv = false; // static: a new process would start with it unset
        // setup runs create, start and resume and makes the activity visible, so the launch-time
        // work is done before it returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Only a frame that reaches the engine hands it the touch state and marks that state as read.
    static boolean frameReachesEngine(MainActivity activity) {
        // Cleared first, so a flag left set by an earlier frame is not taken for this one.
        activity.touchReaded = false;
        activity.onDrawFrame(null);
        return activity.touchReaded;
    }

    @Test
    public void launchesOnGlEs3PhoneAndHandsTouchAndFramesToTheEngine() {
        MainActivity activity = launch(3);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds rl, and rl holds the GL surface.
        assertSame(activity.rl, content.getChildAt(0));
        assertSame(activity.glSurface, activity.rl.getChildAt(0));
        // Both flags are set during launch, because the ad and consent libraries here call back at
        // once.
        assertTrue(activity.mobileAdsInitalized);
        assertTrue(activity.bstartListener);

        activity.onSurfaceCreated(null, null);
        assertTrue(activity.useMediaButtons);
        activity.onSurfaceChanged(null, 1080, 1920);
        activity.glSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 340, 0));
        // On a phone, the first frame after surface setup already reaches the engine.
        assertTrue(frameReachesEngine(activity));
        activity.onDrawFrame(null);

        assertEquals(120, activity.getTouchX(0));
        assertEquals(340, activity.getTouchY(0));
        assertEquals(1, activity.isTouched());
    }

    @Test
    public void deviceBelowTheGlVersionGetsTheErrorDialogAndOkFinishes() {
        // Built without start, so no GL ES version is set, and the activity treats it as below 3.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your device does not meet the minimum requirements: OpenGL ES 3",
                shadowOf(dialog).getMessage().toString());
        // No GL surface is made after the error.
        assertNull(activity.glSurface);

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so the work posted by the click, ending in finish, is done.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tvAsksNoConsentShowsNoAdsAndWarnsOnceWithoutController() {
        // Leanback marks the device as a TV for the activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity activity = launch(3);
        assertNull(activity.consentInformation);
        assertFalse(activity.mobileAdsInitalized);
        assertFalse(activity.isButtonLicenseNeeded());

        activity.onSurfaceCreated(null, null);
        // No controller is connected, so the frame is held back and the warning dialog appears.
        assertFalse(frameReachesEngine(activity));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("For the best gaming experience this game requires a game controller",
                shadowOf(warning).getMessage().toString());
        // A second frame is held back too while the warning is up.
        assertFalse(frameReachesEngine(activity));

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, frames reach the engine.
        assertTrue(frameReachesEngine(activity));
    }
}
