package com.bellarex.psplay.video.desktop.renderer;

/**
 * Immutable snapshot of the player-picker overlay state, ready to
 * hand to the native renderer.
 *
 * @param page               one of the {@code PAGE_*} constants
 * @param focused            index of the currently focused tile, or
 *                           one of the {@code FOCUS_*} sentinels
 * @param accountCount       number of account tiles (excluding the
 *                           trailing add-tile)
 * @param title              header title
 * @param message            message row below the title
 * @param hint               hint row
 * @param accountNames       descriptions of the account tiles
 * @param monograms          tile initials per account
 * @param newAccountText     label of the trailing add-account tile
 * @param cancelText         label inside the Cancel button
 * @param backText           label inside the Back button
 * @param showBackButton     whether the Back button is shown
 * @param qrModuleCount      side length (in modules) of the QR square
 * @param qrModules          modules of the QR square
 * @param typedDigits        count of passcode digits entered so far
 */
public record PlayerPickerData(
        int page,
        int focused,
        int accountCount,
        String title,
        String message,
        String hint,
        String accountNames,
        String monograms,
        String newAccountText,
        String cancelText,
        String backText,
        boolean showBackButton,
        int qrModuleCount,
        byte[] qrModules,
        int typedDigits
) {
    /**
     * Page values that the renderer accepts; any other value is outside the contract.
     */
    public static final int PAGE_ACCOUNTS = 0;
    public static final int PAGE_QR_CODE = 1;
    public static final int PAGE_SIGNING_IN = 2;
    public static final int PAGE_PASSCODE = 3;

    /** Number of passcode digit tiles. */
    public static final int PASSCODE_DIGITS = 4;

    /** Sentinel {@link #focused()} value when the Cancel button is focused. */
    public static final int FOCUS_CANCEL = -1;

    /** Sentinel {@link #focused()} value when the Back button is focused. */
    public static final int FOCUS_BACK = -2;

    /** Sentinel {@link #focused()} value for no focus. */
    public static final int FOCUS_NONE = -3;

    /** Total tile count — derived. */
    public int tileCount() {
        // There is always one more tile than accounts, so an empty account list still yields 1
        // tile, the add-account tile. Its index equals accountCount. FOCUS_* values are negative
        // so they can never clash with a tile index.
        return accountCount + 1; // trailing add-tile
    }
}
