package com.bellarex.psplay.gamepad.mapping;

import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.util.GamepadUtil;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;

import java.util.Arrays;

/**
 * Which standard buttons and axes an active mapping takes over, as found by a static scan of
 * the mapping: the standard button bits some rule presses, the axes some rule reads, and the
 * trigger and stick values some rule writes.
 */
public final class MappingCoverage {

    /** Nothing is taken over; used when there is no mapping. */
    public static final MappingCoverage NOTHING = new MappingCoverage(0L, 0, 0);

    /**
     * Button indices at or above this refer to raw buttons ({@code index - RAW_BUTTON_OFFSET});
     * below it they are {@link ControllerButton} ordinals.
     */
    private static final int RAW_BUTTON_OFFSET = 1000;

    // One bit per trigger or stick value a mapping rule can write.
    private static final int WRITES_L2 = 1 << 0;
    private static final int WRITES_R2 = 1 << 1;
    private static final int WRITES_LEFT_X = 1 << 2;
    private static final int WRITES_LEFT_Y = 1 << 3;
    private static final int WRITES_RIGHT_X = 1 << 4;
    private static final int WRITES_RIGHT_Y = 1 << 5;

    /** Indexed by {@link ControllerButton#ordinal()}: the standard button bit of each button. */
    private static final long[] STANDARD_BIT_BY_BUTTON = standardBitsByButton();

    /** SDL button value to {@link ControllerButton#ordinal()}; -1 where no button has that value. */
    private static final int[] BUTTON_BY_SDL_VALUE = buttonsBySdlValue();

    /** SDL axis value to {@link ControllerAxis#ordinal()}; -1 where no axis has that value. */
    private static final int[] AXIS_BY_SDL_VALUE = axesBySdlValue();

    /** The union of all standard button bits. */
    private static final long ALL_STANDARD_BUTTONS = allStandardButtons();

    private final long takenStandardButtons;
    private final int readAxes;
    private final int writtenValues;

    /**
     * All three masks are computed once in of() and never change, so instances are immutable.
     */
    private MappingCoverage(long takenStandardButtons, int readAxes, int writtenValues) {
        this.takenStandardButtons = takenStandardButtons;
        this.readAxes = readAxes;
        this.writtenValues = writtenValues;
    }

    /**
     * Reads off what a mapping takes over. Rules without a key are ignored.
     *
     * @param buttonForRawButton SDL button each raw button is routed to, or -1
     * @param axisForRawButton SDL axis each raw button is routed to, or -1
     */
    public static MappingCoverage of(GamepadMappingModel.GamepadMappingEntry entry, int[] buttonForRawButton,
            int[] axisForRawButton) {
        if (entry == null) {
            return NOTHING;
        }

        long takenStandardButtons = 0L;
        int readAxes = 0;
        int writtenValues = 0;

        for (GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry mapping : entry.getButtonMappings()) {
            GamepadMappingKey key = mapping.getKey();
            if (key == null) {
                continue;
            }
            writtenValues |= valuesWrittenBy(key);

            int[] buttonIndices = mapping.getButtonIndices();
            // Rules with no button indices, or with two or more (for example, chords), still count
            // toward writtenValues above, but they claim no buttons or axes.
            if (buttonIndices == null || buttonIndices.length != 1) {
                // Only single-button rules take a button or axis over.
                continue;
            }

            int sourceIndex = buttonIndices[0];
            if (sourceIndex < RAW_BUTTON_OFFSET) {
                // Ordinals outside the known buttons contribute no bit, including negative ones.
                takenStandardButtons |= standardBitOfButton(sourceIndex);
                continue;
            }

            // A rule on a raw button takes over whatever button and axis that raw button is routed to.
            int rawButton = sourceIndex - RAW_BUTTON_OFFSET;

            // Routing arrays are indexed by raw button number. A null array, an index outside its
            // bounds, or an entry of -1 all mean no destination.
            int destinationButton = sdlOutputOf(buttonForRawButton, rawButton);
            if (destinationButton >= 0 && destinationButton < BUTTON_BY_SDL_VALUE.length) {
                // An SDL value with no matching button maps to -1, and standardBitOfButton turns
                // that into 0.
                takenStandardButtons |= standardBitOfButton(BUTTON_BY_SDL_VALUE[destinationButton]);
            }

            int destinationAxis = sdlOutputOf(axisForRawButton, rawButton);
            if (destinationAxis >= 0 && destinationAxis < AXIS_BY_SDL_VALUE.length) {
                readAxes |= bitOfAxis(AXIS_BY_SDL_VALUE[destinationAxis]);
            }
        }

        for (GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry mapping : entry.getAxisMappings()) {
            GamepadMappingKey key = mapping.getKey();
            if (key == null) {
                continue;
            }
            writtenValues |= valuesWrittenBy(key);
            // An axis rule counts both as writing its key's value and as reading its source axis.
            readAxes |= bitOfAxis(mapping.getControllerAxis());
        }

        return new MappingCoverage(takenStandardButtons, readAxes, writtenValues);
    }

