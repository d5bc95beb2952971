/*
 * Holds one remote control's button state in twelve float slots and translates it into the gamepad
 * layout. Input code writes trigger by RemoteState index, and copyToStateIfTrue folds the non-zero
 * slots into a GamePadState by mapping each remote index to the matching gamepad constant, so
 * remote input can be read through the same GamePadState queries as pad input. copyToState copies
 * remote to remote instead, vibrator included.
 */
package de.prilanor.pyramidquest;

import android.os.Vibrator;

public class RemoteState {

    public static final int BUTTON_SELECT = 0, BUTTON_BACK = 1, BUTTON_START = 2, BUTTON_MENU = 3,
            BUTTON_DPAD_LEFT = 4, BUTTON_DPAD_RIGHT = 5, BUTTON_DPAD_UP = 6, BUTTON_DPAD_DOWN = 7, BUTTON_DPAD_CENTER = 8,
            BUTTON_MEDIA_PLAY_PAUSE = 9,
            BUTTON_MEDIA_REWIND = 10,
            BUTTON_MEDIA_FAST_FORWARD = 11;
    final int triggers = 12;
    public boolean isConnected = false;
    /**
     * Indexed by the constants above, 0 to 11; these differ from GamePadState's indices, e.g.
     * DPAD_LEFT is 4 here but 13 there, so values must not be copied slot for slot into a gamepad.
     */
    public float[] trigger = new float[triggers];
    int deviceID;
    Vibrator vibrator = null;

    public RemoteState() {
    }

    public void reset() {
        for (int i = 0; i < triggers; i++) {
            trigger[i] = 0;
        }
    }

    public boolean isButtonPressed(int button) {
        if (button < 0 || button >= triggers) return false;
        return trigger[button] > 0.0f;
    }

    public float getAxisValue(int androidAxis) {
        if (androidAxis < 0 || androidAxis >= triggers) return 0.0f;
        return trigger[androidAxis];
    }

    public void copyToState(RemoteState padState) {
        for (int i = 0; i < triggers; i++) {
            padState.trigger[i] = trigger[i];
        }
        padState.vibrator = vibrator;
    }

    /**
     * Unlike GamePadState.copyToStateIfTrue, each non-zero remote value overwrites the mapped
     * gamepad slot whatever it already holds, with no threshold, and the vibrator is left
     * untouched; zero slots are skipped so the gamepad keeps its own values there.
     */
    public void copyToStateIfTrue(GamePadState padState) {
        for (int i = 0; i < triggers; i++) {
            if (trigger[i] != 0) {
                switch (i) {
                    case BUTTON_SELECT:
                        padState.trigger[GamePadState.BUTTON_SELECT] = trigger[i];
                        break;
                    //Back is Select
                    case BUTTON_BACK:
                        // Because the loop runs upward, when Select (0) and Back (1) are both
                        // non-zero, Back's value is the one left in gamepad slot 8.
                        padState.trigger[GamePadState.BUTTON_SELECT] = trigger[i];
                        break;
                    case BUTTON_START:
                        padState.trigger[GamePadState.BUTTON_START] = trigger[i];
                        break;
                    case BUTTON_MENU:
                        padState.trigger[GamePadState.BUTTON_MENU] = trigger[i];
                        break;
                    case BUTTON_DPAD_LEFT:
                        padState.trigger[GamePadState.BUTTON_DPAD_LEFT] = trigger[i];
                        break;
                    case BUTTON_DPAD_RIGHT:
                        padState.trigger[GamePadState.BUTTON_DPAD_RIGHT] = trigger[i];
                        break;
                    case BUTTON_DPAD_UP:
                        padState.trigger[GamePadState.BUTTON_DPAD_UP] = trigger[i];
                        break;
                    case BUTTON_DPAD_DOWN:
                        padState.trigger[GamePadState.BUTTON_DPAD_DOWN] = trigger[i];
                        break;
                    case BUTTON_DPAD_CENTER:
                        padState.trigger[GamePadState.BUTTON_DPAD_CENTER] = trigger[i];
                        break;
                    // Media keys go to gamepad slots 22 to 24, which exist because GamePadState
                    // allots 25 slots.
                    case BUTTON_MEDIA_PLAY_PAUSE:
                        padState.trigger[GamePadState.BUTTON_MEDIA_PLAY_PAUSE] = trigger[i];
                        break;
                    case BUTTON_MEDIA_REWIND:
                        padState.trigger[GamePadState.BUTTON_MEDIA_REWIND] = trigger[i];
                        break;
                    case BUTTON_MEDIA_FAST_FORWARD:
                        padState.trigger[GamePadState.BUTTON_MEDIA_FAST_FORWARD] = trigger[i];
                        break;

                }
            }
        }

    }
}
