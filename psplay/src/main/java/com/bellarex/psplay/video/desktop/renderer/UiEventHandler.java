package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;

/**
 * Callback for {@link UiState.UiButton} press/release
 * transitions and player picker events.
 */
public interface UiEventHandler extends TouchPadDataListener {
    /**
     * Called on a {@link UiState.UiButton} press.
     */
     void handleButtonPress(UiState.UiButton button);
     /**
      * Pairs with handleButtonPress for the same button.
      */
     void handleButtonRelease(UiState.UiButton button);

    /** The player picker focus moved to {@code index}. */
    void onPlayerPickerFocus(int index);
    /** The player picker was confirmed at {@code index}. */
    void onPlayerPickerChoose(int index);
    /** The player picker was cancelled. */
    void onPlayerPickerCancel();
    /** Go back from a player picker page. */
    void onPlayerPickerBack();
}
