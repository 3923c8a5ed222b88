package com.bellarex.psplay.preference.enumeration;

import com.bellarex.psplay.gamepad.HandheldMotionFrame;

/**
 * Which handheld's gyro/accelerometer layout the incoming gamepad motion stream is
 * normalized from.
 *
 * {@link #OFF} never touches anything.
 */
public enum HandheldMotionMapping {
    /**
     * OFF has no mount and maps to null.
     */
    OFF,
    ROG_ALLY,
    ROG_ALLY_X,
    LEGION_GO;

    /** Resolves a fixed mount, or {@code null} for {@link #OFF}. */
    public HandheldMotionFrame.Mount toMount() {
        // The switch covers every constant, so a new constant fails to compile until it is mapped.
        return switch (this) {
            // Callers must treat a null mount as motion remapping being off.
            case OFF -> null;
            case ROG_ALLY -> HandheldMotionFrame.Mount.ROG_ALLY;
            case ROG_ALLY_X -> HandheldMotionFrame.Mount.ROG_ALLY_X;
            case LEGION_GO -> HandheldMotionFrame.Mount.LEGION_GO;
        };
    }
}
