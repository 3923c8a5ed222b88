package com.bellarex.psplay.ui.view.web;

/**
 * What the sign-in view is opened for; it picks the explanation shown above the steps.
 */
public enum PsnLoginPurpose {
    /**
     * Signing in an account for remote play.
     */
    ACCOUNT_LOGIN,
    /**
     * Signing in only for the extra PSN features of an account.
     */
    PSN_EXTRAS
}
