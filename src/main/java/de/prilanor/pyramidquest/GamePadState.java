/*
 * Holds one gamepad's input as an array of float slots indexed by the button and axis constants,
 * so a button and its analog axis can share a slot (the triggers use 6 and 7 for both). Input code
 * fills trigger and reads it back through isButtonPressed or getAxisValue, which treat
 * out-of-range indices as released or zero. copyToState clones one pad into another, while
 * copyToStateIfTrue merges several pads into one combined state, keeping the strongest reading per
 * slot.
 */
package de.prilanor.pyramidquest;

import android.os.Vibrator;

public class GamePadState {
    public static int
    BUTTON_DPAD_UP = 15, AXIS_STICK_LEFT_Y = 19,
    BUTTON_DPAD_DOWN = 16, AXIS_STICK_LEFT_X = 18,
    BUTTON_DPAD_LEFT = 13, AXIS_STICK_RIGHT_Y = 21,
    BUTTON_DPAD_RIGHT = 14, AXIS_STICK_RIGHT_X = 20,
    BUTTON_DPAD_CENTER = 17,
            BUTTON_B = 1, BUTTON_A = 0,
    BUTTON_Y = 3, BUTTON_X = 2,
    BUTTON_START = 9,
            BUTTON_MENU = 10,
            BUTTON_TRIGGER_RIGHT = 7, AXIS_TRIGGER_RIGHT = 7,
            BUTTON_TRIGGER_LEFT = 6, AXIS_TRIGGER_LEFT = 6,
            BUTTON_STICK_RIGHT = 12,
            BUTTON_STICK_LEFT = 11,
            BUTTON_SHOULDER_RIGHT = 5,
            BUTTON_SHOULDER_LEFT = 4,
            BUTTON_SELECT = 8;
    public static final int
            BUTTON_MEDIA_PLAY_PAUSE = 22,
            BUTTON_MEDIA_REWIND = 23,
            BUTTON_MEDIA_FAST_FORWARD = 24;
    final int triggers = 25;
    public boolean isConnected = false;
    boolean dPadKeyCode = true;
    /**
     * Sized so every index up to BUTTON_MEDIA_FAST_FORWARD (24) fits; a button counts as pressed
     * only above zero, so a negative axis reading reads as not pressed.
     */
    public float[] trigger = new float[triggers];
    int deviceID;
    Vibrator vibrator = null;

    public GamePadState() {
    }

    public void vibrate(int time) {
        // With no vibrator set the call does nothing; exceptions from vibrating are printed rather
        // than thrown.
        if (vibrator == null) return;
        try {
            vibrator.vibrate(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        for (int i = 0; i < triggers; i++) {
            trigger[i] = 0;
        }
    }

    public boolean isButtonPressed(int button) {
        if (button < 0 || button > triggers - 1) return false;
        return trigger[button] > 0.0f;
    }

    public float getAxisValue(int androidAxis) {
        if (androidAxis < 0 || androidAxis > triggers - 1) return 0.0f;
        return trigger[androidAxis];
    }

    public void copyToState(GamePadState padState) {
        for (int i = 0; i < triggers; i++) {
            padState.trigger[i] = trigger[i];
        }
        padState.vibrator = vibrator;
    }

    // Takes over only values that are stronger than the ones already in padState
    public void copyToStateIfTrue(GamePadState padState) {
        for (int i = 0; i < triggers; i++) {
            if (trigger[i] == 0) continue;
            // Magnitudes are compared, so a reading of -0.5 beats a stored 0.3, and the signed
            // -0.5 is what gets written.
            float localT = trigger[i] > 0 ? trigger[i] : -trigger[i];
            float currentT = padState.trigger[i] > 0 ? padState.trigger[i] : -padState.trigger[i];
            // Readings of 0.1 or less never take over a slot, even when the target slot is empty.
            if (localT > 0.1f && localT > currentT) {
                padState.trigger[i] = trigger[i];
                // The first source pad that contributes supplies the vibrator; later pads do not
                // replace it.
                if (padState.vibrator == null) padState.vibrator = vibrator;
            }
        }
    }
}
