/*
 * Keeps the overlay's state as public mutable fields, split into top-level values and three nested
 * states for the button bar, the dialog and the account picker, each with Lombok value equality.
 * Every clone(other) overwrites the receiver field by field. UiState.clone calls the three nested
 * clone methods, so one call refreshes the whole tree inside an existing object. Strings are
 * shared by reference, which no later change can affect since String is immutable; the QR byte
 * array is the only value given a new copy.
 */
package com.bellarex.placebo.ui;

import lombok.EqualsAndHashCode;

/**
 * Mutable state of the on-screen overlay that the native renderer draws. equals compares by value,
 * arrays by content, so a copy taken with clone tells whether anything changed since.
 */
@EqualsAndHashCode
public class UiState {

    /**
     * The buttons the overlay draws and reports presses of.
     */
    public enum UiButton {
        /**
         * UiState's own fields do not use this enum; each button's pressed state is a separate
         * boolean.
         */
        MIC_BUTTON,
        SHARE_BUTTON,
        PS_BUTTON,
        OPTIONS_BUTTON,
        ASPECT_BUTTON,
        FULLSCREEN_BUTTON,
        CLOSE_BUTTON,
        VOLUME_DOWN_BUTTON,
        VOLUME_UP_BUTTON,
        DIALOG_BUTTON_LEFT,
        DIALOG_BUTTON_RIGHT,
        DIALOG_CHECKBOX_BUTTON,
        PERF_CLOSE_BUTTON,
        PERF_RESTORE_BUTTON,
        PLAYER_PICKER_CANCEL_BUTTON,
        PLAYER_PICKER_BACK_BUTTON,
        TOUCHPAD_BUTTON
    }

    /**
     * The button bar; aspectModeIndex is the ordinal of the current video format.
     */
    @EqualsAndHashCode
    public static class PanelState {
        /**
         * Every flag defaults to false in a fresh state, so a fresh panel equals any other fresh
         * panel.
         */
        public boolean showMicButton;
        public boolean showFullscreenButton;
        public boolean micButtonPressed;
        public boolean micButtonActive;
        public boolean shareButtonPressed;
        public boolean psButtonPressed;
        public boolean optionsButtonPressed;
        public boolean fullscreenButtonPressed;
        public boolean fullscreenButtonActive;
        public boolean closeButtonPressed;
        public boolean showAspectButton;
        public boolean aspectButtonPressed;
        /**
         * Starts at 0, the first ordinal, in a fresh state.
         */
        public int aspectModeIndex;
        public boolean showVolumeButtons;
        public boolean volumeDownPressed;
        public boolean volumeUpPressed;

        /**
         * Copies field by field. A field added to PanelState must be added here too, or the copy
         * keeps its old value while equals compares the new one and reports a change.
         */
        public void clone(PanelState other) {
            showMicButton = other.showMicButton;
            showFullscreenButton = other.showFullscreenButton;
            micButtonPressed = other.micButtonPressed;
            micButtonActive = other.micButtonActive;
            shareButtonPressed = other.shareButtonPressed;
            psButtonPressed = other.psButtonPressed;
            optionsButtonPressed = other.optionsButtonPressed;
            fullscreenButtonPressed = other.fullscreenButtonPressed;
            fullscreenButtonActive = other.fullscreenButtonActive;
            closeButtonPressed = other.closeButtonPressed;
            showAspectButton = other.showAspectButton;
            aspectButtonPressed = other.aspectButtonPressed;
            aspectModeIndex = other.aspectModeIndex;
            showVolumeButtons = other.showVolumeButtons;
            volumeDownPressed = other.volumeDownPressed;
            volumeUpPressed = other.volumeUpPressed;
        }
    }

    /**
     * The dialog with a header, a text or a checkbox, and two buttons.
     */
    @EqualsAndHashCode
    public static class PopupState {
        /**
         * Texts start as empty strings, not null, so a fresh state already has text to pass on.
         */
        public String headerText = "";
        public String popupText = "";
        public String popupButtonLeft = "";
        public String popupButtonRight = "";
        public String popupCheckboxText = "";
        public boolean showCheckbox;
        public boolean checkboxChecked;
        public boolean checkboxFocused;
        public boolean leftButtonPressed;
        public boolean leftButtonFocused;
        public boolean rightButtonPressed;
        public boolean rightButtonFocused;

