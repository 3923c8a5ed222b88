package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.streamutils.hid.SteamController;
import com.bellarex.streamutils.hid.Steamdeck;
import com.bellarex.streamutils.hid.haptic.HapticSide;

/**
 * The Steam controller commands {@link SteamHapticRenderer} needs: play a tone and silence an
 * actuator, with adapters for a Steam Deck ({@link #of(Steamdeck)}) and a Steam Controller
 * ({@link #of(SteamController)}).
 */
public interface SteamHapticTarget {

    /**
     * Plays a tone on the side's actuator.
     *
     * @return whether the tone was accepted by the hardware.
     */
    boolean playTone(HapticSide side, int frequencyHz, int gainDb, int durationMs);

    /**
     * Stops the side's actuator.
     *
     * @return whether the stop was accepted by the hardware.
     */
    boolean stop(HapticSide side);

    /** Whether commands can still be written, i.e. the controller has not been released. */
    boolean isUsable();

    /** Human-readable device name for the start-up log line. */
    String describe();

    /** Adapts a Steam Deck. */
    static SteamHapticTarget of(Steamdeck steamdeck) {
        // Each call passes straight through to the Steam Deck. The boolean results are whatever
        // the device call returns.
        return new SteamHapticTarget() {
            @Override
            public boolean playTone(HapticSide side, int frequencyHz, int gainDb, int durationMs) {
                return steamdeck.playHapticTone(side, frequencyHz, gainDb, durationMs);
            }

            @Override
            public boolean stop(HapticSide side) {
                return steamdeck.stopHaptics(side);
            }

            @Override
            public boolean isUsable() {
                // Usable means not yet released. The renderer's writer exits on its next tick once
                // this turns false.
                return !steamdeck.isReleased();
            }

            @Override
            public String describe() {
                return "Steam Deck";
            }
        };
    }

    /** Adapts a Steam Controller. */
    static SteamHapticTarget of(SteamController steamController) {
        // This mirrors the Steam Deck adapter, call for call, for a Steam Controller.
        return new SteamHapticTarget() {
            @Override
            public boolean playTone(HapticSide side, int frequencyHz, int gainDb, int durationMs) {
                return steamController.playHapticTone(side, frequencyHz, gainDb, durationMs);
            }

            @Override
            public boolean stop(HapticSide side) {
                return steamController.stopHaptics(side);
            }

            @Override
            public boolean isUsable() {
                // Once the controller is released, the renderer stops writing and skips its final
                // stop.
                return !steamController.isReleased();
            }

            @Override
            public String describe() {
                return "Steam Controller";
            }
        };
    }
}