    /** Whether at least one standard button is not taken over by the mapping. */
    public boolean leavesAnyButton() {
        // This compares the taken bits against the union of all standard bits. Only a mapping that
        // takes every standard button makes this false.
        return takenStandardButtons != ALL_STANDARD_BUTTONS;
    }

    /** The given standard button bits without those the mapping takes over. */
    public long withoutTakenButtons(long standardButtons) {
        return standardButtons & ~takenStandardButtons;
    }

    /** Whether the mapping neither writes nor reads the left trigger. */
    public boolean leavesL2() {
        return leaves(WRITES_L2, ControllerAxis.TRIGGERLEFT);
    }

    /** Whether the mapping neither writes nor reads the right trigger. */
    public boolean leavesR2() {
        return leaves(WRITES_R2, ControllerAxis.TRIGGERRIGHT);
    }

    public boolean leavesLeftX() {
        return leaves(WRITES_LEFT_X, ControllerAxis.LEFTX);
    }

    public boolean leavesLeftY() {
        return leaves(WRITES_LEFT_Y, ControllerAxis.LEFTY);
    }

    public boolean leavesRightX() {
        return leaves(WRITES_RIGHT_X, ControllerAxis.RIGHTX);
    }

    public boolean leavesRightY() {
        return leaves(WRITES_RIGHT_Y, ControllerAxis.RIGHTY);
    }

    /** Whether no rule writes the given value and no rule reads the given axis. */
    private boolean leaves(int writtenValue, ControllerAxis standardAxis) {
        // A value is left to the raw input only if no rule writes it and no rule reads its axis.
        // Either one alone hands the value over to the mapping.
        return (writtenValues & writtenValue) == 0 && (readAxes & bitOfAxis(standardAxis.ordinal())) == 0;
    }

    /** The trigger or stick value a rule with this key writes, or 0 for every other key. */
    private static int valuesWrittenBy(GamepadMappingKey key) {
        // Only one direction per stick axis is listed, such as RIGHT and UP. Keys for the opposite
        // directions fall to the default and return 0.
        switch (key) {
            case L2:
                return WRITES_L2;
            case R2:
                return WRITES_R2;
            case LEFT_JOYSTICK_RIGHT:
                return WRITES_LEFT_X;
            case LEFT_JOYSTICK_UP:
                return WRITES_LEFT_Y;
            case RIGHT_JOYSTICK_RIGHT:
                return WRITES_RIGHT_X;
            case RIGHT_JOYSTICK_UP:
                return WRITES_RIGHT_Y;
            default:
                return 0;
        }
    }

    private static long standardBitOfButton(int buttonOrdinal) {
        return buttonOrdinal >= 0 && buttonOrdinal < STANDARD_BIT_BY_BUTTON.length ? STANDARD_BIT_BY_BUTTON[buttonOrdinal]
                : 0L;
    }

    private static int bitOfAxis(int axisOrdinal) {
        // Ordinals from 32 upward cannot fit in the int mask, so they are dropped instead of
        // wrapping onto a lower bit.
        return axisOrdinal >= 0 && axisOrdinal < 32 ? 1 << axisOrdinal : 0;
    }

    private static int sdlOutputOf(int[] sdlOutputForRawButton, int rawButton) {
        return sdlOutputForRawButton != null && rawButton >= 0 && rawButton < sdlOutputForRawButton.length
                ? sdlOutputForRawButton[rawButton] : -1;
    }

    private static long allStandardButtons() {
        long all = 0L;
        for (long bit : STANDARD_BIT_BY_BUTTON) {
            all |= bit;
        }
        return all;
    }

    private static long[] standardBitsByButton() {
        ControllerButton[] buttons = ControllerButton.values();
        long[] bits = new long[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            bits[i] = GamepadUtil.getStandardButtonBitmask(buttons[i]);
        }
        return bits;
    }

    private static int[] buttonsBySdlValue() {
        ControllerButton[] buttons = ControllerButton.values();
        int highest = -1;
        for (ControllerButton button : buttons) {
            highest = Math.max(highest, button.getSdlValue());
        }
        // The array is sized by the highest SDL value. Gaps between values stay at -1. If no value
        // is non-negative, the array is empty.
        int[] ordinals = new int[highest + 1];
        Arrays.fill(ordinals, -1);
        for (ControllerButton button : buttons) {
            // Negative SDL values have no slot, so those buttons cannot be reached from a
            // raw-button routing.
            if (button.getSdlValue() >= 0) {
                ordinals[button.getSdlValue()] = button.ordinal();
            }
        }
        return ordinals;
    }

    private static int[] axesBySdlValue() {
        ControllerAxis[] axes = ControllerAxis.values();
        int highest = -1;
        for (ControllerAxis axis : axes) {
            highest = Math.max(highest, axis.getSdlValue());
        }
        int[] ordinals = new int[highest + 1];
        Arrays.fill(ordinals, -1);
        for (ControllerAxis axis : axes) {
            // Axes with negative SDL values are left out of the lookup table, in the same way as
            // buttons.
            if (axis.getSdlValue() >= 0) {
                ordinals[axis.getSdlValue()] = axis.ordinal();
            }
        }
        return ordinals;
    }
}
