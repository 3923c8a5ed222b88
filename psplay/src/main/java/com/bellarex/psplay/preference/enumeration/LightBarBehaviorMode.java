package com.bellarex.psplay.preference.enumeration;

/**
 * Controls how the DualSense lightbar behaves when the PS host sends lightbar color updates.
 */
public enum LightBarBehaviorMode {
    /** Ignore lightbar updates. Lightbar remains under local/static control. */
    IGNORE,
    
    /** Forward lightbar updates to the physical controller (native behavior). */
    CONTROLLER_ONLY,
    
    /** Forward lightbar updates to the controller AND show a translucent overlay in the UI. */
    CONTROLLER_AND_UI,
    
    /** Do not forward to controller; show a translucent overlay in the UI only. */
    UI_ONLY;

    /** Controller forwarding is only allowed in the "controller" modes. */
    public boolean shouldForwardToController() {
        // CONTROLLER_AND_UI is true here as well as in shouldShowUiOverlay(), so both outputs
        // happen in that mode.
        return this == CONTROLLER_ONLY || this == CONTROLLER_AND_UI;
    }

    /** The translucent UI overlay is only drawn in the "UI" modes. */
    public boolean shouldShowUiOverlay() {
        // IGNORE makes both this and shouldForwardToController() false.
        return this == UI_ONLY || this == CONTROLLER_AND_UI;
    }
}
