package com.bellarex.psplay.ui.view.web;

/**
 * How the sign-in view is opened: for what, and whether it is its own overlay with a back button
 * or embedded in another view.
 */
public record PsnLoginOptions(PsnLoginPurpose purpose, boolean independentOverlay) {

    /**
     * Shortcut for remote play sign-in; the caller still chooses overlay or embedded.
     */
    public static PsnLoginOptions accountLogin(boolean independentOverlay) {
        return new PsnLoginOptions(PsnLoginPurpose.ACCOUNT_LOGIN, independentOverlay);
    }
}