        /**
         * Same rule as PanelState.clone: any new field needs a line here to be copied.
         */
        public void clone(PopupState other) {
            headerText = other.headerText;
            popupText = other.popupText;
            popupButtonLeft = other.popupButtonLeft;
            popupButtonRight = other.popupButtonRight;
            popupCheckboxText = other.popupCheckboxText;
            showCheckbox = other.showCheckbox;
            checkboxChecked = other.checkboxChecked;
            checkboxFocused = other.checkboxFocused;
            leftButtonPressed = other.leftButtonPressed;
            leftButtonFocused = other.leftButtonFocused;
            rightButtonPressed = other.rightButtonPressed;
            rightButtonFocused = other.rightButtonFocused;
        }
    }

    /**
     * The account picker: the fields of PlayerPickerData plus the pressed state of its two buttons.
     */
    @EqualsAndHashCode
    public static class PlayerPickerState {
        public int page;
        public int focused;
        public int accountCount;
        public String title = "";
        public String message = "";
        public String hint = "";
        public String accountNames = "";
        public String monograms = "";
        public String newAccountText = "";
        public String cancelText = "";
        public String backText = "";
        public boolean showBackButton;
        public int qrModuleCount;
        // null while no QR code is shown
        public byte[] qrModules;
        public int typedDigits;
        public boolean cancelPressed;
        public boolean backPressed;

        /**
         * Same rule as the other clone methods: each field of PlayerPickerState needs its own line
         * here.
         */
        public void clone(PlayerPickerState other) {
            page = other.page;
            focused = other.focused;
            accountCount = other.accountCount;
            title = other.title;
            message = other.message;
            hint = other.hint;
            accountNames = other.accountNames;
            monograms = other.monograms;
            newAccountText = other.newAccountText;
            cancelText = other.cancelText;
            backText = other.backText;
            showBackButton = other.showBackButton;
            qrModuleCount = other.qrModuleCount;
            // copied, so a later change to the source array still counts as a change
            qrModules = other.qrModules == null ? null : other.qrModules.clone();
            typedDigits = other.typedDigits;
            cancelPressed = other.cancelPressed;
            backPressed = other.backPressed;
        }
    }

    public boolean showTouchpad;
    public boolean showPanel;
    public boolean showPopup;
    public boolean touchpadPressed;
    public boolean panelPressed;
    public boolean showContentNotStreamable;
    /**
     * Like the other top-level texts, this starts empty rather than null.
     */
    public String contentNotStreamableText = "";
    public boolean showPerfOverlay;
    public boolean perfOverlayCollapsed;
    public boolean perfOverlayClosePressed;
    public boolean perfOverlayArrowPressed;
    public String perfOverlayText = "";
    public boolean showJoinHint;
    public String joinHintText = "";
    public int padOverlaySeats;
    public int padOverlayConnectedMask;
    public int padOverlayJoinedMask;
    public String padOverlayNames = "";
    public boolean padOverlayHold;
    /**
     * Picker visibility is kept on UiState, outside PlayerPickerState, so clone and equals reach
     * it through the top level.
     */
    public boolean showPlayerPicker;

    /**
     * Final, so clone never replaces these objects; a reference to panelState taken earlier sees
     * the copied values after clone.
     */
    public final PanelState panelState = new PanelState();
    public final PopupState popupState = new PopupState();
    public final PlayerPickerState playerPickerState = new PlayerPickerState();

    /**
     * Copies every value of other into this state; the nested states are copied, never shared.
     */
    public void clone(UiState other) {
        // Works in place and returns nothing; the caller creates the target first, as in new
        // UiState() followed by clone(state).
        showTouchpad = other.showTouchpad;
        showPanel = other.showPanel;
        showPopup = other.showPopup;
        touchpadPressed = other.touchpadPressed;
        panelPressed = other.panelPressed;
        showContentNotStreamable = other.showContentNotStreamable;
        contentNotStreamableText = other.contentNotStreamableText;
        showPerfOverlay = other.showPerfOverlay;
        perfOverlayCollapsed = other.perfOverlayCollapsed;
        perfOverlayClosePressed = other.perfOverlayClosePressed;
        perfOverlayArrowPressed = other.perfOverlayArrowPressed;
        perfOverlayText = other.perfOverlayText;
        showJoinHint = other.showJoinHint;
        joinHintText = other.joinHintText;
        padOverlaySeats = other.padOverlaySeats;
        padOverlayConnectedMask = other.padOverlayConnectedMask;
        padOverlayJoinedMask = other.padOverlayJoinedMask;
        padOverlayNames = other.padOverlayNames;
        padOverlayHold = other.padOverlayHold;
        showPlayerPicker = other.showPlayerPicker;
        // Delegated because the nested fields are final and can only be filled, not reassigned.
        panelState.clone(other.panelState);
        popupState.clone(other.popupState);
        playerPickerState.clone(other.playerPickerState);
    }
}
