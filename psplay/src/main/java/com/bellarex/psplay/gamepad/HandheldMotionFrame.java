/*
 * Maps raw accelerometer and gyroscope readings from handheld PCs into a common axis frame,
 * choosing the axis swap and sign flips per device model. mountOfThisMachine detects the model,
 * and when it gives null, effectiveUnknownMount can substitute a configured model on Windows;
 * shouldEnableSensorFusion then takes that result. The vendor checks sort controllers by vendor
 * ID. Each map method writes three values into dest[0..2]: the Windows variants read
 * raw[offset..offset+2], and the gyro one also converts degrees to radians, while the fused
 * variants take separate components with no unit change.
 */
package com.bellarex.psplay.gamepad;

import com.bellarex.psplay.preference.enumeration.HandheldMotionMapping;
import com.bellarex.psplay.util.SystemIdentifierUtil;

public final class HandheldMotionFrame {

    private static final int VENDOR_SONY = 0x054C;
    private static final int VENDOR_NINTENDO = 0x057E;
    private static final int VENDOR_VALVE = 0x28DE;
    private static final int VENDOR_ASUS = 0x0B05;
    private static final int VENDOR_LENOVO = 0x17EF;
    private static final int VENDOR_MICROSOFT = 0x045E;

    /**
     * Multiplier from degrees to radians, applied only in mapWindowsGyroscope; for example 90
     * degrees becomes about 1.5708.
     */
    private static final float DEGREES_TO_RADIANS = 0.0174532924f;

    public enum Mount {
        ROG_ALLY,
        ROG_ALLY_X,
        LEGION_GO
    }

    private HandheldMotionFrame() { }

    /**
     * Returns the configured mapping's mount only when all four conditions hold: Windows, SDL
     * handheld motion in use, no detected model and a non-null setting. Otherwise it returns null,
     * so the setting is ignored whenever a model was detected.
     */
    public static Mount effectiveUnknownMount(boolean windows, boolean usingSdlHandheldMotion,
                                              Mount knownMount, HandheldMotionMapping configured) {
        return windows
                && usingSdlHandheldMotion
                && knownMount == null
                && configured != null
                ? configured.toMount()
                : null;
    }

    public static boolean shouldEnableSensorFusion(boolean usingSdlHandheldMotion,
                                                   boolean advancedHandheldFeatures,
                                                   Mount effectiveUnknownMount) {
        return usingSdlHandheldMotion
                && (advancedHandheldFeatures || effectiveUnknownMount != null);
    }

    public static boolean hasOwnMotionSensor(int vendorId) {
        return vendorId == VENDOR_SONY || vendorId == VENDOR_NINTENDO || vendorId == VENDOR_VALVE;
    }

    /**
     * Legion Go is checked first. The ROG Ally sub-type only chooses between ROG_ALLY_X and
     * ROG_ALLY once isRogAlly is true, and null means no known mount.
     */
    public static Mount mountOfThisMachine() {
        if (SystemIdentifierUtil.isLegionGo()) {
            return Mount.LEGION_GO;
        }
        if (!SystemIdentifierUtil.isRogAlly()) {
            return null;
        }
        if (SystemIdentifierUtil.DeviceSubType.ROG_ALLY_X.equals(SystemIdentifierUtil.getDeviceSubType())) {
            return Mount.ROG_ALLY_X;
        }
        return Mount.ROG_ALLY;
    }

    public static boolean carriesFusedSensors(int vendorId) {
        return vendorId == VENDOR_MICROSOFT || vendorId == VENDOR_ASUS || vendorId == VENDOR_LENOVO;
    }

    /**
     * Reads three floats starting at offset, so raw needs at least offset + 3 entries and dest
     * needs at least three. A null mount throws NullPointerException at the switch. Example for
     * ROG_ALLY: raw (1, 2, 3) gives dest (-1, -3, 2).
     */
    public static void mapWindowsAccelerometer(Mount mount, float[] raw, int offset, float[] dest) {
        float rawX = raw[offset];
        float rawY = raw[offset + 1];
        float rawZ = raw[offset + 2];

        switch (mount) {
            case ROG_ALLY, ROG_ALLY_X -> {
                dest[0] = -rawX;
                dest[1] = -rawZ;
                dest[2] = rawY;
            }
            case LEGION_GO -> {
                dest[0] = -rawY;
                dest[1] = -rawZ;
                dest[2] = -rawX;
            }
            default -> {
            }
        }
    }

    /**
     * Same layout as mapWindowsAccelerometer, but the inputs are scaled to radians before
     * remapping. ROG_ALLY_X flips every sign relative to ROG_ALLY.
     */
    public static void mapWindowsGyroscope(Mount mount, float[] raw, int offset, float[] dest) {
        float rawX = raw[offset] * DEGREES_TO_RADIANS;
        float rawY = raw[offset + 1] * DEGREES_TO_RADIANS;
        float rawZ = raw[offset + 2] * DEGREES_TO_RADIANS;

        switch (mount) {
            case ROG_ALLY -> {
                dest[0] = -rawX;
                dest[1] = -rawZ;
                dest[2] = rawY;
            }
            case ROG_ALLY_X -> {
                dest[0] = rawX;
                dest[1] = rawZ;
                dest[2] = -rawY;
            }
            case LEGION_GO -> {
                dest[0] = rawY;
                dest[1] = rawZ;
                dest[2] = rawX;
            }
            default -> {
            }
        }
    }

    /**
     * Both ROG Ally models share one mapping here. Example for LEGION_GO: (1, 2, 3) gives (1, -2,
     * 3).
     */
    public static void mapFusedAccelerometer(Mount mount, float rawX, float rawY, float rawZ, float[] dest) {
        switch (mount) {
            case ROG_ALLY, ROG_ALLY_X -> {
                dest[0] = rawZ;
                dest[1] = -rawY;
                dest[2] = -rawX;
            }
            case LEGION_GO -> {
                dest[0] = rawX;
                dest[1] = -rawY;
                dest[2] = rawZ;
            }
            default -> {
            }
        }
    }

    /**
     * ROG_ALLY_X is the ROG_ALLY result with every sign flipped: (1, 2, 3) gives (3, -2, -1) on
     * ROG_ALLY and (-3, 2, 1) on ROG_ALLY_X.
     */
    public static void mapFusedGyroscope(Mount mount, float rawX, float rawY, float rawZ, float[] dest) {
        switch (mount) {
            case ROG_ALLY -> {
                dest[0] = rawZ;
                dest[1] = -rawY;
                dest[2] = -rawX;
            }
            case ROG_ALLY_X -> {
                dest[0] = -rawZ;
                dest[1] = rawY;
                dest[2] = rawX;
            }
            case LEGION_GO -> {
                dest[0] = -rawX;
                dest[1] = rawY;
                dest[2] = -rawZ;
            }
            default -> {
            }
        }
    }
}
