/*
 * Pairs an overlay element with its type and two flags, fixed at construction, that say whether
 * showing it should hide or disable the other overlays.
 */
package com.bellarex.psplay.ui.overlay;

public class OverlayElementInfo {

    private final OverlayElement overlayElement;
    private final OverlayType overlayType;
    private final boolean shouldHideOtherOverlays;
    private final boolean shouldDisableOtherOverlays;

    /**
     * Both flags default to true, so the element hides and disables the other overlays.
     */
    public OverlayElementInfo(OverlayElement overlayElement, OverlayType overlayType) {
        this(overlayElement, overlayType, true, true);
    }

    /**
     * Only the hide flag is chosen here; disabling the other overlays still defaults to true.
     */
    public OverlayElementInfo(OverlayElement overlayElement, OverlayType overlayType, boolean shouldHideOtherOverlays) {
        this(overlayElement, overlayType, shouldHideOtherOverlays, true);
    }

    public OverlayElementInfo(OverlayElement overlayElement, OverlayType overlayType, boolean shouldHideOtherOverlays, boolean shouldDisableOtherOverlays) {
        this.overlayElement = overlayElement;
        this.overlayType = overlayType;
        this.shouldHideOtherOverlays = shouldHideOtherOverlays;
        this.shouldDisableOtherOverlays = shouldDisableOtherOverlays;
    }

    public OverlayElement getOverlayElement() {
        return overlayElement;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }

    public boolean shouldHideOtherOverlays() {
        return shouldHideOtherOverlays;
    }

    public boolean shouldDisableOtherOverlays() {
        return shouldDisableOtherOverlays;
    }
}
