package de.prilanor.pyramidquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: Robolectric launches the game as Android would, and the test plays Android's GL thread.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static MainActivity launch(int glEsMajorVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsMajorVersion << 16;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        MainActivity.isTv = false;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchesOnGlEs3PhoneAndHandsTouchAndFramesToTheEngine() {
        MainActivity activity = launch(3);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.rl, content.getChildAt(0));
        assertSame(activity.glSurface, activity.rl.getChildAt(0));
        assertTrue(activity.mobileAdsInitalized);
        assertTrue(activity.bstartListener);

        activity.onSurfaceCreated(null, null);
        assertTrue(activity.useMediaButtons);
        activity.onSurfaceChanged(null, 1080, 1920);
        activity.glSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 340, 0));
        activity.onDrawFrame(null);
        activity.onDrawFrame(null);

        assertEquals(120, activity.getTouchX(0));
        assertEquals(340, activity.getTouchY(0));
        assertEquals(1, activity.isTouched());
        assertEquals(120, activity.lastTouchX[0], 0);
    }
}
