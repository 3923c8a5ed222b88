/*
 * Callbacks for polling one controller index and for finishing a polling tick.
 */
package com.bellarex.psplay.gamepad;

import com.studiohartman.jamepad.ControllerIndex;

public interface MultiPadGamepadHandler {
    void onControllerPolled(ControllerIndex controllerIndex);
    void onTickComplete();
}
