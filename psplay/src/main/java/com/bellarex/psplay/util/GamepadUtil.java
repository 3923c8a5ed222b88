/*
 * Converts gamepad input between controller-library buttons, one shared bitmask in which each
 * button or stick direction owns a single bit, and the short byte messages sent to the remote. It
 * also drives the local JavaFX UI by typing synthetic keys. Callers poll a mask with
 * getButtonStateFast or getButtonStateFromMask, keep the previous mask, and pass current and last
 * masks to the edge helpers, which react only to buttons whose bit changed. Touch coordinates are
 * packed into a 5-byte message or unpacked from an int, and haptic sample bytes are reduced to a
 * per-channel peak level. All key-typing methods share one lazily created Robot and a failure
 * flag, and every press they type is paired with a release 32 ms later on the FX thread.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.remoteplay.util.ByteUtil;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.robot.Robot;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GamepadUtil {

    /**
     * Each constant is a distinct power of two, from 2^0 up to 2^25, so any set of them can be
     * ORed into one mask and tested with (mask & bit) == bit; the largest still fits in an int.
     */
    public static final int GAMEPAD_BUTTON_CROSS = 1;
    public static final int GAMEPAD_BUTTON_CIRCLE = 2;
    public static final int GAMEPAD_BUTTON_SQUARE = 4;
    public static final int GAMEPAD_BUTTON_TRIANGLE = 8;
    public static final int GAMEPAD_BUTTON_DPAD_LEFT = 16;
    public static final int GAMEPAD_BUTTON_DPAD_RIGHT = 32;
    public static final int GAMEPAD_BUTTON_DPAD_UP = 64;
    public static final int GAMEPAD_BUTTON_DPAD_DOWN = 128;
    public static final int GAMEPAD_BUTTON_L1 = 256;
    public static final int GAMEPAD_BUTTON_R1 = 512;
    public static final int GAMEPAD_BUTTON_L3 = 1024;
    public static final int GAMEPAD_BUTTON_R3 = 2048;
    public static final int GAMEPAD_BUTTON_OPTIONS = 4096;
    public static final int GAMEPAD_BUTTON_SHARE = 8192;
    public static final int GAMEPAD_BUTTON_TOUCHPAD = 16384;
    public static final int GAMEPAD_BUTTON_PS = 32768;
    public static final int GAMEPAD_BUTTON_ANALOG_L2 = 65536;
    public static final int GAMEPAD_BUTTON_ANALOG_R2 = 131072;
    public static final int GAMEPAD_LEFT_JOYSTICK_UP = 262144;
    public static final int GAMEPAD_LEFT_JOYSTICK_RIGHT = 524288;
    public static final int GAMEPAD_LEFT_JOYSTICK_DOWN = 1048576;
    public static final int GAMEPAD_LEFT_JOYSTICK_LEFT = 2097152;
    public static final int GAMEPAD_RIGHT_JOYSTICK_UP = 4194304;
    public static final int GAMEPAD_RIGHT_JOYSTICK_RIGHT = 8388608;
    public static final int GAMEPAD_RIGHT_JOYSTICK_DOWN = 16777216;
    public static final int GAMEPAD_RIGHT_JOYSTICK_LEFT = 33554432;

    /**
     * Divisor in the decibel formula of processAmplitude: a peak of 6 gives 6 / 0.6 = 10, so 20 *
     * log10(10) = 20.
     */
    private static final double HAPTIC_REFERENCE = 0.6;
    /**
     * Cached because Enum.values() returns a fresh array copy on every call, and these loops run
     * for every polled state.
     */
    private static final ControllerButton[] CONTROLLER_BUTTONS = ControllerButton.values();
    /**
     * Created on first use by checkProblemWithGamepadKeyEventConverter and shared by every
     * key-typing method and the delayed releases.
     */
    private static Robot gamepadKeyEventConverter;
    /**
     * Once set, it stays true for the life of the process, so Robot creation is never retried
     * after one failure.
     */
    private static boolean gamepadKeyEventConverterErrorOccurred = false;
    public static final int MIN_JOYSTICK_DISTANCE = 35;

    public static final int MIN_SCROLL_EVENT_TIMEOUT_MS = 50; // Minimum time between two scroll events
    public static final int NAVIGATION_COOLDOWN_MS = 500;
    public static final int MIN_NAVIGATION_EVENT_TIMEOUT_MS = 150; // Minimum time between two navigation events

    private GamepadUtil() {
    }

    /**
     * Buttons whose state is streamed to the remote.
     */
    private static final ControllerButton[] STREAMED_BUTTONS = {ControllerButton.A, ControllerButton.B, ControllerButton.X, ControllerButton.Y, ControllerButton.DPAD_LEFT, ControllerButton.DPAD_RIGHT, ControllerButton.DPAD_UP, ControllerButton.DPAD_DOWN, ControllerButton.LEFTBUMPER, ControllerButton.RIGHTBUMPER, ControllerButton.LEFTSTICK, ControllerButton.RIGHTSTICK, ControllerButton.START, ControllerButton.BACK, ControllerButton.BUTTON_TOUCHPAD, ControllerButton.GUIDE};

    /**
     * SDL button ID -> standard stream bitmask. Built from {@link #STREAMED_BUTTONS} so it matches
     * {@link #getStandardButtonBitmask}.
     */
    private static final long[] BIT_BY_SDL_BUTTON = bitBySdlButton();

    /**
     * Runs during static initialization, so STREAMED_BUTTONS must stay declared above
     * BIT_BY_SDL_BUTTON; moved below, it would still be null here and class loading would fail.
     * Indexing by SDL value turns decoding into one array lookup per set bit.
     */
    private static long[] bitBySdlButton()
    {
        int widest = 0;
        for (ControllerButton button : STREAMED_BUTTONS) {
            // The +1 makes the largest SDL id a valid index; if that id were 15, the table would
            // have length 16.
            widest = Math.max(widest, button.getSdlValue() + 1);
        }
        // Default-constructed all-zero: SDL ids not represented above map to no bit.
        final long[] bits = new long[widest];
        for (ControllerButton button : STREAMED_BUTTONS) {
            // Each slot gets the same bit that getButtonStateFast would OR in for that button,
            // which keeps the two decoding paths consistent.
            bits[button.getSdlValue()] = getStandardButtonBitmask(button);
        }
        return bits;
    }

    /**
     * Builds the standard stream bitmask of the pressed streamed buttons, applying {@link #getStandardButtonBitmask}.
     */
    public static long getButtonStateFast(ControllerIndex controllerIndex) throws ControllerUnpluggedException
    {
        long result = 0;
        for (ControllerButton button : STREAMED_BUTTONS) {
            // Can throw ControllerUnpluggedException partway through the loop; the partly built
            // mask is then dropped along with the exception.
            if (controllerIndex.isButtonPressedFast(button)) {
                result |= getStandardButtonBitmask(button);
            }
        }
        return result;
    }

    /**
     * Decodes an SDL button bitmask (bit N == SDL button id N) into the standard stream bitmask via a cached table.
     * SDL bits without a streamed button map to 0, like in {@link #getButtonStateFast}.
     */
    public static long getButtonStateFromMask(long sdlButtonMask)
    {
        long result = 0;
        long remaining = sdlButtonMask;
        while (remaining != 0) {
            // For mask 0b1001 the first pass yields index 0 and clears it, the second yields index
            // 3 and clears it, then remaining is 0. The loop runs once per set bit, not once per
            // possible bit.
            final int sdlValue = Long.numberOfTrailingZeros(remaining);
            remaining &= remaining - 1; // clear lowest set bit
            // SDL bits at or above the table length have no streamed button and add nothing, which
            // also covers high bits up to 63.
            if (sdlValue < BIT_BY_SDL_BUTTON.length) {
                result |= BIT_BY_SDL_BUTTON[sdlValue];
            }
        }
        return result;
    }

    /**
     * Returns 0 for unmapped buttons (triggers and any others not listed), so ORing the result
     * into a mask is a no-op for them.
     */
    public static long getStandardButtonBitmask(ControllerButton button)
    {
        return switch (button) {
            case A -> GAMEPAD_BUTTON_CROSS;
            case B -> GAMEPAD_BUTTON_CIRCLE;
            case X -> GAMEPAD_BUTTON_SQUARE;
            case Y -> GAMEPAD_BUTTON_TRIANGLE;
            case DPAD_LEFT -> GAMEPAD_BUTTON_DPAD_LEFT;
            case DPAD_RIGHT -> GAMEPAD_BUTTON_DPAD_RIGHT;
            case DPAD_UP -> GAMEPAD_BUTTON_DPAD_UP;
            case DPAD_DOWN -> GAMEPAD_BUTTON_DPAD_DOWN;
            case LEFTBUMPER -> GAMEPAD_BUTTON_L1;
            case RIGHTBUMPER -> GAMEPAD_BUTTON_R1;
            case LEFTSTICK -> GAMEPAD_BUTTON_L3;
            case RIGHTSTICK -> GAMEPAD_BUTTON_R3;
            case START -> GAMEPAD_BUTTON_OPTIONS;
            case BACK -> GAMEPAD_BUTTON_SHARE;
            case BUTTON_TOUCHPAD -> GAMEPAD_BUTTON_TOUCHPAD;
            case GUIDE -> GAMEPAD_BUTTON_PS;
            default -> 0L;
        };
    }

    /**
     * Same bit layout keyed by the preference enum; keys that are not plain buttons, such as the
     * touchpad gestures or triggers, yield 0.
     */
    public static long getButtonBitmask(GamepadMappingKey key)
    {
        return switch (key) {
            case CROSS -> GAMEPAD_BUTTON_CROSS;
            case CIRCLE -> GAMEPAD_BUTTON_CIRCLE;
            case SQUARE -> GAMEPAD_BUTTON_SQUARE;
            case TRIANGLE -> GAMEPAD_BUTTON_TRIANGLE;
            case D_PAD_LEFT -> GAMEPAD_BUTTON_DPAD_LEFT;
            case D_PAD_RIGHT -> GAMEPAD_BUTTON_DPAD_RIGHT;
            case D_PAD_UP -> GAMEPAD_BUTTON_DPAD_UP;
            case D_PAD_DOWN -> GAMEPAD_BUTTON_DPAD_DOWN;
            case L1 -> GAMEPAD_BUTTON_L1;
            case R1 -> GAMEPAD_BUTTON_R1;
            case L3 -> GAMEPAD_BUTTON_L3;
            case R3 -> GAMEPAD_BUTTON_R3;
            case OPTIONS -> GAMEPAD_BUTTON_OPTIONS;
            case SHARE -> GAMEPAD_BUTTON_SHARE;
            case TOUCHPAD -> GAMEPAD_BUTTON_TOUCHPAD;
            case PS -> GAMEPAD_BUTTON_PS;
            default -> 0L;
        };
    }

    /**
     * Fills the write buffer for the current gamepad state
     *
     * @param currentButtonState the current button state
     * @param lastButtonState    the last button state
     * @param offerEvent         offer event.
     */
    public static void fillButtonStateBuffer(long currentButtonState, long lastButtonState, List<byte[]> feedbackHistoryStateBuffer, Consumer<List<byte[]>> offerEvent)
    {
        // Walks every library button, but only those with a bit in getValueForButtonState pass the
        // next check. Unmapped buttons, including the triggers, never produce a message here.
        for (ControllerButton value : CONTROLLER_BUTTONS) {
            int buttonId = getValueForButtonState(value);
            if (buttonId < 0) {
                continue;
            }

            // Each id is a single bit, so the equality test is true exactly when that bit is set.
            boolean wasDown = (lastButtonState & buttonId) == buttonId;
            boolean isDown = (currentButtonState & buttonId) == buttonId;
            if (wasDown == isDown) {
                continue;
            }

            // 255 marks a press and 0 a release, the two values getButtonState expects.
            byte[] buttonBuffer = getButtonState(buttonId, isDown ? (byte) 255 : (byte) 0);
            // Null means the id has no message encoding, so nothing is recorded or offered.
            if (buttonBuffer == null) {
                continue;
            }

            // Auto-Remove the oldest state
            if (feedbackHistoryStateBuffer.size() > 19) {
                // Keeps the history at most 20 entries, newest first. At size 20 the entry at
                // index 19 is removed, and addFirst then brings it back to 20.
                feedbackHistoryStateBuffer.remove(19);
            }

            feedbackHistoryStateBuffer.addFirst(buttonBuffer);
            // The consumer receives the same mutable list each time, once per changed button, so
            // one call can invoke it several times with a growing history.
            offerEvent.accept(feedbackHistoryStateBuffer);
        }
    }

    public static void getPressedDPadButtons(long currentButtonState, long lastButtonState, List<ControllerButton> pressedDPadButtons)
    {
        // The output list is reused by the caller and reset here, so it only ever holds this
        // call's result.
        pressedDPadButtons.clear();
        for (ControllerButton value : CONTROLLER_BUTTONS) {
            // Only the four d-pad directions are considered; every other button is skipped before
            // any bit test.
            if (value != ControllerButton.DPAD_UP &&
                    value != ControllerButton.DPAD_RIGHT &&
                    value != ControllerButton.DPAD_DOWN &&
                    value != ControllerButton.DPAD_LEFT) {
                continue;
            }

            int buttonId = getValueForButtonState(value);
            if (buttonId < 0) {
                continue;
            }

            boolean wasDown = (lastButtonState & buttonId) == buttonId;
            boolean isDown = (currentButtonState & buttonId) == buttonId;
            if (wasDown == isDown) {
                continue;
            }


            // Only a change to pressed is reported; releases leave the list untouched.
            if (isDown) {
                pressedDPadButtons.add(value);
            }
        }
    }

    /**
     * Edge-triggered on A: true only for the poll where the bit goes from clear to set, so holding
     * the button does not repeat the action.
     */
    public static boolean isConfirmActionButtonPressed(long currentButtonState, long lastButtonState)
    {
        int buttonId = getValueForButtonState(ControllerButton.A);
        if (buttonId < 0) {
            return false;
        }

        boolean wasDown = (lastButtonState & buttonId) == buttonId;
        boolean isDown = (currentButtonState & buttonId) == buttonId;
        // Equivalent to !wasDown && isDown.
        return wasDown != isDown && isDown;
    }

    /**
     * Same rising-edge test as isConfirmActionButtonPressed, applied to B.
     */
    public static boolean isBackActionButtonPressed(long currentButtonState, long lastButtonState)
    {
        int buttonId = getValueForButtonState(ControllerButton.B);
        if (buttonId < 0) {
            return false;
        }

        boolean wasDown = (lastButtonState & buttonId) == buttonId;
        boolean isDown = (currentButtonState & buttonId) == buttonId;
        return wasDown != isDown && isDown;
    }

    /**
     * Same rising-edge test, applied to START.
     */
    public static boolean isFullscreenActionButtonPressed(long currentButtonState, long lastButtonState)
    {
        int buttonId = getValueForButtonState(ControllerButton.START);
        if (buttonId < 0) {
            return false;
        }

        boolean wasDown = (lastButtonState & buttonId) == buttonId;
        boolean isDown = (currentButtonState & buttonId) == buttonId;
        return wasDown != isDown && isDown;
    }

    /**
     * Same rising-edge test, applied to Y.
     */
    public static boolean isCloseActionButtonPressed(long currentButtonState, long lastButtonState)
    {
        int buttonId = getValueForButtonState(ControllerButton.Y);
        if (buttonId < 0) {
            return false;
        }

        boolean wasDown = (lastButtonState & buttonId) == buttonId;
        boolean isDown = (currentButtonState & buttonId) == buttonId;
        return wasDown != isDown && isDown;
    }

    /**
     * Level test rather than edge test: true on every poll while the button's bit is set.
     */
    public static boolean isButtonHoldDown(long currentButtonState, ControllerButton controllerButton)
    {
        int buttonId = getValueForButtonState(controllerButton);
        if (buttonId < 0) {
            return false;
        }

        return (currentButtonState & buttonId) == buttonId;
    }

    /**
     * Same table as getStandardButtonBitmask, but it returns -1 rather than 0 for unmapped
     * buttons, so callers can skip them with a buttonId < 0 check.
     */
    private static int getValueForButtonState(ControllerButton controllerButton)
    {
        return switch (controllerButton) {
            case A -> GAMEPAD_BUTTON_CROSS;
            case B -> GAMEPAD_BUTTON_CIRCLE;
            case X -> GAMEPAD_BUTTON_SQUARE;
            case Y -> GAMEPAD_BUTTON_TRIANGLE;
            case DPAD_LEFT -> GAMEPAD_BUTTON_DPAD_LEFT;
            case DPAD_RIGHT -> GAMEPAD_BUTTON_DPAD_RIGHT;
            case DPAD_UP -> GAMEPAD_BUTTON_DPAD_UP;
            case DPAD_DOWN -> GAMEPAD_BUTTON_DPAD_DOWN;
            case LEFTBUMPER -> GAMEPAD_BUTTON_L1;
            case RIGHTBUMPER -> GAMEPAD_BUTTON_R1;
            case LEFTSTICK -> GAMEPAD_BUTTON_L3;
            case RIGHTSTICK -> GAMEPAD_BUTTON_R3;
            case START -> GAMEPAD_BUTTON_OPTIONS;
            case BACK -> GAMEPAD_BUTTON_SHARE;
            case BUTTON_TOUCHPAD -> GAMEPAD_BUTTON_TOUCHPAD;
            case GUIDE -> GAMEPAD_BUTTON_PS;
            default -> -1;
        };
    }

    /**
     * Unlike the controller mappings, this one also covers L2, R2 and the eight stick directions
     * (bits 2^16 to 2^25). Keys without a bit, such as the touchpad gestures, return -1.
     */
    public static int getValueForKeyboardGamepadKey(KeyboardGamepadKey keyboardGamepadKey)
    {
        return switch (keyboardGamepadKey) {
            case KeyboardGamepadKey.CIRCLE -> GAMEPAD_BUTTON_CIRCLE;
            case KeyboardGamepadKey.CROSS -> GAMEPAD_BUTTON_CROSS;
            case KeyboardGamepadKey.TRIANGLE -> GAMEPAD_BUTTON_TRIANGLE;
            case KeyboardGamepadKey.SQUARE -> GAMEPAD_BUTTON_SQUARE;
            case KeyboardGamepadKey.D_PAD_RIGHT -> GAMEPAD_BUTTON_DPAD_RIGHT;
            case KeyboardGamepadKey.D_PAD_LEFT -> GAMEPAD_BUTTON_DPAD_LEFT;
            case KeyboardGamepadKey.D_PAD_DOWN -> GAMEPAD_BUTTON_DPAD_DOWN;
            case KeyboardGamepadKey.D_PAD_UP -> GAMEPAD_BUTTON_DPAD_UP;
            case KeyboardGamepadKey.R1 -> GAMEPAD_BUTTON_R1;
            case KeyboardGamepadKey.L1 -> GAMEPAD_BUTTON_L1;
            case KeyboardGamepadKey.R3 -> GAMEPAD_BUTTON_R3;
            case KeyboardGamepadKey.L3 -> GAMEPAD_BUTTON_L3;
            case KeyboardGamepadKey.SHARE -> GAMEPAD_BUTTON_SHARE;
            case KeyboardGamepadKey.OPTIONS -> GAMEPAD_BUTTON_OPTIONS;
            case KeyboardGamepadKey.PS -> GAMEPAD_BUTTON_PS;
            case KeyboardGamepadKey.R2 -> GAMEPAD_BUTTON_ANALOG_R2;
            case KeyboardGamepadKey.L2 -> GAMEPAD_BUTTON_ANALOG_L2;
            case KeyboardGamepadKey.TOUCHPAD -> GAMEPAD_BUTTON_TOUCHPAD;
            case LEFT_JOYSTICK_UP -> GAMEPAD_LEFT_JOYSTICK_UP;
            case LEFT_JOYSTICK_RIGHT -> GAMEPAD_LEFT_JOYSTICK_RIGHT;
            case LEFT_JOYSTICK_DOWN -> GAMEPAD_LEFT_JOYSTICK_DOWN;
            case LEFT_JOYSTICK_LEFT -> GAMEPAD_LEFT_JOYSTICK_LEFT;
            case RIGHT_JOYSTICK_UP -> GAMEPAD_RIGHT_JOYSTICK_UP;
            case RIGHT_JOYSTICK_RIGHT -> GAMEPAD_RIGHT_JOYSTICK_RIGHT;
            case RIGHT_JOYSTICK_DOWN -> GAMEPAD_RIGHT_JOYSTICK_DOWN;
            case RIGHT_JOYSTICK_LEFT -> GAMEPAD_RIGHT_JOYSTICK_LEFT;
            default -> -1;
        };
    }

    /**
     * True for the seven swipe and tap keys, which have no button bit and are handled as gestures
     * instead.
     */
    public static boolean isKeyboardGamepadKeyTouchpadGesture(KeyboardGamepadKey keyboardGamepadKey)
    {
        return switch (keyboardGamepadKey) {
            case TOUCHPAD_SWIPE_UP, TOUCHPAD_SWIPE_DOWN, TOUCHPAD_SWIPE_LEFT, TOUCHPAD_SWIPE_RIGHT,
                 TOUCHPAD_TAP_RIGHT, TOUCHPAD_TAP_CENTER, TOUCHPAD_TAP_LEFT -> true;
            default -> false;
        };
    }

    /**
     * Any key that is not a gesture falls back to TOUCHPAD_TAP_CENTER, so it cannot be told apart
     * from a real center tap; check isKeyboardGamepadKeyTouchpadGesture first.
     */
    public static GamepadMappingKey getGamepadMappingKeyForKeyboardGamepadKey(KeyboardGamepadKey keyboardGamepadKey)
    {
        return switch (keyboardGamepadKey) {
            case TOUCHPAD_SWIPE_UP -> GamepadMappingKey.TOUCHPAD_SWIPE_UP;
            case TOUCHPAD_SWIPE_DOWN -> GamepadMappingKey.TOUCHPAD_SWIPE_DOWN;
            case TOUCHPAD_SWIPE_LEFT -> GamepadMappingKey.TOUCHPAD_SWIPE_LEFT;
            case TOUCHPAD_SWIPE_RIGHT -> GamepadMappingKey.TOUCHPAD_SWIPE_RIGHT;
            case TOUCHPAD_TAP_RIGHT -> GamepadMappingKey.TOUCHPAD_TAP_RIGHT;
            case TOUCHPAD_TAP_CENTER -> GamepadMappingKey.TOUCHPAD_TAP_CENTER;
            case TOUCHPAD_TAP_LEFT -> GamepadMappingKey.TOUCHPAD_TAP_LEFT;
            default -> GamepadMappingKey.TOUCHPAD_TAP_CENTER;
        };
    }

    /**
     * Creates a byte array that can be sent to PS5/PS4 to update button states
     *
     * @param buttonId the button id
     * @return byteArray
     */
    public static byte[] getButtonState(int buttonId, byte pressed)
    {
        byte buttonIdValue;
        boolean addPressed = true;
        // Matches a single bit only; a combined mask or a stick-direction bit reaches the default
        // branch and returns null.
        switch (buttonId) {
            case GAMEPAD_BUTTON_CROSS -> buttonIdValue = (byte) 136;
            case GAMEPAD_BUTTON_CIRCLE -> buttonIdValue = (byte) 137;
            case GAMEPAD_BUTTON_SQUARE -> buttonIdValue = (byte) 138;
            case GAMEPAD_BUTTON_TRIANGLE -> buttonIdValue = (byte) 139;
            case GAMEPAD_BUTTON_DPAD_LEFT -> buttonIdValue = (byte) 130;
            case GAMEPAD_BUTTON_DPAD_RIGHT -> buttonIdValue = (byte) 131;
            case GAMEPAD_BUTTON_DPAD_UP -> buttonIdValue = (byte) 128;
            case GAMEPAD_BUTTON_DPAD_DOWN -> buttonIdValue = (byte) 129;
            case GAMEPAD_BUTTON_L1 -> buttonIdValue = (byte) 132;
            case GAMEPAD_BUTTON_R1 -> buttonIdValue = (byte) 133;
            case GAMEPAD_BUTTON_R3 -> {
                // Only exactly (byte) 0xFF counts as a press for these six buttons; any other
                // value selects the second id. The state is carried by the id itself, so
                // addPressed is cleared.
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xB0 : (byte) 0x90;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_L3 -> {
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xAF : (byte) 0x8F;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_OPTIONS -> {
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xAC : (byte) 0x8C;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_SHARE -> {
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xAD : (byte) 0x8D;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_TOUCHPAD -> {
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xB1 : (byte) 0x91;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_PS -> {
                buttonIdValue = pressed == (byte) 0xFF ? (byte) 0xAE : (byte) 0x8E;
                addPressed = false;
            }
            case GAMEPAD_BUTTON_ANALOG_L2 -> buttonIdValue = (byte) 134;
            case GAMEPAD_BUTTON_ANALOG_R2 -> buttonIdValue = (byte) 135;
            default -> {
                return null;
            }
        }

        // The message is always three bytes starting with 0x80. For example, CROSS pressed gives
        // {0x80, (byte) 136, (byte) 255}; for the six buttons above, the third byte is always 0.
        if (addPressed) {
            return new byte[]{(byte) 0x80, buttonIdValue, pressed};
        } else {
            return new byte[]{(byte) 0x80, buttonIdValue, 0};
        }
    }

    /**
     * Creates a byte array that can be sent to PS5/PS4 to update touchpad state
     *
     * @return byteArray
     */
    public static byte[] getTouchPadBuffer(int x, int y, byte touchCounter, boolean isPointerDown)
    {
        // [0] = 0xC0 or 0xD0 -> 0xD0 == is pointer down
        // [1] = touchCounter
        // [2-4] -> 1,5 byte for x, 1,5 byte for y --> range 0-4095 for both of them
        // -> x = 12 bit for x, y = 12 bit for y. xy = 24 bit
        byte[] touchPadState = new byte[5];
        // Bit 0x10 of the first byte is the only difference between pointer-down and pointer-up
        // messages.
        touchPadState[0] = isPointerDown ? (byte) 0xD0 : (byte) 0xC0;
        touchPadState[1] = (byte) (touchCounter & 0x7F); // 0-127

        // 4095 = 2^12 - 1 -> 12 bits max for x or y
        x = Math.min(Math.max(x, 0), 4095);
        y = Math.min(Math.max(y, 0), 4095);

        // x = 0x123 and y = 0x456 pack to bytes 0x12, 0x34, 0x56. In that line, & binds tighter
        // than |, so only y's top nibble is masked before joining x's low nibble.
        touchPadState[2] = (byte) ((x >> 4) & 0xFF);
        touchPadState[3] = (byte) (((x & 0x0F) << 4) | (y >> 8) & 0x0F);
        touchPadState[4] = (byte) (y & 0xFF);

        return touchPadState;
    }

    /**
     * Returns the ControllerRemoteState#TouchState from a 4 byte (32 bit) int
     *
     * @param i the packed 32 bit touch state int
     */
    public static ControllerRemoteState.RemoteTouchState getTouchStateFromInt(int i)
    {
        // Splits the int big-endian: b[0] is bits 24 to 31 and b[3] is bits 0 to 7.
        byte[] b = new byte[4];
        b[0] = (byte) ((i >> 24) & 0xFF);
        b[1] = (byte) ((i >> 16) & 0xFF);
        b[2] = (byte) ((i >> 8) & 0xFF);
        b[3] = (byte) (i & 0xFF);

        // Keeps the high nibbles of b[0] and b[2]; the shifts that follow leave those nibbles
        // unchanged.
        int prefix_0 = b[0] & 0xF0;
        int prefix_1 = b[2] & 0xF0;

        prefix_0 = (prefix_0 >> 4) << 4;
        prefix_1 = (prefix_1 >> 4) << 4;

        int prefix = prefix_0 | prefix_1 >> 4;
        // Because >> binds tighter than |, bit 0x80 of prefix comes from b[0], so pointer-down is
        // the top bit of the whole int.
        boolean isPointerDown = (prefix & 0x80) != 0;

        b[0] = (byte) (b[0] & 0x0F);
        b[2] = (byte) (b[2] & 0x0F);

        // Each coordinate is 12 bits: the low nibble of one byte above the full following byte.
        // For i = 0x81230456, x = 0x123, y = 0x456, pointer down.
        int x = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
        int y = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
        return new ControllerRemoteState.RemoteTouchState(isPointerDown, x, y);
    }

    /**
     * Takes the peak from the first 16-bit sample of each pair of samples.
     */
    public static int getLeftMaxAmplitude(byte[] bytes)
    {
        return processAmplitude(bytes, false);
    }

    /**
     * Takes the peak from the second 16-bit sample of each pair, by starting with skip set.
     */
    public static int getRightMaxAmplitude(byte[] bytes)
    {
        return processAmplitude(bytes, true);
    }

    private static int processAmplitude(byte[] bytes, boolean skip)
    {
        int nMaxAmp = 0;
        int shortValue;

        // Steps two bytes at a time, and the skip flag alternates each step. With skip false the
        // pairs read are bytes 0-1, 4-5, 8-9…; with skip true they are 2-3, 6-7…. A trailing odd
        // byte is never read.
        for (int peakIndex = 1; peakIndex < bytes.length; peakIndex += 2) {
            if (!skip) {
                skip = true;
                // Each sample is built by ByteUtil from two adjacent bytes, passing the byte at
                // the higher index first.
                shortValue = ByteUtil.shortByteArrayToSignedShort(bytes[peakIndex], bytes[peakIndex - 1]);
                // nMaxAmp starts at 0, so negative samples never raise it and only positive peaks
                // count.
                if (shortValue >= nMaxAmp) {
                    nMaxAmp = shortValue;
                }
            } else {
                skip = false;
            }
        }

        // If no positive sample exists, nMaxAmp is 0, log10 gives negative infinity, and the int
        // cast turns that into Integer.MIN_VALUE. Peaks below 0.6 cannot occur, so the smallest
        // nonzero peak of 1 gives 20 * log10(1.67) = 4.
        return (int) (20 * Math.log10((double) nMaxAmp / HAPTIC_REFERENCE));
    }

    /**
     * Returns null when the Robot could not be created, now or on any earlier call.
     */
    public static Robot getRobot()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return null;
        }

        return gamepadKeyEventConverter;
    }

    /**
     * Maps each d-pad direction to the matching arrow key; any other button falls through the
     * switch and types nothing.
     */
    public static void handleDPadButtonEvent(ControllerButton dPadButton)
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return; // No key events when the Java robot cannot be used
        }

        switch (dPadButton) {
            case DPAD_LEFT -> {
                gamepadKeyEventConverter.keyPress(KeyCode.LEFT);
                delayReleaseKeyEvent(KeyCode.LEFT);
            }
            case DPAD_RIGHT -> {
                gamepadKeyEventConverter.keyPress(KeyCode.RIGHT);
                delayReleaseKeyEvent(KeyCode.RIGHT);
            }
            case DPAD_UP -> {
                gamepadKeyEventConverter.keyPress(KeyCode.UP);
                delayReleaseKeyEvent(KeyCode.UP);
            }
            case DPAD_DOWN -> {
                gamepadKeyEventConverter.keyPress(KeyCode.DOWN);
                delayReleaseKeyEvent(KeyCode.DOWN);
            }
        }
    }

    /**
     * Types Enter, with the release following asynchronously.
     */
    public static void handleConfirmActionButtonEvent()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.ENTER);
        delayReleaseKeyEvent(KeyCode.ENTER);
    }

    /**
     * Types ALT as a single key, with no other key held.
     */
    public static void handleBackActionButtonEvent()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.ALT);
        delayReleaseKeyEvent(KeyCode.ALT);
    }

    public static void handleBackSpaceActionButtonEvent()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.BACK_SPACE);
        delayReleaseKeyEvent(KeyCode.BACK_SPACE);
    }

    /**
     * Uses F12 on macOS and F11 on every other platform, based on Main.CURRENT_PLATFORM.
     */
    public static void handleFullscreenActionButtonEvent()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            gamepadKeyEventConverter.keyPress(KeyCode.F12);
            delayReleaseKeyEvent(KeyCode.F12);
        } else {
            gamepadKeyEventConverter.keyPress(KeyCode.F11);
            delayReleaseKeyEvent(KeyCode.F11);
        }
    }

    /**
     * This and the three methods below type one arrow key, the same keys handleDPadButtonEvent
     * types for the matching direction.
     */
    public static void handleLeftNavigation()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.LEFT);
        delayReleaseKeyEvent(KeyCode.LEFT);
    }

    public static void handleRightNavigation()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.RIGHT);
        delayReleaseKeyEvent(KeyCode.RIGHT);
    }

    public static void handleUpNavigation()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.UP);
        delayReleaseKeyEvent(KeyCode.UP);
    }

    public static void handleDownNavigation()
    {
        if (checkProblemWithGamepadKeyEventConverter()) {
            return;
        }

        gamepadKeyEventConverter.keyPress(KeyCode.DOWN);
        delayReleaseKeyEvent(KeyCode.DOWN);
    }

    /**
     * Returns true when key events must be skipped. The JavaFX Robot constructor throws when it is
     * not called on the FX application thread, so the first caller must be on that thread;
     * otherwise the failure is logged and the flag disables key typing for good.
     */
    private static boolean checkProblemWithGamepadKeyEventConverter()
    {
        if (gamepadKeyEventConverterErrorOccurred) {
            return true;
        }

        if (gamepadKeyEventConverter == null) {
            try {
                gamepadKeyEventConverter = new Robot();
            } catch (Exception e) {
                Logger.error(e, "Could not create Robot for gamepad key event converter");
                gamepadKeyEventConverterErrorOccurred = true;
                return true;
            }
        }

        return false;
    }

    private static void delayReleaseKeyEvent(KeyCode keyCode)
    {
        // A new thread per key press keeps the caller from blocking during the delay between press
        // and release.
        Executors.defaultThreadFactory().newThread(() -> {
            try {
                // An interrupt only cuts the delay short; the release is still posted.
                Thread.sleep(32);
            } catch (InterruptedException ignored) {
            }

            // The release is posted back to the FX thread, where Robot methods must run, and reads
            // the shared field that was non-null when the press was typed.
            Platform.runLater(() -> gamepadKeyEventConverter.keyRelease(keyCode));

        }).start();
    }

    /**
     * Runs only on macOS. It reads the current integer of the named GameController preference and
     * writes the opposite value, so two calls restore the original. Every failure, including a
     * missing command or unparsable output, is swallowed.
     */
    public static void changeMenuLongPressButtonEventsOnMacOS()
    {
        try {
            if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                return;
            }

            String[] readCommand = {"defaults", "read", "com.apple.GameController", "bluetoothPrefsMenuLongPressAction"};
            // The read process is not awaited here; the caller below blocks on its output until a
            // line or end of stream arrives.
            Process readProcess = new ProcessBuilder(readCommand).start();

            // The write command is built only after the read's first output line has been parsed.
            String[] writeCommand = getChangeMenuLongPressButtonCommand(readProcess);
            Process writeProcess = new ProcessBuilder(writeCommand).start();
            // Waits up to 10 seconds for the write; on timeout the method returns anyway and the
            // process is left running.
            writeProcess.waitFor(10000, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            // Ignore
        }
    }

    @NotNull
    private static String[] getChangeMenuLongPressButtonCommand(Process readProcess) throws IOException
    {
        // Uses the platform default charset; only the first line of output is consulted.
        BufferedReader readBuffer = new BufferedReader(new InputStreamReader(readProcess.getInputStream()));

        String currentValueStr = readBuffer.readLine();

        // A missing or empty line counts as 0 and is written back as 1; 1 becomes 0, and so does
        // any other number such as 2. Non-numeric text throws NumberFormatException, which the
        // caller swallows, so nothing is written.
        int currentValue = currentValueStr != null && !currentValueStr.isEmpty() ? Integer.parseInt(currentValueStr) : 0;

        // Invert current value
        int newValue = currentValue == 0 ? 1 : 0;

        return new String[]{"defaults", "write", "com.apple.GameController", "bluetoothPrefsMenuLongPressAction", "-integer", String.valueOf(newValue)};
    }
}
