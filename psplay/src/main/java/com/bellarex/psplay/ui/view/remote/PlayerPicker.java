package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.util.QrCodeUtil;

import java.util.List;
import java.util.Locale;

/**
 * The paired controller's player picker: choose an account, sign in a new one by QR code,
 * or type a passcode. The page is a view state rather than a pushed screen.
 */
record PlayerPicker(PlayerPicker.Page page, int padIndex, List<PlayerPicker.Account> accounts, int focused,
                    QrCodeUtil.QrModules qrModules, int typedDigits) {
    enum Page {
        ACCOUNTS,
        QR_CODE,
        SIGNING_IN,
        PASSCODE
    }

    static final int MAX_ACCOUNTS = 4;

    /** Focus the cancel button instead of a tile (kept negative so a tile index never is). */
    static final int FOCUS_CANCEL = -1;

    /** Focus the back button on the QR page. */
    static final int FOCUS_BACK = -2;

    /** A focus on nothing at all. */
    static final int FOCUS_NONE = -3;

    /** Digits in a passcode. */
    static final int PASSCODE_DIGITS = 4;

    /** The typed count limited to the passcode's slots. */
    int passcodeSlot() {
        // Counts beyond the slots, or negative counts, are limited to 0 to 4, so typing 6 digits
        // shows 4.
        return Math.clamp(typedDigits, 0, PASSCODE_DIGITS);
    }

    /** The tile that adds an account, kept after every real one. */
    int newAccountTile() {
        // Equals the accounts' size, so with 2 accounts tiles 0 and 1 are accounts and tile 2 adds
        // one.
        return accounts.size();
    }

    boolean isNewAccountFocused() {
        return focused == newAccountTile();
    }

    /** Tiles, new tile included, count from zero; negative values are the command row. */
    boolean isTileFocused() {
        return focused >= 0;
    }

    boolean isCancelFocused() {
        return focused == FOCUS_CANCEL;
    }

    boolean isBackFocused() {
        return focused == FOCUS_BACK;
    }

    int tileCount() {
        return accounts.size() + 1;
    }

    /** The QR page offers a way back only when there are accounts to go back to. */
    boolean showsBackButton() {
        return page == Page.QR_CODE && !accounts.isEmpty();
    }

    Account focusedAccount() {
        // Null on the command row and on the new-account tile.
        return isTileFocused() && !isNewAccountFocused() ? accounts.get(focused) : null;
    }

    /**
     * D-pad navigation. Down from a tile goes to cancel; horizontal moves over the tiles
     * clamp at either end rather than wrapping.
     */
    int nextFocus(final int stepX, final int stepY) {
        if (isTileFocused()) {
            if (stepY > 0) return FOCUS_CANCEL;
            // The sum is widened to long to match the long form of Math.clamp; with 3 tiles,
            // stepping right from 2 stays on 2.
            return stepX == 0 ? focused : Math.clamp((long) focused + stepX, 0, tileCount() - 1);
        }
        if (stepY < 0) {
            // Only the account page has tiles above the command row.
            return page == Page.ACCOUNTS ? 0 : focused;
        }
        // With a back button the command row has two buttons: left is back, right is cancel.
        if (stepX != 0 && showsBackButton()) return stepX < 0 ? FOCUS_BACK : FOCUS_CANCEL;
        return focused;
    }

    /** Moves focus to {@code target} when it differs and can be focused on this page. */
    PlayerPicker withFocus(final int target) {
        // Unreachable targets, such as back when no back button shows, leave the picker unchanged.
        return target == focused || !canFocus(target) ? this
                : new PlayerPicker(page, padIndex, accounts, target, qrModules, typedDigits);
    }

    PlayerPicker withTypedDigits(final int digits) {
        // The count is kept raw here; passcodeSlot limits it when read.
        return digits == typedDigits ? this
                : new PlayerPicker(page, padIndex, accounts, focused, qrModules, digits);
    }

    /** A focus that no longer fits the new page falls back to the first tile. */
    PlayerPicker withPage(final Page nextPage, final QrCodeUtil.QrModules code) {
        final PlayerPicker next = new PlayerPicker(
                nextPage, padIndex, accounts, focused, code, typedDigits);
        // Focus is checked against the new page, since showsBackButton depends on it.
        return next.canFocus(next.focused())
                ? next
                : new PlayerPicker(nextPage, padIndex, accounts, 0, code, typedDigits);
    }

    private boolean canFocus(final int target) {
        // Cancel can always be focused; back only while its button is shown.
        return target == FOCUS_CANCEL || (target == FOCUS_BACK && showsBackButton())
                || (target >= 0 && target < tileCount());
    }

    record Account(long accountId, String name, String avatarUrl) {
        /** The first code point of the trimmed name, upper-cased; "?" when there is no name. */
        String monogram() {
            if (name == null || name.isBlank()) return "?";
            final String trimmed = name.trim();
            // Takes a whole code point so a surrogate pair is never split, and uses the root
            // locale so the result does not depend on the system language.
            return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        }
    }
}
