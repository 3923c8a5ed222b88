package com.bellarex.psplay.ui.view.remote;

import com.bellarex.placebo.ui.UiState;

/**
 * Immutable focus state of a native dialog; every move returns a new value or this same one when
 * nothing changes.
 */
record NativeDialogFocus(boolean hasLeftButton, boolean hasSwitch, boolean switchFocused,
                         UiState.UiButton focusedButton) {
    /** A dialog always opens focused on its right-hand button, with the switch unfocused. */
    static NativeDialogFocus opening(boolean hasLeftButton, boolean hasSwitch) {
        return new NativeDialogFocus(hasLeftButton, hasSwitch, false, UiState.UiButton.DIALOG_BUTTON_RIGHT);
    }

    UiState.UiButton highlighted() {
        return switchFocused ? UiState.UiButton.DIALOG_CHECKBOX_BUTTON : focusedButton;
    }

    /** The button that leaves the dialog — what a cancel press triggers. */
    UiState.UiButton wayOut() {
        return hasLeftButton ? UiState.UiButton.DIALOG_BUTTON_LEFT : UiState.UiButton.DIALOG_BUTTON_RIGHT;
    }

    NativeDialogFocus moved(NativeDialogInput input) {
        return switch (input) {
            case FOCUS_UP -> hasSwitch && !switchFocused
                    ? new NativeDialogFocus(hasLeftButton, true, true, focusedButton) : this;
            // Leaving the switch puts focus back on whichever button was focused before it.
            case FOCUS_DOWN -> switchFocused
                    ? new NativeDialogFocus(hasLeftButton, true, false, focusedButton) : this;
            case FOCUS_LEFT -> towards(UiState.UiButton.DIALOG_BUTTON_LEFT);
            case FOCUS_RIGHT -> towards(UiState.UiButton.DIALOG_BUTTON_RIGHT);
            case CONFIRM, CANCEL -> this;
        };
    }

    private NativeDialogFocus towards(UiState.UiButton button) {
        // A one-button dialog has only ever one direction to be on.
        UiState.UiButton wanted = hasLeftButton ? button : focusedButton;
        // Returning this when nothing moves lets callers compare by identity to skip a redraw.
        if (!switchFocused && wanted == focusedButton) return this;
        return new NativeDialogFocus(hasLeftButton, hasSwitch, false, wanted);
    }
}
