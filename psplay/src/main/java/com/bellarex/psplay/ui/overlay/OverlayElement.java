/*
 * Contract for an overlay item that can be shown, hidden, enabled and disabled.
 */
package com.bellarex.psplay.ui.overlay;

public interface OverlayElement {

    void show();

    void hide();

    void enable();

    void disable();
}
