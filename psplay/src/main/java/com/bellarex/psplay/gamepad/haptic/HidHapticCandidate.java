package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.psplay.gamepad.SteamDeviceIds;
import com.bellarex.streamutils.hid.DualSense;

/**
 * Classifies a hidapi device into the output haptic path it belongs to.
 */
public enum HidHapticCandidate {

    /** Not something this application writes haptics to over HID. */
    NONE,

    /** Valve devices with trackpad actuators - see {@link SteamHapticCoordinator}. */
    STEAM_ACTUATORS,

    /** A DualSense over Bluetooth whose coils are driven by a haptic stream. */
    DUALSENSE_BLUETOOTH_COILS;

    /**
     * @param vendorId                 the device's USB vendor id
     * @param productId                the device's USB product id
     * @param wireless                 whether the device is wireless, or null when unknown
     * @param sdlHapticsOpen           whether SDL haptics are already open for the pad
     * @param bluetoothDualSenseWanted whether the Bluetooth DualSense haptic stream is wanted
     */
    public static HidHapticCandidate of(
            int vendorId, int productId, Boolean wireless,
            boolean sdlHapticsOpen, boolean bluetoothDualSenseWanted) {
        // Steam devices are checked first and always go to their own path, whatever the other
        // flags say.
        if (SteamDeviceIds.hasTrackpads(vendorId, productId)) {
            return STEAM_ACTUATORS;
        }
        if (bluetoothDualSenseWanted && DualSense.isDualSenseProduct(vendorId, productId)) {
            // SDL haptics already drive the pad, and a second stream would compete for the same
            // coils.
            if (sdlHapticsOpen) return NONE;
            // Only a device known to be wired is refused; a null wireless state is still treated
            // as Bluetooth.
            if (Boolean.FALSE.equals(wireless)) return NONE;
            return DUALSENSE_BLUETOOTH_COILS;
        }
        return NONE;
    }
}
