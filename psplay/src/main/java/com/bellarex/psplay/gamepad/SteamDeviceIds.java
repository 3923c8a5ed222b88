/*
 * Identifies Steam-family devices by vendor and product ID. It reports whether a device has
 * trackpads and which raw button indices are capacitive sensors that feed extra gamepad buttons.
 */
package com.bellarex.psplay.gamepad;

import com.bellarex.streamutils.hid.SteamController;
import com.studiohartman.jamepad.ControllerButton;

import java.util.Map;
import java.util.Set;

public final class SteamDeviceIds {

    /**
     * Map from raw button index to the gamepad button it feeds; NONE is one shared empty instance.
     */
    public record CapacitiveControls(Map<Integer, ControllerButton> sensorsByRawButtonIndex) {
        public static final CapacitiveControls NONE = new CapacitiveControls(Map.of());

        public boolean isEmpty() {
            return sensorsByRawButtonIndex.isEmpty();
        }

        public Set<Integer> rawButtonIndices() {
            return sensorsByRawButtonIndex.keySet();
        }

        public Set<ControllerButton> gamepadButtons() {
            // Copies the values into a new set, so two indices mapped to the same button would
            // appear once.
            return Set.copyOf(sensorsByRawButtonIndex.values());
        }
    }

    private SteamDeviceIds() { }

    public static boolean hasTrackpads(int vendorId, int productId) {
        return (vendorId == 10462 && productId == 4613)
                || SteamController.isSteamControllerProduct(vendorId, productId);
    }

    /**
     * Keys are written as 9 plus an offset, so 9 + 10 = 19 maps to BUTTON_MISC3. The fixed ID pair
     * is checked first and gets two sensors, other Steam Controller products get four, and any
     * other device gets NONE.
     */
    public static CapacitiveControls getCapacitiveControls(int vendorId, int productId) {
        if (vendorId == 10462 && productId == 4613) {
            return new CapacitiveControls(Map.of(
                    9 + 10, ControllerButton.BUTTON_MISC3,
                    9 + 9, ControllerButton.BUTTON_MISC4
            ));
        }

        if (SteamController.isSteamControllerProduct(vendorId, productId)) {
            return new CapacitiveControls(Map.of(
                    9 + 10, ControllerButton.BUTTON_MISC3,
                    9 + 9, ControllerButton.BUTTON_MISC4,
                    9 + 12, ControllerButton.BUTTON_MISC5,
                    9 + 11, ControllerButton.BUTTON_MISC6
            ));
        }

        return CapacitiveControls.NONE;
    }
}
