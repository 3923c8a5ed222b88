/*
 * Checks that UiState.clone copies the whole tree and that equals and hashCode go by value. A copy
 * equals its source until one QR byte or one nested flag in the source changes.
 */
package com.bellarex.placebo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class UiStateTest {

    @Test
    void copyIsDeepAndEqualityGoesByValueIntoNestedArrays() {
        UiState state = new UiState();
        state.showPlayerPicker = true;
        state.panelState.micButtonPressed = true;
        state.popupState.headerText = "Quit?";
        state.playerPickerState.qrModules = new byte[] {1, 0, 1, 1};
        UiState last = new UiState();
        last.clone(state);
        assertEquals(last, state);
        assertEquals(last.hashCode(), state.hashCode());

        // a change inside the QR array of the source must not reach the copy
        state.playerPickerState.qrModules[2] = 0;
        assertNotEquals(last, state);

        // Recopied first, so the next inequality comes from the panel flag alone.
        last.clone(state);
        state.panelState.micButtonPressed = false;
        assertNotEquals(last, state);
    }
}
