/*
 * Exercises ads, consent, switching the GL surface, system bars and the lifecycle on a launched
 * MainActivity. The ad and consent libraries used here report success at once, so each step can be
 * checked right after its call. The surface switch completes later on the main thread, so that
 * test polls.
 */
package de.prilanor.pyramidquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Ads, consent, the switch of GL version, the window and the lifecycle.
@RunWith(RobolectricTestRunner.class)
public class ServicesAndLifecycleTest {

    @Test
    public void interstitialLoadsOnlyOnceAdsAreInitialisedAndShowsOnce() {
        MainActivity activity = LaunchTest.launch(3);
        // Forced off to check that no ad is loaded before the ads library is initialised.
        activity.mobileAdsInitalized = false;
        activity.loadFullscreenAd();
        assertNull(activity.interstitial);

        activity.mobileAdsInitalized = true;
        activity.loadFullscreenAd();
        assertNotNull(activity.interstitial);
        // Two shows in a row: the first uses up the ad and clears interstitial, so the second
        // shows nothing and the log line appears once.
        activity.showFullscreenAd();
        activity.showFullscreenAd();
        assertNull(activity.interstitial);
        assertEquals(1, ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .filter(log -> log.msg.equals("Ad showed fullscreen content.")).count());
    }

    @Test
    public void consentFormIsShownAtLaunchAndAgainOnRequest() {
        MainActivity activity = LaunchTest.launch(3);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        // Once consent is obtained, the license button is needed and frames reach the engine.
        assertTrue(activity.isButtonLicenseNeeded());
        assertTrue(LaunchTest.frameReachesEngine(activity));

        // Cleared so that only loadForm(true) can set it again.
        activity.bstartListener = false;
        activity.loadForm(true);
        assertTrue(activity.bstartListener);
    }

    @Test
    public void createSurfaceSwitchesBetweenGl1AndGl2Only() throws InterruptedException {
        MainActivity activity = LaunchTest.launch(3);
        GLSurfaceView gl2Surface = activity.glSurface;
        // Asking for version 3 changes nothing and returns false; version 1 starts a switch and
        // returns true.
        assertFalse(activity.createSurface(3));
        assertTrue(activity.createSurface(1));
        // The new surface is made asynchronously: wait up to 100 × 10 ms, idling the main looper
        // each round so posted work runs.
        for (int i = 0; i < 100 && activity.glSurface == gl2Surface; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(gl2Surface, activity.glSurface);
        assertEquals(1, activity.GLVersion);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The new surface takes the old one's place inside rl.
        assertSame(activity.glSurface, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
    }

    @Test(timeout = 20000)
    public void windowAndLifecycleReachTheBarsTheEngineAndTheSoundPool() {
        ActivityController<MainActivity> controller = LaunchTest.start(3);
        MainActivity activity = controller.get();
        controller.windowFocusChanged(true);
        // Gaining focus hides both bars.
        assertEquals(0, visibleSystemBars(activity));
        activity.showBar();
        assertEquals(SYSTEM_BARS, visibleSystemBars(activity));

        controller.pause();
        // Pause and resume reach the native engine's pause state.
        assertTrue(activity.isInPauseStateNative());
        controller.resume();
        assertFalse(activity.isInPauseStateNative());

        controller.pause().stop().destroy();
        // Destroy releases the sound pool.
        assertNull(activity.soundPool);
    }

    static final int SYSTEM_BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    // The bars that the window's insets controller was asked to show; Robolectric draws none.
    static int visibleSystemBars(MainActivity activity) {
        // The mask keeps only the status and navigation bars, so other requested types, such as
        // the IME, do not change the result.
        return activity.getWindow().getInsetsController().getRequestedVisibleTypes() & SYSTEM_BARS;
    }
}
