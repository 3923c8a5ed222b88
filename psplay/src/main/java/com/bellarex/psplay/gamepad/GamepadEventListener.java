package com.bellarex.psplay.gamepad;

/**
 * Callbacks for gamepad connect and disconnect events.
 */
public interface GamepadEventListener {

    /**
     * Called when a gamepad is connected.
     */
    void onGamepadConnected();

    /**
     * Called when a gamepad is disconnected.
     */
    void onGamepadDisconnected();

}
