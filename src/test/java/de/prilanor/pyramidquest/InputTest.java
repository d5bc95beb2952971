/*
 * Feeds MainActivity synthetic touch, key and joystick events the way the window would, then reads
 * back the state the engine polls: touch positions and deltas, the trigger arrays of gamepads and
 * remotes, and the back-key flags. connect registers fake devices in Robolectric's InputManager,
 * and from attaches the registered device to each key or joystick event, so the activity can read
 * that device's sources and ranges. A device connected before LaunchTest.launch is counted at
 * launch; one connected later is picked up only when an event from it arrives. GamePadState and
 * RemoteState are also tested on their own through copyToStateIfTrue.
 */
package de.prilanor.pyramidquest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Touch, game controllers, TV remotes, back key and keyboard, as the window hands them to MainActivity.
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Distinct device ids: an event stamped with one of them is matched to the device that connect
     * registered under the same id.
     */
    static final int GAMEPAD = 7, REMOTE = 9, KEYBOARD = 11;
    static final int JOYSTICK = InputDevice.SOURCE_JOYSTICK;

    /**
     * Registers a built device with Robolectric's shadow InputManager, where InputDevice.getDevice
     * finds it by id; taking the builder lets callers finish configuring it first.
     */
    static void connect(InputDevice.Builder device) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device.build());
    }

    /**
     * An external device with gamepad and joystick sources and ranges from -1 to 1, flat 0.1, on
     * the two sticks' axes; it has no ranges for the hat or trigger axes, which the tests still
     * set on events.
     */
    static InputDevice.Builder gamepad() {
        InputDevice.Builder gamepad = new InputDevice.Builder().setId(GAMEPAD).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | JOYSTICK);
        for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ})
            gamepad.addMotionRange(axis, JOYSTICK, -1, 1, 0.1f, 0, 0);
        return gamepad;
    }

    // Pointers as x, y pairs, with ids 0, 1, ...
    static MotionEvent touch(int action, float... xy) {
        // Integer division drops an odd trailing value: touch(ACTION_MOVE, 10, 20, 35, 47) makes
        // two pointers, id 0 at (10, 20) and id 1 at (35, 47).
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Device id 0 and the touchscreen source, so touch events need no registered device and
        // are not passed through from.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // Robolectric leaves an event's device to the test; Android looks it up by the event's device id.
    static <T extends InputEvent> T from(T event) {
        // For an id with no registered device, such as 0, getDevice gives null and the event is
        // left without a device.
        shadowOf(event).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    /**
     * Values come in hundredths so they fit int varargs: AXIS_X, 50 becomes 0.5 on a
     * single-pointer ACTION_MOVE from the GAMEPAD device with the joystick source. An odd-length
     * list throws ArrayIndexOutOfBoundsException.
     */
    static MotionEvent joystick(int... axisValuePairs) {
        PointerProperties properties = new PointerProperties();
        PointerCoords coords = new PointerCoords();
        for (int i = 0; i < axisValuePairs.length; i += 2)
            coords.setAxisValue(axisValuePairs[i], axisValuePairs[i + 1] / 100f);
        return from(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new PointerProperties[]{properties},
                new PointerCoords[]{coords}, 0, 0, 1, 1, GAMEPAD, 0, JOYSTICK, 0));
    }

    /**
     * Goes through the activity's dispatchKeyEvent, the entry the window uses, so the activity's
     * own key routing is tested; repeat count, meta state, scan code and flags are all 0.
     */
    static void key(MainActivity activity, int action, int keyCode, int deviceId, int source) {
        activity.dispatchKeyEvent(from(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, source)));
    }

    static void press(MainActivity activity, int keyCode, int deviceId, int source) {
        key(activity, KeyEvent.ACTION_DOWN, keyCode, deviceId, source);
    }

    static void release(MainActivity activity, int keyCode, int deviceId, int source) {
        key(activity, KeyEvent.ACTION_UP, keyCode, deviceId, source);
    }

    @Test
    public void twoPointersGiveTheirPositionsAndDeltas() {
        MainActivity activity = LaunchTest.launch(3);
        activity.glSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The action packs the pointer index above ACTION_POINTER_INDEX_SHIFT (8): POINTER_DOWN 5
        // | 1 << 8 = 261 says pointer index 1 went down, and the event carries both pointers.
        activity.glSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
        assertEquals(2, activity.isTouched());
        // The test expects the next deltas to be measured from the positions at this lock: pointer
        // 0 at (10, 20) and pointer 1 at (30, 40).
        activity.lockTouchEvents();

        activity.glSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 20, 35, 47));
        assertEquals(35, activity.getTouchX(1));
        assertEquals(47, activity.getTouchY(1));
        activity.lockTouchEvents();
        // Pointer 0 stayed at (10, 20), so 0; pointer 1 moved from (30, 40) to (35, 47), so 5 and
        // 7.
        assertEquals(0, activity.getDeltaTouchX(0), 0);
        assertEquals(5, activity.getDeltaTouchX(1), 0);
        assertEquals(7, activity.getDeltaTouchY(1), 0);
        // After unLockTouchEvents the deltas read 0, even though no pointer moved back.
        activity.unLockTouchEvents();
        assertEquals(0, activity.getDeltaTouchX(1), 0);
        assertEquals(0, activity.getDeltaTouchY(1), 0);

        // Pointer index 1 lifts while index 0 stays down, so one touch remains.
        activity.glSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 35, 47));
        assertEquals(1, activity.isTouched());
        activity.glSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 20));
        assertEquals(0, activity.isTouched());
    }

    @Test
    public void gamepadButtonsSticksAndHatReachItsTriggers() {
        // Connected before launch, so the activity counts the pad at startup as pad 0.
        connect(gamepad());
        MainActivity activity = LaunchTest.launch(3);
        assertEquals(1, activity.getGamePadCount());

        press(activity, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD, InputDevice.SOURCE_GAMEPAD);
        // getGamePadTriggers(0) returns pad 0's trigger array, indexed by GamePadState slots; a
        // held button reads 1 and a released one 0.
        assertEquals(1, activity.getGamePadTriggers(0)[GamePadState.BUTTON_A], 0);
        release(activity, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD, InputDevice.SOURCE_GAMEPAD);
        assertEquals(0, activity.getGamePadTriggers(0)[GamePadState.BUTTON_A], 0);

        // The left stick comes from AXIS_X and AXIS_Y and the right stick from AXIS_Z and AXIS_RZ.
        // The hat becomes D-pad buttons: HAT_X 1 is right and HAT_Y -1 is up, since Android's hat
        // reports up as negative.
        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_X, 50, MotionEvent.AXIS_Y, -25,
                MotionEvent.AXIS_Z, 75, MotionEvent.AXIS_RZ, -100, MotionEvent.AXIS_HAT_X, 100, MotionEvent.AXIS_HAT_Y, -100));
        GamePadState pad = activity.gameContollers.get(0);
        assertEquals(0.5f, pad.getAxisValue(GamePadState.AXIS_STICK_LEFT_X), 0);
        assertEquals(-0.25f, pad.getAxisValue(GamePadState.AXIS_STICK_LEFT_Y), 0);
        assertEquals(0.75f, pad.getAxisValue(GamePadState.AXIS_STICK_RIGHT_X), 0);
        assertEquals(-1f, pad.getAxisValue(GamePadState.AXIS_STICK_RIGHT_Y), 0);
        assertEquals(1, pad.trigger[GamePadState.BUTTON_DPAD_RIGHT], 0);
        assertEquals(1, pad.trigger[GamePadState.BUTTON_DPAD_UP], 0);
        assertEquals(0, pad.trigger[GamePadState.BUTTON_DPAD_LEFT] + pad.trigger[GamePadState.BUTTON_DPAD_DOWN], 0);
    }

    @Test
    public void triggersFallBackToTheAxesThePadHas() {
        connect(gamepad());
        MainActivity activity = LaunchTest.launch(3);
        GamePadState pad = activity.gameContollers.get(0);
        // The left trigger prefers AXIS_BRAKE over AXIS_LTRIGGER, and the right prefers
        // AXIS_THROTTLE, then AXIS_RTRIGGER, then AXIS_GAS: here 0.6 and 0.9 win over 0.3, 0.2 and
        // 0.4.
        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_BRAKE, 60, MotionEvent.AXIS_LTRIGGER, 30,
                MotionEvent.AXIS_THROTTLE, 90, MotionEvent.AXIS_RTRIGGER, 20, MotionEvent.AXIS_GAS, 40));
        assertEquals(0.6f, pad.trigger[GamePadState.AXIS_TRIGGER_LEFT], 0);
        assertEquals(0.9f, pad.trigger[GamePadState.AXIS_TRIGGER_RIGHT], 0);
        // Axes left out of an event read 0, so without BRAKE and THROTTLE the next choices win:
        // 0.3 on the left and 0.2 on the right.
        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_LTRIGGER, 30,
                MotionEvent.AXIS_RTRIGGER, 20, MotionEvent.AXIS_GAS, 40));
        assertEquals(0.3f, pad.trigger[GamePadState.AXIS_TRIGGER_LEFT], 0);
        assertEquals(0.2f, pad.trigger[GamePadState.AXIS_TRIGGER_RIGHT], 0);
        // With GAS alone, the right trigger falls through to 0.4.
        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_GAS, 40));
        assertEquals(0.4f, pad.trigger[GamePadState.AXIS_TRIGGER_RIGHT], 0);
    }

    @Test
    public void eventFromAnUnknownDeviceReadsTheControllersAgain() {
        MainActivity activity = LaunchTest.launch(3);
        assertEquals(0, activity.getGamePadCount());
        connect(gamepad());
        // An event from the GAMEPAD id, which the activity did not know at launch, makes it read
        // the controller list again and find the pad.
        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_X, 50));
        assertEquals(1, activity.getGamePadCount());
    }

    @Test
    public void gamepadTakesOnlyStrongerValuesOverTheDeadZone() {
        GamePadState from = new GamePadState(), to = new GamePadState();
        from.trigger[0] = 0.5f;
        to.trigger[0] = 0.3f;
        from.trigger[1] = 0.05f;
        from.trigger[2] = -0.8f;
        to.trigger[2] = 0.2f;
        from.trigger[3] = 0.4f;
        to.trigger[3] = -0.9f;
        // A slot of from is expected to replace to's value only when its magnitude beats it and a
        // small dead zone: 0.5 beats 0.3, 0.05 is dropped, -0.8 beats 0.2 and keeps its sign, and
        // 0.4 loses to -0.9.
        from.copyToStateIfTrue(to);
        assertArrayEquals(new float[]{0.5f, 0, -0.8f, -0.9f}, new float[]{to.trigger[0], to.trigger[1], to.trigger[2], to.trigger[3]}, 0);
        assertFalse(to.isButtonPressed(from.triggers));
    }

    @Test
    public void remoteKeysLandInTheirSlotsAndMediaKeysOnlyWhenAsked() {
        // A device with only the D-pad source counts as a remote.
        connect(new InputDevice.Builder().setId(REMOTE).setSources(InputDevice.SOURCE_DPAD));
        MainActivity activity = LaunchTest.launch(3);
        assertEquals(1, activity.getRemoteCount());
        int[][] keySlots = {{KeyEvent.KEYCODE_DPAD_LEFT, RemoteState.BUTTON_DPAD_LEFT},
                {KeyEvent.KEYCODE_DPAD_RIGHT, RemoteState.BUTTON_DPAD_RIGHT},
                {KeyEvent.KEYCODE_DPAD_UP, RemoteState.BUTTON_DPAD_UP},
                {KeyEvent.KEYCODE_DPAD_DOWN, RemoteState.BUTTON_DPAD_DOWN},
                {KeyEvent.KEYCODE_DPAD_CENTER, RemoteState.BUTTON_DPAD_CENTER},
                {KeyEvent.KEYCODE_BUTTON_SELECT, RemoteState.BUTTON_SELECT},
                {KeyEvent.KEYCODE_BUTTON_START, RemoteState.BUTTON_START},
                {KeyEvent.KEYCODE_MENU, RemoteState.BUTTON_MENU}};
        // Each key sets its slot to 1 while held and back to 0 on release; keyCodeToString names
        // the key in a failure message.
        for (int[] keySlot : keySlots) {
            press(activity, keySlot[0], REMOTE, InputDevice.SOURCE_DPAD);
            assertEquals(KeyEvent.keyCodeToString(keySlot[0]), 1, activity.getRemoteTriggers(0)[keySlot[1]], 0);
            release(activity, keySlot[0], REMOTE, InputDevice.SOURCE_DPAD);
            assertEquals(0, activity.getRemoteTriggers(0)[keySlot[1]], 0);
        }

        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, REMOTE, InputDevice.SOURCE_DPAD);
        // Media keys are dropped until useMediaButtons is set.
        assertEquals(0, activity.getRemoteTriggers(0)[RemoteState.BUTTON_MEDIA_PLAY_PAUSE], 0);
        activity.onSurfaceCreated(null, null); // the engine asks for the media buttons
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, REMOTE, InputDevice.SOURCE_DPAD);
        assertEquals(1, activity.getRemoteTriggers(0)[RemoteState.BUTTON_MEDIA_PLAY_PAUSE], 0);
        // Only one remote is connected, so index 1 has no trigger array.
        assertNull(activity.getRemoteTriggers(1));
    }

    @Test
    public void remoteGoesOntoTheGamepadLayoutWithBackAsSelect() {
        RemoteState remote = new RemoteState();
        GamePadState pad = new GamePadState();
        // BACK lands on the pad's SELECT slot, while D-pad and media slots keep their names;
        // START, not set on the remote, stays 0.
        remote.trigger[RemoteState.BUTTON_BACK] = 1;
        remote.trigger[RemoteState.BUTTON_DPAD_UP] = 1;
        remote.trigger[RemoteState.BUTTON_MEDIA_FAST_FORWARD] = 1;
        remote.copyToStateIfTrue(pad);
        assertEquals(1, pad.trigger[GamePadState.BUTTON_SELECT], 0);
        assertEquals(1, pad.trigger[GamePadState.BUTTON_DPAD_UP], 0);
        assertEquals(1, pad.trigger[GamePadState.BUTTON_MEDIA_FAST_FORWARD], 0);
        assertEquals(0, pad.trigger[GamePadState.BUTTON_START], 0);
    }

    @Test
    public void backKeyIsReadOnceAsPressedThenReleased() {
        MainActivity activity = LaunchTest.launch(3);
        press(activity, KeyEvent.KEYCODE_BACK, 0, InputDevice.SOURCE_KEYBOARD);
        // Each read returns {released, pressed} since the last read, then clears both: the press
        // gives {false, true}, a second read {false, false}, and the release {true, false}.
        assertArrayEquals(new boolean[]{false, true}, activity.getbackKeyStates().clone());
        assertArrayEquals(new boolean[]{false, false}, activity.getbackKeyStates().clone());
        release(activity, KeyEvent.KEYCODE_BACK, 0, InputDevice.SOURCE_KEYBOARD);
        assertArrayEquals(new boolean[]{true, false}, activity.getbackKeyStates().clone());
        assertArrayEquals(new boolean[]{false, false}, activity.getbackKeyStates().clone());
        // The back key is only reported to the engine; it does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alphabeticKeyboardKeysGoToTheEngineNotToTheRemote() {
        // A keyboard with arrow keys is a D-pad device too, so it is counted as a remote.
        connect(new InputDevice.Builder().setId(KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                .setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
        MainActivity activity = LaunchTest.launch(3);
        // The D-pad source alone makes the keyboard a remote.
        assertEquals(1, activity.getRemoteCount());
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KEYBOARD, InputDevice.SOURCE_KEYBOARD);
        // The key comes from the keyboard source of an alphabetic keyboard, so it is left to the
        // engine and does not set the remote's D-pad slot.
        assertEquals(0, activity.getRemoteTriggers(0)[RemoteState.BUTTON_DPAD_UP], 0);
    }
}
