/*
 * Turns mouse and second-touch input, plus calls from the host, into one mutable UiState for the
 * streaming overlay: the bottom button panel, an onscreen touchpad, a perf-overlay card, two kinds
 * of dialog and a player picker. Most mutating methods follow one pattern: clone uiState into
 * lastUiState, change uiState, then call handleUiStateChange, which pushes to the UiStateSink only
 * when the two differ. Hit-testing rebuilds every layout rectangle from frame-pixel constants
 * divided by the frame-to-window scale the caller passes in. Button presses and finger events go
 * to the UiEventHandler. A daemon Timer hides the panel and the collapsed perf arrow, and does
 * that work back on the JavaFX thread.
 */
package com.bellarex.psplay.video.desktop.renderer.overlay;

import com.bellarex.placebo.ui.UiState;
import com.bellarex.placebo.ui.UiState.UiButton;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.video.desktop.renderer.PlayerPickerData;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

// renderer-agnostic host UI logic (ui state, hit-testing, timers)
public final class DesktopUiController {

    // receives every ui state change
    public interface UiStateSink { void pushUiState(UiState state); }

    // host cursor visibility
    public interface CursorSink { void setCursorVisible(boolean visible); }

    /**
     * Receives button presses and releases for the panel, dialog, perf overlay and picker, and
     * first- and second-finger touchpad events. Calls come from whichever thread runs the input
     * methods, except the delayed first-finger lift, which a JavaFX PauseTransition runs.
     */
    private final UiEventHandler uiEventHandler;
    /**
     * Is handed the live uiState object itself, the same reference getUiState returns, each time
     * it differs from the last snapshot.
     */
    private final UiStateSink uiStateSink;
    /**
     * Driven from several paths: modal reveal, hideCursor, panel reveal in mouse mode, and the two
     * visibility checks. hideCursor also clears cursorShownWithoutControls, so the hidden-controls
     * check sends its next change.
     */
    private final CursorSink cursorSink;

    /**
     * When true, validateStateWhenMouseIsDown never shows the touchpad. Presses on its area are
     * still processed as finger events if allowOnscreenTouchpad is set.
     */
    private final boolean hideOnscreenTouchpad;

    /**
     * When true, the panel is never shown and panel clicks are not hit-tested. The pad-overlay
     * setters return early, and cursor visibility follows checkMouseVisibilityWithoutControls
     * instead of the mouse-mode rules.
     */
    private final boolean hideOnscreenControls;
    // set on mouse move; lets a modal show the cursor while the onscreen controls are hidden
    private volatile boolean cursorAskedForByMove;
    /**
     * The last visibility sent by checkMouseVisibilityWithoutControls, kept so the sink is only
     * called on a change. hideCursor resets it to false.
     */
    private volatile boolean cursorShownWithoutControls;

    /**
     * Gates all touchpad hit-testing and finger events. When false, isInsidePanelArea counts the
     * full window width at any height as panel area.
     */
    private final boolean allowOnscreenTouchpad;
    /**
     * Supplies the touchpad's horizontal extent through containsX and maps window X to touchpad X;
     * the vertical mapping is done in processTouchPadEvent.
     */
    private final TouchpadArea touchpadArea;
    /**
     * In mouse mode the cursor is shown when a mouse move reveals the panel, and on press while
     * any overlay control is shown or pressed; otherwise checkMouseVisibility leaves the cursor
     * alone unless controls are hidden.
     */
    private final boolean useMouseMode;

    // ui data
    private final UiState uiState = new UiState();
    /**
     * Snapshot taken with clone before a batch of changes. handleUiStateChange compares against
     * it, and checkMouseVisibility reads its touchpadPressed to tell that a touchpad press has
     * just ended.
     */
    private final UiState lastUiState = new UiState();
    /**
     * True between the press and the release passed to onMouseLeft. onMouseDrag does nothing while
     * it is false, and onMouseMove skips the panel reveal while it is true.
     */
    private boolean isMouseDown = false;

    // touchpad data
    private final TouchPadData touchPadData = new TouchPadData();

    // second finger on the touchpad
    private final TouchPadData secondTouchPadData = new TouchPadData();
    /**
     * Set only when a second touch begins inside the touchpad area and not on the perf button, so
     * moves and lifts of contacts that started elsewhere are ignored.
     */
    private boolean secondFingerOnTouchpad;

    // timers
    private final Timer hideTimer;
    /**
     * The pending panel auto-hide. setUpHideTimer cancels it before scheduling a new one, so only
     * the latest countdown is live.
     */
    private TimerTask hideTimerTask;
    // auto-hide task for the collapsed perf-overlay arrow
    private TimerTask perfOverlayArrowHideTask;

    /**
     * When false, firstShow leaves the overlay hidden, setPerfOverlayLine ignores lines, and
     * hovering never reveals the collapsed arrow.
     */
    private final boolean allowPerfOverlay;

    /**
     * Held until showContentNotStreamable copies it into the state; null is stored as an empty
     * string.
     */
    private String contentNotStreamableText = "";

    // ui constants.
    //
    // panel geometry, in frame px; divided by the frame-to-window scale for hit-testing
    private static final int PANEL_HEIGHT = 72;
    /**
     * Worked example at scale 2 (frame twice the window): the 72 px strip is round(72/2) = 36
     * window px tall, and each 56 px button is 28 window px wide.
     */
    private static final int PANEL_BUTTON_SIZE = 56;
    /**
     * Left-cluster slot n starts at 40 + n*(56+20) frame px, so slot 0 is at 40, slot 1 at 116 and
     * slot 2 at 192.
     */
    private static final int PANEL_EDGE_PADDING = 40;
    private static final int PANEL_BUTTON_GAP = 20;
    // perf-overlay geometry, in frame px
    private static final float PERF_CARD_WIDTH = 1300.0f;
    /**
     * The card's width is clamped between 390 and 1300 frame px, preferring the window width minus
     * 26 frame px on each side.
     */
    private static final float PERF_CARD_FLOOR_WIDTH = 390.0f;
    private static final float PERF_CARD_SIDE_MARGIN = 26.0f;
    private static final float PERF_CARD_TOP_MARGIN = 26.0f;
    private static final float PERF_CARD_HEIGHT = 72.0f;
    /**
     * Also used as the close button's top inset below the card's top margin.
     */
    private static final float PERF_CARD_PADDING_RIGHT = 10.0f;
    private static final float PERF_CLOSE_SIZE = 52.0f;
    private static final float PERF_ARROW_WIDTH = 92.0f;
    private static final float PERF_ARROW_HEIGHT = 40.0f;
    /**
     * Hovering within the top 124 frame px reveals the collapsed arrow; at scale 2 that is the top
     * 62 window px.
     */
    private static final float PERF_HOVER_STRIP_HEIGHT = 124.0f;
    /**
     * Delay before a collapsed arrow hides again, counted from the collapse or from the latest
     * hover reveal.
     */
    private static final long PERF_ARROW_HIDE_MS = 2500;

    // dialog geometry, in frame px
    private static final float DIALOG_WINDOW_MARGIN = 64.0f;
    /**
     * The share of the window width the dialog aims for before dialogWidth clamps it to the
     * min/max width and to the window.
     */
    private static final float DIALOG_WIDTH_RATIO = 0.5f;
    private static final float DIALOG_MIN_WIDTH = 720.0f;
    private static final float DIALOG_MAX_WIDTH = 940.0f;
    private static final float DIALOG_PADDING_X = 42.0f;
    private static final float DIALOG_PADDING_TOP = 38.0f;
    private static final float DIALOG_PADDING_BOTTOM = 32.0f;
    private static final float DIALOG_SPACING = 22.0f;
    private static final float DIALOG_TITLE_HEIGHT = 44.0f;
    private static final float DIALOG_TEXT_LINE_PADDING = 2.5f;
    private static final float DIALOG_TEXT_BAND_REFERENCE = 132.0f; // text body ref band, vertically centered
    private static final float DIALOG_SWITCH_ROW_HEIGHT = 44.0f;
    /**
     * Caps the switch row's clickable width; narrower dialogs use their content width instead.
     */
    private static final float DIALOG_SWITCH_HIT_WIDTH = 460.0f;
    private static final float DIALOG_BUTTON_WIDTH = 190.0f;
    private static final float DIALOG_BUTTON_HEIGHT = 64.0f;
    private static final float DIALOG_BUTTON_SPACING = 16.0f;
    /**
     * The ring is square, so this is both its width and height. A whole tile adds the name gap and
     * name line: 134 + 12 + 26 = 172 frame px tall.
     */
    private static final float PICKER_RING_SIZE = 134.0f;
    /**
     * With n tiles the row is n*134 + (n-1)*35 frame px wide; for example, 3 tiles are 402 + 70 =
     * 472.
     */
    private static final float PICKER_TILE_GAP = 35.0f;

    // player picker card, in frame px
    private static final float PICKER_NAME_GAP = 12.0f;
    private static final float PICKER_NAME_HEIGHT = 26.0f;
    private static final float PICKER_DIVIDER_HEIGHT = 2.0f;
    private static final float PICKER_QR_PADDING = 20.0f; // the frame's gap around the QR, each side
    private static final float PICKER_QR_TARGET_SIZE = 380.0f; // the QR's side, excluding the frame
    private static final float PICKER_QR_MIN_MODULE = 2.0f; // smallest module size

    // the status band text metrics
    private static final float PICKER_BAND_FONT_HEIGHT = 29.0f;
    private static final float PICKER_TEXT_LINE_HEIGHT = 34.0f;
    private static final float PICKER_TEXT_BAND_HEIGHT = 76.5f; // the 2-line status band

    // PIN keypad, in frame px
    private static final float PICKER_PASSCODE_BOX_HEIGHT = 96.0f; // digit-boxes row
    private static final float PICKER_PASSCODE_KEYS_GAP = 29.0f; // boxes -> top key
    private static final float PICKER_PASSCODE_KEY_CAP_HEIGHT = 38.0f; // one key-tile's height
    private static final float PICKER_PASSCODE_KEY_ROW_GAP = 13.0f; // gap between the key rows
    private static final int PICKER_PASSCODE_KEY_ROWS = 4; // 3 digit rows + the 0 row
    private static final float PICKER_PASSCODE_BAND_HEIGHT = 316.0f; // status band + the keypad, stacked

    /**
     * Null sinks, handler or touchpad area fail fast through requireNonNull. The allow* button
     * flags and the aspect index are written straight into panelState, so later press and release
     * hit-tests for the mic, aspect, fullscreen and volume buttons depend on them. Nothing is
     * pushed to the sink until firstShow or another change.
     */
    public DesktopUiController(
            final UiEventHandler uiEventHandler,
            final UiStateSink uiStateSink,
            final CursorSink cursorSink,
            final boolean hideOnscreenTouchpad,
            final boolean hideOnscreenControls,
            final boolean allowOnscreenTouchpad,
            final TouchpadArea touchpadArea,
            final boolean allowMicButton,
            final boolean allowFullscreenButton,
            final boolean allowAspectButton,
            final int aspectModeIndex,
            final boolean allowVolumeButtons,
            final boolean allowPerfOverlay,
            final boolean useMouseMode) {
        this.uiEventHandler = Objects.requireNonNull(uiEventHandler);
        this.uiStateSink = Objects.requireNonNull(uiStateSink);
        this.cursorSink = Objects.requireNonNull(cursorSink);
        this.hideOnscreenTouchpad = hideOnscreenTouchpad;
        this.hideOnscreenControls = hideOnscreenControls;
        this.allowOnscreenTouchpad = allowOnscreenTouchpad;
        this.touchpadArea = Objects.requireNonNull(touchpadArea);
        this.useMouseMode = useMouseMode;
        this.allowPerfOverlay = allowPerfOverlay;
        uiState.panelState.showMicButton = allowMicButton;
        uiState.panelState.showFullscreenButton = allowFullscreenButton;
        uiState.panelState.showAspectButton = allowAspectButton;
        uiState.panelState.aspectModeIndex = aspectModeIndex;
        uiState.panelState.showVolumeButtons = allowVolumeButtons;

        // A daemon timer thread, so a pending hide never keeps the JVM alive. Both auto-hide tasks
        // share this one thread.
        hideTimer = new Timer("ui-hide", true);
    }

    /**
     * Returns the live mutable state, not a snapshot; it is the same object every push hands to
     * the sink.
     */
    public UiState getUiState() {
        return uiState;
    }

    /**
     * Takes effect only at the next showContentNotStreamable; a notice already on screen keeps its
     * old text.
     */
    public void setContentNotStreamableText(String contentNotStreamableText) {
        this.contentNotStreamableText = contentNotStreamableText != null ? contentNotStreamableText : "";
    }

    /**
     * The initial reveal: the panel shows unless controls are hidden, and the perf overlay shows
     * if allowed. A shown panel starts the 3 s auto-hide; otherwise the cursor is hidden at once.
     * lastUiState is not refreshed here, so the comparison is made against whatever it last held.
     */
    public void firstShow() {
        uiState.showPanel = !hideOnscreenControls;
        uiState.showPerfOverlay = allowPerfOverlay;
        handleUiStateChange();

        if (uiState.showPanel) setUpHideTimer();
        else hideCursor();
    }

    /**
     * Null becomes an empty line. While expanded, a line identical to the current one pushes
     * nothing, because the snapshot then equals the state.
     */
    public void setPerfOverlayLine(final String line) {
        if (!allowPerfOverlay) return;
        // while collapsed, just keep the latest line for the next expand without pushing a state change
        if (uiState.perfOverlayCollapsed) {
            uiState.perfOverlayText = (line != null) ? line : "";
            return;
        }
        // The snapshot is taken before the write so that only a real text change reaches the sink.
        lastUiState.clone(uiState);
        uiState.perfOverlayText = (line != null) ? line : "";
        handleUiStateChange();
    }

    /**
     * The hint text is kept only while the hint is shown; hiding blanks it, and a null text shows
     * an empty hint.
     */
    public void setJoinHint(final boolean show, final String text) {
        lastUiState.clone(uiState);
        uiState.showJoinHint = show;
        uiState.joinHintText = (show && text != null) ? text : "";
        handleUiStateChange();
    }

    /**
     * Records the seat count and the connected and joined bitmasks; names are dropped when pads is
     * 0 or less. Does nothing at all while onscreen controls are hidden.
     */
    public void setPadOverlay(final int pads, final int connectedMask, final int joinedMask, final String names) {
        if (hideOnscreenControls) return;

        lastUiState.clone(uiState);
        uiState.padOverlaySeats = pads;
        uiState.padOverlayConnectedMask = connectedMask;
        uiState.padOverlayJoinedMask = joinedMask;
        uiState.padOverlayNames = (pads > 0 && names != null) ? names : "";
        handleUiStateChange();
    }

    /**
     * Returns early both for hidden controls and for an unchanged value, so repeated calls with
     * the same flag do no clone or compare.
     */
    public void setPadOverlayHold(final boolean held) {
        if (hideOnscreenControls || uiState.padOverlayHold == held) return;

        lastUiState.clone(uiState);
        uiState.padOverlayHold = held;
        handleUiStateChange();
    }

    /**
     * Copies every field of the picker record into playerPickerState and clears any pressed cancel
     * or back, so a refresh during a click cannot fire a stale release. Calling it again while the
     * picker is up only refreshes the content. A null picker throws NullPointerException after the
     * snapshot but before uiState is touched.
     */
    public void showPlayerPicker(final PlayerPickerData picker) {
        lastUiState.clone(uiState);
        final var state = uiState.playerPickerState;
        state.page = picker.page();
        state.focused = picker.focused();
        state.accountCount = picker.accountCount();
        state.title = picker.title();
        state.message = picker.message();
        state.hint = picker.hint();
        state.accountNames = picker.accountNames();
        state.monograms = picker.monograms();
        state.newAccountText = picker.newAccountText();
        state.cancelText = picker.cancelText();
        state.backText = picker.backText();
        state.showBackButton = picker.showBackButton();
        state.qrModuleCount = picker.qrModuleCount();
        state.qrModules = picker.qrModules();
        state.typedDigits = picker.typedDigits();
        state.cancelPressed = false;
        state.backPressed = false;

        // the picker takes over the screen, so hide the panel and touchpad while it's up
        final boolean wasShown = uiState.showPlayerPicker;
        // Setting all three flags in one batch means opening the picker is a single push.
        uiState.showPlayerPicker = true;
        uiState.showTouchpad = false;
        uiState.showPanel = false;
        handleUiStateChange();
        // on first show, stop the panel hide timer and keep the cursor visible for the modal
        if (!wasShown) {
            cancelHideTimer();
            revealCursorForModal();
        }
    }

    /**
     * No-op when the picker is not up. The QR modules and the typed-digit count are cleared so a
     * later picker never shows stale ones; other picker fields stay as they were. The panel is not
     * restored here; the next mouse move with no dialog shows it again.
     */
    public void hidePlayerPicker() {
        if (!uiState.showPlayerPicker) return;

        lastUiState.clone(uiState);
        uiState.showPlayerPicker = false;
        // drop the qr data
        uiState.playerPickerState.qrModules = null;
        uiState.playerPickerState.qrModuleCount = 0;
        uiState.playerPickerState.typedDigits = 0;
        handleUiStateChange();
        // hide the cursor again unless a dialog is still up
        if (!uiState.showPopup) hideCursor();
    }

    /**
     * Shows whatever text was last given to setContentNotStreamableText.
     */
    public void showContentNotStreamable() {
        lastUiState.clone(uiState);
        uiState.contentNotStreamableText = contentNotStreamableText;
        uiState.showContentNotStreamable = true;
        handleUiStateChange();
    }

    /**
     * Clears both the shown text and the flag; the stored text in the field stays for the next
     * show.
     */
    public void hideContentNotStreamable() {
        lastUiState.clone(uiState);
        uiState.contentNotStreamableText = "";
        uiState.showContentNotStreamable = false;
        handleUiStateChange();
    }

    /**
     * True while a dialog or the player picker is up; these two states block panel, touchpad and
     * second-touch input.
     */
    public boolean isModalShown() {
        return uiState.showPopup || uiState.showPlayerPicker;
    }

    /**
     * Runs even if no dialog is shown, and hides the cursor unconditionally, including while the
     * player picker is still up.
     */
    public void hideDialog() {
        lastUiState.clone(uiState);
        uiState.showPopup = false;
        handleUiStateChange();
        // modal gone — hide the cursor again
        hideCursor();
    }

    /**
     * Sets up a two-button dialog without the switch row, focuses the right button and clears both
     * press flags. The buttonText argument becomes the body text. A null or empty left label makes
     * checkButtonStatesMouseDown skip hit-testing the left button.
     */
    public void showStandardDialogData(
            final String headerText,
            final String buttonText,
            final String leftButtonText,
            final String rightButtonText) {
        lastUiState.clone(uiState);
        uiState.showPopup = true;
        uiState.popupState.headerText = headerText;
        uiState.popupState.popupText = buttonText;
        uiState.popupState.showCheckbox = false;
        uiState.popupState.rightButtonFocused = true;
        uiState.popupState.leftButtonFocused = false;
        uiState.popupState.checkboxFocused = false;
        uiState.popupState.popupButtonLeft = leftButtonText;
        uiState.popupState.popupButtonRight = rightButtonText;
        uiState.popupState.rightButtonPressed = false;
        uiState.popupState.leftButtonPressed = false;
        handleUiStateChange();
        revealCursorForModal();
    }

    /**
     * Same as the standard dialog, but with the switch row shown and unchecked. showCheckbox also
     * makes dialogBottom size the box as chrome plus switch row. The body text in popupText is
     * left as it was.
     */
    public void showTerminateDialogData(
            final String headerText,
            final String checkboxText,
            final String leftButtonText,
            final String rightButtonText) {
        lastUiState.clone(uiState);
        uiState.showPopup = true;
        uiState.popupState.headerText = headerText;
        uiState.popupState.showCheckbox = true;
        uiState.popupState.popupCheckboxText = checkboxText;
        uiState.popupState.rightButtonFocused = true;
        uiState.popupState.leftButtonFocused = false;
        uiState.popupState.checkboxFocused = false;
        uiState.popupState.popupButtonLeft = leftButtonText;
        uiState.popupState.popupButtonRight = rightButtonText;
        uiState.popupState.rightButtonPressed = false;
        uiState.popupState.leftButtonPressed = false;
        uiState.popupState.checkboxChecked = false;
        handleUiStateChange();
        revealCursorForModal();
    }

    // show the host cursor while a modal is up, unless the onscreen controls are hidden
    private void revealCursorForModal() {
        // With hidden controls the cursor is left to checkMouseVisibilityWithoutControls, which
        // shows it only after the next mouse move.
        if (hideOnscreenControls) return;
        cursorSink.setCursorVisible(true);
    }

    // hide the host cursor and reset the without-controls visibility flag
    private void hideCursor() {
        // Resetting the flag keeps checkMouseVisibilityWithoutControls in step with the real
        // cursor, so its next show=true is actually sent.
        cursorShownWithoutControls = false;
        cursorSink.setCursorVisible(false);
    }

    /**
     * Focus is exclusive: for the left, right or switch button exactly that one becomes focused,
     * and any other button clears all three. Returns early when no dialog is up or the focus is
     * already as requested, so no clone or push happens.
     */
    public void setDialogFocus(final UiButton button) {
        if (!uiState.showPopup) return;

        final boolean left = button == UiButton.DIALOG_BUTTON_LEFT;
        final boolean right = button == UiButton.DIALOG_BUTTON_RIGHT;
        final boolean checkbox = button == UiButton.DIALOG_CHECKBOX_BUTTON;
        if (uiState.popupState.leftButtonFocused == left
                && uiState.popupState.rightButtonFocused == right
                && uiState.popupState.checkboxFocused == checkbox) return;

        lastUiState.clone(uiState);
        uiState.popupState.leftButtonFocused = left;
        uiState.popupState.rightButtonFocused = right;
        uiState.popupState.checkboxFocused = checkbox;
        handleUiStateChange();
    }

    /**
     * Only acts on the terminate dialog; it is ignored when no dialog is up or the dialog has no
     * switch.
     */
    public void toggleDialogSwitch() {
        if (!uiState.showPopup || !uiState.popupState.showCheckbox) return;

        lastUiState.clone(uiState);
        uiState.popupState.checkboxChecked = !uiState.popupState.checkboxChecked;
        handleUiStateChange();
    }

    /**
     * Holds no layout of its own: every hit area is recomputed from the window size and scale
     * passed with each mouse event.
     */
    public void onResize() {
        lastUiState.clone(uiState);
        handleUiStateChange();
    }

    /**
     * Hover only: it never presses anything. The order matters: picker hover focus first, then the
     * perf-arrow reveal (which runs even while the button is held), then the panel reveal, only
     * with the button up. Moving while the panel is hidden and no dialog is up shows the panel,
     * shows the cursor in mouse mode and restarts the 3 s hide.
     */
    public void onMouseMove(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        // the user moved the mouse, so a modal may show the cursor
        cursorAskedForByMove = true;

        // the player picker owns the screen: hover a tile to focus it; no panel, no touchpad
        if (uiState.showPlayerPicker) {
            focusHoveredPlayerPickerTile(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            // With hidden controls, this move is what lets the cursor appear over the picker.
            if (hideOnscreenControls) checkMouseVisibilityWithoutControls();
            return;
        }

        // hovering the top strip reveals a collapsed perf-overlay arrow
        revealCollapsedPerfOverlay(mouseY, scaleY);

        // mouse down -> drag around -> mouse up
        if (isMouseDown) return;

        // With hidden controls the panel never appears, and only the modal cursor rule applies.
        if (hideOnscreenControls) {
            checkMouseVisibilityWithoutControls();
        } else if (!uiState.showPanel && !uiState.showPopup) { // mouse up -> move mouse around
            lastUiState.clone(uiState);
            uiState.showPanel = true;

            if (useMouseMode) cursorSink.setCursorVisible(true);

            handleUiStateChange();
            setUpHideTimer();
        }
    }

    /**
     * Handles a left-button press (action non-zero) or release (zero). Both paths run hit-testing,
     * then visibility validation, then the cursor check, then one push. Hit-testing must come
     * first because validation reads the pressed flags it sets. On press the cursor check runs
     * only in mouse mode; on release it always runs, so the hidden-controls rule still applies.
     */
    public void onMouseLeft(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY,
            final int action) {
        // One snapshot covers the whole press or release, so the button, visibility and cursor
        // changes go out as a single push.
        lastUiState.clone(uiState);

        if (action != 0) {
            // button pressed
            isMouseDown = true;
            checkButtonStates(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            validateUiState(mouseX, mouseY, windowWidth, windowHeight, scaleY);
            if (useMouseMode) checkMouseVisibility();
            handleUiStateChange();
        } else {
            // button released
            isMouseDown = false;
            checkButtonStates(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            validateUiState(mouseX, mouseY, windowWidth, windowHeight, scaleY);
            checkMouseVisibility();
            handleUiStateChange();
        }
    }

    /**
     * Runs only between press and release. Each step revalidates visibility, releases a volume
     * button the pointer has left, and forwards the new touchpad position if the press began on
     * the touchpad. Other buttons keep their pressed flag until release, which checks whether the
     * pointer is still on them.
     */
    public void onMouseDrag(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        // mouse down -> drag around -> mouse up
        if (!isMouseDown) return;

        lastUiState.clone(uiState);
        validateUiState(mouseX, mouseY, windowWidth, windowHeight, scaleY);
        releaseVolumeButtonsLeftBehind(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
        handleTouchPadMovements(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
        handleUiStateChange();
    }

    /**
     * Every mutating path ends here. The equality check suppresses redundant pushes, which is why
     * callers clone into lastUiState before they change anything.
     */
    private void handleUiStateChange() {
        if (lastUiState.equals(uiState)) return;
        forceUiStateChange();
    }

    /**
     * Pushes without comparing; handleUiStateChange is its only caller.
     */
    private void forceUiStateChange() {
        uiStateSink.pushUiState(uiState);
    }

    // in mouse mode the cursor stays visible while any overlay control is shown or pressed
    private void checkMouseVisibility() {
        if (hideOnscreenControls) {
            checkMouseVisibilityWithoutControls();
            return;
        }
        if (!useMouseMode) return;
        if (uiState.touchpadPressed || uiState.panelPressed || uiState.showPanel || uiState.showPopup || uiState.showPlayerPicker) {
            cursorSink.setCursorVisible(true);
        } else if (lastUiState.touchpadPressed) {
            // hide only right after a touchpad press ends
            hideCursor();
        }
    }

    // with hidden controls the cursor is only shown while a modal (player picker or dialog) is up
    // and the mouse has moved since
    private void checkMouseVisibilityWithoutControls() {
        final boolean modalShown = uiState.showPopup || uiState.showPlayerPicker;
        // Leaving every modal clears the move request, so when the next modal opens the cursor
        // stays hidden until the mouse moves again. Example: the picker opens with no move, so the
        // cursor is hidden; a move sets the flag and it is shown; once the picker closes, the next
        // check clears the flag and hides it.
        if (!modalShown) cursorAskedForByMove = false;
        final boolean show = modalShown && cursorAskedForByMove;
        if (show != cursorShownWithoutControls) {
            cursorShownWithoutControls = show;
            cursorSink.setCursorVisible(show);
        }
    }

    // validation depends on whether the mouse is held down
    private void validateUiState(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleY) {
        if (uiState.showPlayerPicker) { // the picker hides the overlay panel and touchpad
            uiState.showTouchpad = false;
            uiState.showPanel = false;
        } else if (uiState.showPopup) { // if there is popup -> the panel and touchpad need to disappear until it's closed
            uiState.showTouchpad = false;
            uiState.showPanel = false;
        } else if (isMouseDown) { // takes over when mouse is down
            validateStateWhenMouseIsDown(mouseX, mouseY, windowWidth, windowHeight, scaleY);
        } else { // when mouse is up, validate the ui state
            validateUiStateWhenMouseIsUp();
        }
    }

    /**
     * Forwards drag positions as first-finger moves only while a touchpad press is active.
     * Positions outside the touchpad are still sent, clamped vertically by processTouchPadEvent.
     */
    private void handleTouchPadMovements(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (!uiState.touchpadPressed) return;

        processTouchPadEvent(mouseX, mouseY, windowWidth, windowHeight, (x, y) -> {
            touchPadData.setX(x);
            touchPadData.setY(y);
            uiEventHandler.onFinger1Moved(touchPadData);
        });
    }

    /**
     * Shared mapping for all finger events: X comes from touchpadArea, and Y is clamped to
     * 0..windowHeight and then scaled to 0..943. Example: with a window height of 1080, mouseY 540
     * gives 540/1080*943 = 471.5, mouseY -20 gives 0 and mouseY 2000 gives 943. When the touchpad
     * is disallowed the callback is skipped, so no finger event is sent.
     */
    private void processTouchPadEvent(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final BiConsumer<Double, Double> event) {
        if (!allowOnscreenTouchpad) return;

        double x = touchpadArea.toTouchpadX(mouseX, windowWidth);
        // The vertical range is the full window height, panel strip included, although presses
        // only begin above the strip.
        double y = Math.min(windowHeight, mouseY);
        y = Math.max(0, y);
        // scale to the touchpad's 943-unit height
        y = (y / windowHeight) * 943.0;

        event.accept(x, y);
    }

    // begin a second contact on the touchpad; ignored while a modal is up, over the perf-overlay
    // button or outside the touchpad area
    public void onSecondTouchDown(
            final double sx,
            final double sy,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (uiState.showPlayerPicker || uiState.showPopup) return;

        // Checked before the touchpad area so that a touch on the perf button never starts a
        // second finger.
        if (isInsidePerfOverlayButton(sx, sy, windowWidth, scaleX, scaleY)
                || !isInsideTouchPadArea(sx, sy, windowWidth, windowHeight, scaleY)) {
            return;
        }

        secondFingerOnTouchpad = true;
        processTouchPadEvent(sx, sy, windowWidth, windowHeight, (x, y) -> {
            secondTouchPadData.setFingerDown(true);
            secondTouchPadData.setInitialX(x);
            secondTouchPadData.setInitialY(y);
            secondTouchPadData.setX(x);
            secondTouchPadData.setY(y);
            uiEventHandler.onFinger2Down(secondTouchPadData);
        });
    }

    // a second contact moved; only tracked once it started on the touchpad
    public void onSecondTouchMoved(
            final double sx,
            final double sy,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (!secondFingerOnTouchpad) return;

        processTouchPadEvent(sx, sy, windowWidth, windowHeight, (x, y) -> {
            secondTouchPadData.setX(x);
            secondTouchPadData.setY(y);
            uiEventHandler.onFinger2Moved(secondTouchPadData);
        });
    }

    // the second contact lifted, wherever it went
    public void onSecondTouchUp(
            final double sx,
            final double sy,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (!secondFingerOnTouchpad) return;
        // Cleared before the lift is forwarded, so a repeated up for the same contact is ignored.
        secondFingerOnTouchpad = false;
        processTouchPadEvent(sx, sy, windowWidth, windowHeight, (x, y) -> {
            secondTouchPadData.setFingerDown(false);
            secondTouchPadData.setInitialX(0);
            secondTouchPadData.setInitialY(0);
            secondTouchPadData.setX(x);
            secondTouchPadData.setY(y);
            uiEventHandler.onFinger2Up(secondTouchPadData);
        });
    }

    /**
     * Dispatches on isMouseDown, which onMouseLeft sets before calling, so a press takes the down
     * path and a release the up path.
     */
    private void checkButtonStates(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (isMouseDown) {
            checkButtonStatesMouseDown(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
        } else {
            checkButtonStatesMouseUp(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
        }
    }

    /**
     * Press handling in priority order: picker, then dialog, then the perf-overlay button, then
     * the touchpad, then the panel. Only the first branch that matches acts, so a press over
     * overlapping areas goes to the highest of them.
     */
    private void checkButtonStatesMouseDown(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        if (uiState.showPlayerPicker) {
            // the picker's own buttons; anywhere else may be a tile, resolved at release.
            // focus the tile under the cursor on press
            final var state = uiState.playerPickerState;
            // Cancel wins when both areas match, and back is tested only while it is shown. A
            // press on neither focuses a tile; the choice itself waits for release.
            state.cancelPressed = isInsidePlayerPickerButton(UiButton.PLAYER_PICKER_CANCEL_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            state.backPressed = !state.cancelPressed && state.showBackButton
                    && isInsidePlayerPickerButton(UiButton.PLAYER_PICKER_BACK_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            if (!state.cancelPressed && !state.backPressed) focusHoveredPlayerPickerTile(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            return;
        } else if (uiState.showPopup) { // if popup arrived after mouse down but before this code run -> check those buttons
            // The right button is tested first. A switch hit toggles the switch, and the left
            // button is tested only when it has a label.
            uiState.popupState.rightButtonPressed = isInsidePopupAreaButton(UiButton.DIALOG_BUTTON_RIGHT, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
            if (uiState.popupState.rightButtonPressed) {
                uiState.popupState.rightButtonFocused = true;
                uiState.popupState.leftButtonFocused = false;
                uiState.popupState.checkboxFocused = false;
            } else if (uiState.popupState.showCheckbox && isInsideCheckboxArea(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                // The switch toggles on press, whereas the dialog buttons act on release.
                uiState.popupState.checkboxChecked = !uiState.popupState.checkboxChecked;
            } else if (uiState.popupState.popupButtonLeft != null && !uiState.popupState.popupButtonLeft.isEmpty()) {
                uiState.popupState.leftButtonPressed = isInsidePopupAreaButton(UiButton.DIALOG_BUTTON_LEFT, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                if (uiState.popupState.leftButtonPressed) {
                    uiState.popupState.leftButtonFocused = true;
                    uiState.popupState.rightButtonFocused = false;
                    uiState.popupState.checkboxFocused = false;
                }
            }
        } else {
            if (isInsidePerfOverlayButton(mouseX, mouseY, windowWidth, scaleX, scaleY)) {
                // expand/close the card only on release, matching the panel / popup buttons
                if (uiState.perfOverlayCollapsed) {
                    uiState.perfOverlayArrowPressed = true;
                    uiEventHandler.handleButtonPress(UiButton.PERF_RESTORE_BUTTON);
                } else {
                    uiState.perfOverlayClosePressed = true;
                    uiEventHandler.handleButtonPress(UiButton.PERF_CLOSE_BUTTON);
                }
            } else if (isInsideTouchPadArea(mouseX, mouseY, windowWidth, windowHeight, scaleY)) {
                uiState.touchpadPressed = allowOnscreenTouchpad;
                // mouse down -> drag around -> mouse up -> check touchpadPressed flag
                // still accept touchpadPressed event when mouse is out of area since it's pressed already
                if (!lastUiState.touchpadPressed) {
                    // Finger-down is sent only on a fresh press, when lastUiState had no touchpad
                    // press. It records the start point that the release later uses to tell a tap
                    // from a drag.
                    processTouchPadEvent(mouseX, mouseY, windowWidth, windowHeight, (x, y) -> {
                        touchPadData.setFingerDown(true);
                        touchPadData.setInitialX(x);
                        touchPadData.setInitialY(y);
                        touchPadData.setX(x);
                        touchPadData.setY(y);
                        uiEventHandler.onFinger1Down(touchPadData);
                    });
                }
            } else if (!hideOnscreenControls && isInsidePanelArea(mouseX, mouseY, windowWidth, windowHeight, scaleY)) {
                // The panel stays up for the whole press; validateUiStateWhenMouseIsUp restarts
                // the hide on release while the panel is still shown.
                cancelHideTimer();

                uiState.panelPressed = true;
                // Optional buttons are hit-tested only while shown; share, PS, options and close
                // are always tested.
                uiState.panelState.micButtonPressed = uiState.panelState.showMicButton && isInsidePanelAreaButton(UiButton.MIC_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.shareButtonPressed = isInsidePanelAreaButton(UiButton.SHARE_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.psButtonPressed = isInsidePanelAreaButton(UiButton.PS_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.optionsButtonPressed = isInsidePanelAreaButton(UiButton.OPTIONS_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.aspectButtonPressed = uiState.panelState.showAspectButton && isInsidePanelAreaButton(UiButton.ASPECT_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.volumeDownPressed = uiState.panelState.showVolumeButtons && isInsidePanelAreaButton(UiButton.VOLUME_DOWN_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.volumeUpPressed = uiState.panelState.showVolumeButtons && isInsidePanelAreaButton(UiButton.VOLUME_UP_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.fullscreenButtonPressed = uiState.panelState.showFullscreenButton && isInsidePanelAreaButton(UiButton.FULLSCREEN_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                uiState.panelState.closeButtonPressed = isInsidePanelAreaButton(UiButton.CLOSE_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);

                // The else-if chain sends at most one press event per click, in this order; the
                // matching release comes at mouse up or, for volume, when a drag leaves the
                // button.
                if (uiState.panelState.micButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.MIC_BUTTON);
                } else if (uiState.panelState.shareButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.SHARE_BUTTON);
                } else if (uiState.panelState.psButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.PS_BUTTON);
                } else if (uiState.panelState.optionsButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.OPTIONS_BUTTON);
                } else if (uiState.panelState.aspectButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.ASPECT_BUTTON);
                } else if (uiState.panelState.volumeDownPressed) {
                    uiEventHandler.handleButtonPress(UiButton.VOLUME_DOWN_BUTTON);
                } else if (uiState.panelState.volumeUpPressed) {
                    uiEventHandler.handleButtonPress(UiButton.VOLUME_UP_BUTTON);
                } else if (uiState.panelState.fullscreenButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.FULLSCREEN_BUTTON);
                } else if (uiState.panelState.closeButtonPressed) {
                    uiEventHandler.handleButtonPress(UiButton.CLOSE_BUTTON);
                }
            }
        }
    }

    /**
     * A click fires only when the release lands inside the same button the press was on, so
     * dragging off cancels it. Volume, share, PS and options holds are released first and
     * unconditionally, wherever the pointer ended. Every path ends by clearing all press flags.
     */
    private void checkButtonStatesMouseUp(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        // release any volume / console buttons still held before handling the release
        releaseHeldVolumeButtons();
        releaseHeldConsoleButtons();

        if (uiState.showPlayerPicker) {
            final var state = uiState.playerPickerState;
            if (state.cancelPressed && isInsidePlayerPickerButton(UiButton.PLAYER_PICKER_CANCEL_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                uiEventHandler.onPlayerPickerCancel();
            } else if (state.backPressed && isInsidePlayerPickerButton(UiButton.PLAYER_PICKER_BACK_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                uiEventHandler.onPlayerPickerBack();
            } else {
                // A tile is chosen on release without needing a matching press flag, so any
                // release over a ring picks it.
                final int index = playerPickerTileAt(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                if (index >= 0) uiEventHandler.onPlayerPickerChoose(index);
                // empty space between / beside the tiles is not a pick
            }
            resetAllPressedStates();
            return;
        }

        if (uiState.showPopup) {
            if (uiState.popupState.rightButtonPressed && isInsidePopupAreaButton(UiButton.DIALOG_BUTTON_RIGHT, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                uiEventHandler.handleButtonRelease(UiButton.DIALOG_BUTTON_RIGHT);
            } else if (uiState.popupState.leftButtonPressed && isInsidePopupAreaButton(UiButton.DIALOG_BUTTON_LEFT, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                uiEventHandler.handleButtonRelease(UiButton.DIALOG_BUTTON_LEFT);
            }
        } else {
            if (uiState.perfOverlayClosePressed || uiState.perfOverlayArrowPressed) {
                // release must land on the same button the press was on, or dragging
                // off to cancel the click wouldn't undo it
                if (isInsidePerfOverlayButton(mouseX, mouseY, windowWidth, scaleX, scaleY)) {
                    if (uiState.perfOverlayCollapsed) {
                        expandPerfOverlay();
                        uiEventHandler.handleButtonRelease(UiButton.PERF_RESTORE_BUTTON);
                    } else {
                        collapsePerfOverlay();
                        uiEventHandler.handleButtonRelease(UiButton.PERF_CLOSE_BUTTON);
                    }
                }
            } else {
                if (isInsideTouchPadArea(mouseX, mouseY, windowWidth, windowHeight, scaleY)) { // touchpad takes priority because it's drawn on top of panel
                    if (uiState.touchpadPressed) handleButtonStatesMouseUpTouchpad(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                } else if (hideOnscreenControls) {
                    if (uiState.touchpadPressed) handleButtonStatesMouseUpTouchpad(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                } else {
                    if (isInsidePanelArea(mouseX, mouseY, windowWidth, windowHeight, scaleY)) {
                        // Mic, aspect, fullscreen and close fire here on release, each only if it
                        // is shown where optional; share, PS, options and volume were already
                        // released above. A touchpad drag that ends on the panel strip still gets
                        // its finger-up in the last branch.
                        if (uiState.panelState.showMicButton
                                && uiState.panelState.micButtonPressed
                                && isInsidePanelAreaButton(UiButton.MIC_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                            uiEventHandler.handleButtonRelease(UiButton.MIC_BUTTON);
                        } else if (uiState.panelState.showAspectButton
                                && uiState.panelState.aspectButtonPressed
                                && isInsidePanelAreaButton(UiButton.ASPECT_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                            uiEventHandler.handleButtonRelease(UiButton.ASPECT_BUTTON);
                        } else if (uiState.panelState.showFullscreenButton
                                && uiState.panelState.fullscreenButtonPressed
                                && isInsidePanelAreaButton(UiButton.FULLSCREEN_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                            uiEventHandler.handleButtonRelease(UiButton.FULLSCREEN_BUTTON);
                        } else if (uiState.panelState.closeButtonPressed
                                && isInsidePanelAreaButton(UiButton.CLOSE_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
                            uiEventHandler.handleButtonRelease(UiButton.CLOSE_BUTTON);
                        } else if (uiState.touchpadPressed) {
                            handleButtonStatesMouseUpTouchpad(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                        }
                    } else if (uiState.touchpadPressed) {
                        // a touchpad drag can end outside the touchpad and the panel
                        handleButtonStatesMouseUpTouchpad(mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY);
                    }
                }
            }
        }

        resetAllPressedStates();
    }

    /**
     * Ends the first finger. A release close to where the press began counts as a tap: the handler
     * gets a click, and the finger-up follows 32 ms later through a JavaFX PauseTransition, so the
     * click and the lift arrive as separate events. Otherwise only the finger-up is sent.
     */
    private void handleButtonStatesMouseUpTouchpad(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        processTouchPadEvent(mouseX, mouseY, windowWidth, windowHeight, (x, y) -> {
            // The tap test must run before the initial point is zeroed, because it measures from
            // that point.
            final boolean shouldTriggerClickEvent = shouldTriggerTouchpadClickEvent(x, y);
            touchPadData.setFingerDown(false);
            touchPadData.setInitialX(0);
            touchPadData.setInitialY(0);
            touchPadData.setX(x);
            touchPadData.setY(y);
            if (shouldTriggerClickEvent) {
                uiEventHandler.onTouchPadClick(touchPadData);

                final PauseTransition pauseTransition = new PauseTransition(Duration.millis(32.0));
                pauseTransition.setOnFinished(ev -> uiEventHandler.onFinger1Up(touchPadData));
                pauseTransition.play();
            } else {
                uiEventHandler.onFinger1Up(touchPadData);
            }
        });
    }

    /**
     * Compares the squared distance with 700*0.5 = 350 touchpad units squared, a radius of about
     * 18.7. Example: a press at (100,100) and release at (110,112) gives 100 + 144 = 244, a tap; a
     * release at (120,100) gives 400, a drag.
     */
    private boolean shouldTriggerTouchpadClickEvent(final double _x, final double _y) {
        //note - might want to use frame's scale but for now this looks good
        final double distance = calculateDistanceSquared(_x, _y);
        final double threshold = 700 * 0.5;
        return distance <= threshold;
    }

    /**
     * Squared, so no square root is needed; it is compared against a squared threshold.
     */
    private double calculateDistanceSquared(final double _x, final double _y) {
        final double dx = touchPadData.getInitialX() - _x;
        final double dy = touchPadData.getInitialY() - _y;
        return dx*dx + dy*dy;
    }

    /**
     * Clears every press flag but leaves focus, the switch state and visibility alone; both
     * release paths in checkButtonStatesMouseUp end here.
     */
    private void resetAllPressedStates() {
        uiState.touchpadPressed = false;
        uiState.panelPressed = false;
        uiState.popupState.leftButtonPressed = false;
        uiState.popupState.rightButtonPressed = false;
        uiState.panelState.micButtonPressed = false;
        uiState.panelState.shareButtonPressed = false;
        uiState.panelState.psButtonPressed = false;
        uiState.panelState.optionsButtonPressed = false;
        uiState.panelState.aspectButtonPressed = false;
        uiState.panelState.volumeDownPressed = false;
        uiState.panelState.volumeUpPressed = false;
        uiState.panelState.fullscreenButtonPressed = false;
        uiState.panelState.closeButtonPressed = false;
        uiState.perfOverlayClosePressed = false;
        uiState.perfOverlayArrowPressed = false;
        uiState.playerPickerState.cancelPressed = false;
        uiState.playerPickerState.backPressed = false;
    }

    // release a held volume button as soon as a drag leaves it
    private void releaseVolumeButtonsLeftBehind(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleX,
            final float scaleY) {
        // Dragging off a volume button ends the hold at once, while share, PS and options stay
        // held until mouse up.
        if (uiState.panelState.volumeDownPressed && !isInsidePanelAreaButton(UiButton.VOLUME_DOWN_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
            uiState.panelState.volumeDownPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.VOLUME_DOWN_BUTTON);
        }
        if (uiState.panelState.volumeUpPressed && !isInsidePanelAreaButton(UiButton.VOLUME_UP_BUTTON, mouseX, mouseY, windowWidth, windowHeight, scaleX, scaleY)) {
            uiState.panelState.volumeUpPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.VOLUME_UP_BUTTON);
        }
    }

    // release whichever volume button is still held
    private void releaseHeldVolumeButtons() {
        // Sends the releases whether or not the pointer is still on the button, so no hold
        // outlasts the click.
        if (uiState.panelState.volumeDownPressed) {
            uiState.panelState.volumeDownPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.VOLUME_DOWN_BUTTON);
        }
        if (uiState.panelState.volumeUpPressed) {
            uiState.panelState.volumeUpPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.VOLUME_UP_BUTTON);
        }
    }

    // release whichever of SHARE/PS/OPTIONS is still held
    private void releaseHeldConsoleButtons() {
        // These three were pressed through handleButtonPress on mouse down and are released here
        // whatever the pointer position.
        if (uiState.panelState.shareButtonPressed) {
            uiState.panelState.shareButtonPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.SHARE_BUTTON);
        }
        if (uiState.panelState.psButtonPressed) {
            uiState.panelState.psButtonPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.PS_BUTTON);
        }
        if (uiState.panelState.optionsButtonPressed) {
            uiState.panelState.optionsButtonPressed = false;
            uiEventHandler.handleButtonRelease(UiButton.OPTIONS_BUTTON);
        }
    }

    /**
     * Decides visibility during a press or drag. The touchpad shows while a touchpad press is
     * active, or while the pointer is over its area and neither the panel nor the perf button is
     * pressed. Example: press on the panel, then drag up over the touchpad; panelPressed keeps the
     * touchpad hidden and the panel shown.
     */
    private void validateStateWhenMouseIsDown(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float scaleY) {
        // check for touchpad event
        final boolean wasPanelShownBefore = uiState.showPanel;
        if (hideOnscreenTouchpad) {
            uiState.showTouchpad = false;
        } else {
            uiState.showTouchpad = (allowOnscreenTouchpad && uiState.touchpadPressed)
                    || (!uiState.panelPressed && !isPerfOverlayPressed() && isInsideTouchPadArea(mouseX, mouseY, windowWidth, windowHeight, scaleY));
        }
        // show the panel while it's pressed, or while pressing inside it without a touchpad drag
        uiState.showPanel = !hideOnscreenControls && (uiState.panelPressed || (!uiState.touchpadPressed && isInsidePanelArea(mouseX, mouseY, windowWidth, windowHeight, scaleY)));
        // The panel appearing during a press cancels the auto-hide so it cannot vanish under the
        // pointer; the release restarts it.
        if (!wasPanelShownBefore && uiState.showPanel) {
            cancelHideTimer();
        }
    }

    /**
     * On release the touchpad always hides, and a panel that is still shown restarts its 3 s
     * countdown.
     */
    private void validateUiStateWhenMouseIsUp() {
        uiState.showTouchpad = false;

        // show the panel until timer kicks in
        if (uiState.showPanel) {
            setUpHideTimer();
        }
    }

    /**
     * The touchpad spans touchpadArea's horizontal range and everything above the panel strip.
     * Example: window height 1080 at scale 1, so the strip starts at 1080 - 72 = 1008 and rows
     * 0..1007 qualify.
     */
    private boolean isInsideTouchPadArea(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleY) {
        if (!allowOnscreenTouchpad) return false;
        return touchpadArea.containsX(mouseX, windowWidth) && mouseY < windowHeight - panelHeightOf(_scaleY);
    }

    private boolean isInsidePanelArea(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleY) {
        if (allowOnscreenTouchpad) {
            // only the bottom strip below the touchpad
            return mouseX >= 0 && mouseX <= windowWidth && mouseY >= windowHeight - panelHeightOf(_scaleY);
        } else {
            // Without a touchpad, any point within the window width counts at any height; each
            // button test still checks the strip's top edge.
            return mouseX >= 0 && mouseX <= windowWidth;
        }
    }

    // the bottom button strip itself; _scaleY is the frame-to-window ratio the panel hit areas divide by
    public static boolean isOnButtonStrip(final double mouseY, final int windowHeight, final float _scaleY) {
        // The same strip test as panelHeightOf, but static so it can be used without an instance.
        return mouseY >= windowHeight - Math.round(PANEL_HEIGHT / _scaleY);
    }

    /**
     * Rounded once so that every strip test uses the same whole-pixel edge; for example, scale 1.5
     * gives round(48) = 48 window px.
     */
    private int panelHeightOf(final float _scaleY) {
        return Math.round(PANEL_HEIGHT / _scaleY);
    }

    // a left-cluster button's left edge in window px; slot 0 is the mic (when shown), then the volume buttons
    private int panelLeftSlotX(final int slot, final float _scaleX) {
        // Example at scale 2: slot 1 gives round((40 + 76)/2) = 58 window px.
        return Math.round((PANEL_EDGE_PADDING + slot * (PANEL_BUTTON_SIZE + PANEL_BUTTON_GAP)) / _scaleX);
    }

    // the slot index the first volume button sits in — just past the mic when shown, else the edge
    private int firstVolumeSlot() {
        return uiState.panelState.showMicButton ? 1 : 0;
    }

    // whether a left-cluster slot's right edge still clears the center cluster at this panel width
    private static boolean panelLeftSlotFits(final float flatW, final int slot) {
        // Example: for a 1280 px panel the center cluster's left edge is 640 - 37.333336 - 92.4 ≈
        // 510.27, and slot 2 ends at 40 + 152 + 56 = 248, so it fits.
        return PANEL_EDGE_PADDING + slot * (PANEL_BUTTON_SIZE + PANEL_BUTTON_GAP) + PANEL_BUTTON_SIZE <= panelCenterClusterLeft(flatW);
    }

    // whether a right-cluster slot (index from the right edge, 0 = close) still clears the center
    // cluster at this panel width
    private static boolean panelRightSlotFits(final float flatW, final int slot) {
        // Slot s's left edge is flatW minus the padding, s+1 buttons and s gaps. Example: flatW
        // 1280, slot 2 gives 1280 - (40 + 168 + 40) = 1032, and the cluster's right edge is 640 -
        // 37.333336 + 98 + 56 ≈ 756.67, so it fits.
        return flatW - (PANEL_EDGE_PADDING + (slot + 1) * PANEL_BUTTON_SIZE + slot * PANEL_BUTTON_GAP) >= panelCenterClusterRight(flatW);
    }

    // left / right edges of the center button cluster, in frame px, for a panel of flatW px
    private static float panelCenterClusterLeft(final float flatW) {
        final float cx = flatW / 2f - 37.333336f;
        final float psOff = 92.4f;
        return cx - psOff;
    }

    private static float panelCenterClusterRight(final float flatW) {
        final float cx = flatW / 2f - 37.333336f;
        return cx + 98f + PANEL_BUTTON_SIZE;
    }

    /**
     * Left cluster: mic in slot 0, then the volume pair; center cluster: share, PS and options
     * around centerX; right cluster counted from the right edge: close, fullscreen, aspect. Edges
     * are whole window px, open on the left and closed on the right, and every button also needs
     * the pointer at or below the strip's top edge. flatW turns the window width back into frame
     * px for the fit checks.
     */
    private boolean isInsidePanelAreaButton(
            final UiButton button,
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        final int halfWindowWidth = (int) (windowWidth * 0.5);
        final int padding = Math.round(PANEL_EDGE_PADDING / _scaleX);
        final int spacing = Math.round(PANEL_BUTTON_GAP / _scaleX);
        final int buttonWidth = Math.round(PANEL_BUTTON_SIZE / _scaleX);
        final int topEdge = windowHeight - panelHeightOf(_scaleY);
        // Example at scale 1 and window width 1280: centerX = 640 - 37 = 603, so PS spans
        // (603,659], share (519,575] and options (687,743].
        final int centerX = halfWindowWidth - Math.round(37.333336f / _scaleX);
        final float flatW = windowWidth * _scaleX;

        return switch (button) {
            // The mic is tested even when hidden; the callers mask the result with showMicButton.
            case MIC_BUTTON -> mouseX > padding
                    && mouseX <= padding + buttonWidth
                    && mouseY >= topEdge;
            // the volume buttons only count while they fit left of the center cluster
            case VOLUME_DOWN_BUTTON -> panelLeftSlotFits(flatW, firstVolumeSlot() + 1)
                    && mouseX > panelLeftSlotX(firstVolumeSlot(), _scaleX)
                    && mouseX <= panelLeftSlotX(firstVolumeSlot(), _scaleX) + buttonWidth
                    && mouseY >= topEdge;
            // Both volume buttons share one fit check on the second volume slot, so they count
            // together or not at all.
            case VOLUME_UP_BUTTON -> panelLeftSlotFits(flatW, firstVolumeSlot() + 1)
                    && mouseX > panelLeftSlotX(firstVolumeSlot() + 1, _scaleX)
                    && mouseX <= panelLeftSlotX(firstVolumeSlot() + 1, _scaleX) + buttonWidth
                    && mouseY >= topEdge;
            case SHARE_BUTTON -> mouseX > centerX - Math.round(buttonWidth * 1.5f)
                    && mouseX <= centerX - Math.round(buttonWidth * 0.5f)
                    && mouseY >= topEdge;
            case PS_BUTTON -> mouseX > centerX
                    && mouseX <= centerX + buttonWidth
                    && mouseY >= topEdge;
            case OPTIONS_BUTTON -> mouseX > centerX + Math.round(buttonWidth * 1.5f)
                    && mouseX <= centerX + Math.round(buttonWidth * 2.5f)
                    && mouseY >= topEdge;
            // Example at scale 1 and width 1280: close spans (1184,1240], fullscreen (1108,1164]
            // and aspect (1032,1088].
            case FULLSCREEN_BUTTON -> mouseX > windowWidth - (padding + 2 * buttonWidth + spacing)
                    && mouseX <= windowWidth - (padding + buttonWidth + spacing)
                    && mouseY >= topEdge;
            // Aspect counts only while right slot 2 still clears the center cluster; fullscreen
            // and close have no fit check.
            case ASPECT_BUTTON -> panelRightSlotFits(flatW, 2)
                    && mouseX > windowWidth - (padding + 3 * buttonWidth + 2 * spacing)
                    && mouseX <= windowWidth - (padding + 2 * buttonWidth + 2 * spacing)
                    && mouseY >= topEdge;
            case CLOSE_BUTTON -> mouseX > windowWidth - (padding + buttonWidth)
                    && mouseX <= windowWidth - padding
                    && mouseY >= topEdge;
            // Dialog, picker and perf buttons never count as panel buttons.
            default -> false;
        };
    }

    private boolean isPerfOverlayPressed() {
        return uiState.perfOverlayClosePressed || uiState.perfOverlayArrowPressed;
    }

    /**
     * Collapsed, the hit area is the arrow, centered horizontally below the top margin. Expanded,
     * it is the close square at the card's top right. Example at scale 1 and width 1280: card
     * width min(1300, max(390, 1228)) = 1228 and right = 640 + 614 - 10 = 1244, so close spans x
     * 1192..1244 and y 36..88; the arrow spans x 594..686 and y 26..66.
     */
    private boolean isInsidePerfOverlayButton(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final float _scaleX,
            final float _scaleY) {
        // A hidden overlay takes no clicks, including the collapsed arrow once its timer has
        // hidden it.
        if (!uiState.showPerfOverlay) return false;
        final float top = PERF_CARD_TOP_MARGIN / _scaleY;
        final float cx = windowWidth * 0.5f;
        if (uiState.perfOverlayCollapsed) {
            final float width = PERF_ARROW_WIDTH / _scaleX;
            final float height = PERF_ARROW_HEIGHT / _scaleY;
            return mouseX >= cx - width / 2f && mouseX <= cx + width / 2f
                    && mouseY >= top && mouseY <= top + height;
        }
        final float panelWidth = Math.min(
                PERF_CARD_WIDTH / _scaleX,
                Math.max(PERF_CARD_FLOOR_WIDTH / _scaleX, windowWidth - PERF_CARD_SIDE_MARGIN * 2f / _scaleX));
        final float size = PERF_CLOSE_SIZE / _scaleX;
        final float right = cx + panelWidth / 2f - PERF_CARD_PADDING_RIGHT / _scaleX;
        final float bottom = top + PERF_CARD_PADDING_RIGHT / _scaleY;
        return mouseX >= right - size && mouseX <= right
                && mouseY >= bottom && mouseY <= bottom + PERF_CLOSE_SIZE / _scaleY;
    }

    /**
     * Called on a release over the close button. The arrow then hides itself after 2.5 s, and a
     * hover in the top strip brings it back.
     */
    private void collapsePerfOverlay() {
        uiState.perfOverlayCollapsed = true;
        // stays shown as the collapsed arrow until the hide timer fires
        uiState.showPerfOverlay = true;
        setUpPerfOverlayArrowHideTimer();
    }

    /**
     * Cancelling first stops a pending arrow-hide from hiding the expanded card; the task also
     * re-checks perfOverlayCollapsed.
     */
    private void expandPerfOverlay() {
        cancelPerfOverlayArrowHideTimer();
        uiState.perfOverlayCollapsed = false;
        uiState.showPerfOverlay = true;
    }

    /**
     * Each hover in the strip restarts the 2.5 s countdown, so the arrow stays while the pointer
     * moves within the strip. Only the first hover after hiding pushes, since later ones leave the
     * state unchanged.
     */
    private void revealCollapsedPerfOverlay(final double mouseY, final float _scaleY) {
        if (!allowPerfOverlay || !uiState.perfOverlayCollapsed) return;
        if (mouseY > PERF_HOVER_STRIP_HEIGHT / _scaleY) return;

        lastUiState.clone(uiState);
        uiState.showPerfOverlay = true;
        handleUiStateChange();
        setUpPerfOverlayArrowHideTimer();
    }

    // the collapsed arrow hides on its own after a delay
    private void setUpPerfOverlayArrowHideTimer() {
        // The timer thread only posts to Platform.runLater, so the state change and push happen on
        // the JavaFX thread. Any Throwable from scheduling, such as IllegalStateException from a
        // cancelled Timer, is swallowed and the arrow stays shown.
        try {
            cancelPerfOverlayArrowHideTimer();
            perfOverlayArrowHideTask = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        // Re-checked on the JavaFX thread, because the card may have been expanded
                        // after the task was scheduled.
                        if (!uiState.perfOverlayCollapsed) return;
                        lastUiState.clone(uiState);
                        uiState.showPerfOverlay = false;
                        handleUiStateChange();
                    });
                }
            };
            hideTimer.schedule(perfOverlayArrowHideTask, PERF_ARROW_HIDE_MS);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Cancelling a task that has already run or been cancelled has no effect.
     */
    private void cancelPerfOverlayArrowHideTimer() {
        try {
            if (perfOverlayArrowHideTask != null) perfOverlayArrowHideTask.cancel();
        } catch (Throwable ignored) {

        }
    }

    /**
     * Everything except the body: top padding, title, two spacings, the button row and bottom
     * padding. At scale 1 that is 38 + 44 + 22 + 22 + 64 + 32 = 222 px.
     */
    private float dialogChromeHeight(final float _scaleY) {
        return (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + DIALOG_SPACING
                + DIALOG_SPACING + DIALOG_BUTTON_HEIGHT + DIALOG_PADDING_BOTTOM) / _scaleY;
    }

    // dialog box width: half the window, clamped between the min and max width, and kept inside the window
    private float dialogWidth(final int windowWidth, final float _scaleX) {
        float width = Math.min(DIALOG_MAX_WIDTH / _scaleX, Math.max(DIALOG_MIN_WIDTH / _scaleX, windowWidth * DIALOG_WIDTH_RATIO));
        // The window cap is the larger of a 64 frame-px margin on each side and 92% of the width.
        // Example at scale 1: a 1000 px window gives max(720, 500) = 720, under the cap max(872,
        // 920) = 920; a 600 px window gives 720, capped to max(472, 552) = 552.
        final float maxFrameWidth = Math.max(windowWidth - DIALOG_WINDOW_MARGIN * 2f / _scaleX, windowWidth * 0.92f);
        width = Math.min(width, maxFrameWidth);
        return width;
    }

    // bottom edge of the (vertically centered) dialog box. the terminate dialog's height is the
    // chrome plus its switch row; the plain dialog is placed around the reference text band.
    private float dialogBottom(final int windowHeight, final float _scaleY) {
        // Example at scale 1 and height 1080: the terminate dialog is 222 + 44 = 266 tall, with
        // its top at 407 and bottom at 673. The plain dialog's bottom is min((1080 + 222 + 132)/2,
        // 1080) = 717.
        final float chrome = dialogChromeHeight(_scaleY);
        if (uiState.popupState.showCheckbox) {
            final float maxFrameHeight = Math.max(windowHeight - DIALOG_WINDOW_MARGIN * 2f / _scaleY, windowHeight * 0.92f);
            final float dialogHeight = Math.min(chrome + DIALOG_SWITCH_ROW_HEIGHT / _scaleY, maxFrameHeight);
            return Math.max(0f, (windowHeight - dialogHeight) / 2f) + dialogHeight;
        }
        return Math.min((windowHeight + chrome + DIALOG_TEXT_BAND_REFERENCE / _scaleY) / 2f, windowHeight);
    }

    /**
     * Both buttons sit on one row at the bottom right of the centered dialog: the right button
     * against the right padding, the left one a spacing further left, with inclusive edges.
     * Example at scale 1, 1920x1080, plain dialog: width 940 and left 490, so the right button
     * spans x 1198..1388, the left 992..1182, and both y 621..685.
     */
    public boolean isInsidePopupAreaButton(
            final UiButton button,
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        final float width = dialogWidth(windowWidth, _scaleX);
        final float left = (windowWidth - width) / 2f;
        final float buttonWidth = DIALOG_BUTTON_WIDTH / _scaleX;
        final float buttonHeight = DIALOG_BUTTON_HEIGHT / _scaleY;
        final float buttonY = dialogBottom(windowHeight, _scaleY) - DIALOG_PADDING_BOTTOM / _scaleY - buttonHeight;
        final float rightButtonX = left + width - DIALOG_PADDING_X / _scaleX - buttonWidth;
        final float leftButtonX = rightButtonX - DIALOG_BUTTON_SPACING / _scaleX - buttonWidth;

        if (button == UiButton.DIALOG_BUTTON_LEFT) {
            return mouseX >= leftButtonX
                    && mouseX <= leftButtonX + buttonWidth
                    && mouseY >= buttonY
                    && mouseY <= buttonY + buttonHeight;
        }
        if (button == UiButton.DIALOG_BUTTON_RIGHT) {
            return mouseX >= rightButtonX
                    && mouseX <= rightButtonX + buttonWidth
                    && mouseY >= buttonY
                    && mouseY <= buttonY + buttonHeight;
        }
        // Any other button is never a dialog button.
        return false;
    }

    // the terminate dialog's switch row, hit-tested as a whole, capped to the switch hit width
    public boolean isInsideCheckboxArea(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        // Example at scale 1 and 1920x1080: top = 673 - 222 - 44 = 407, so the row spans y
        // 511..555, and x 532..992 with width min(856, 460) = 460.
        final float width = dialogWidth(windowWidth, _scaleX);
        final float bottom = dialogBottom(windowHeight, _scaleY);
        // the box's top is the bottom minus the chrome minus the switch row
        final float top = bottom - dialogChromeHeight(_scaleY) - DIALOG_SWITCH_ROW_HEIGHT / _scaleY;
        // Starts at the left content padding; its right and bottom edges are exclusive, unlike the
        // dialog buttons.
        final float checkboxX = (windowWidth - width) / 2f + DIALOG_PADDING_X / _scaleX;
        final float checkboxY = top + (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + DIALOG_SPACING) / _scaleY;
        final float checkboxWidth = Math.min(width - DIALOG_PADDING_X * 2f / _scaleX, DIALOG_SWITCH_HIT_WIDTH / _scaleX);
        final float checkboxHeight = DIALOG_SWITCH_ROW_HEIGHT / _scaleY;

        return mouseX >= checkboxX
                && mouseX < checkboxX + checkboxWidth
                && mouseY >= checkboxY
                && mouseY < checkboxY + checkboxHeight;
    }

    // player picker card layout, in frame px; the card's height depends on its page and is centered in the window
    private static float pickerTileHeight() {
        return PICKER_RING_SIZE + PICKER_NAME_GAP + PICKER_NAME_HEIGHT; // ring + gap + name line
    }

    private static float pickerRowWidth(final int tileCount) {
        // At least one tile is assumed, so a count of zero or less still yields one ring's width.
        final int count = Math.max(1, tileCount);
        return count * PICKER_RING_SIZE + (count - 1) * PICKER_TILE_GAP;
    }

    // The scale the tile row applies (1 unless the tiles are wider than the dialog content).
    private float pickerTileScale(final int windowWidth, final float _scaleX) {
        // The row holds one more tile than accountCount. Example at scale 1 with a 720 px dialog:
        // the content is 720 - 84 = 636 px, and 5 tiles need 5*134 + 4*35 = 810 px, so the tiles
        // scale by 636/810 ≈ 0.785.
        final float panelWidth = dialogWidth(windowWidth, _scaleX) - DIALOG_PADDING_X * 2f / _scaleX;
        final float rowWidth = pickerRowWidth(uiState.playerPickerState.accountCount + 1) / _scaleX;
        if (rowWidth <= panelWidth || rowWidth <= 0f) return 1f;
        return panelWidth / rowWidth;
    }

    // the framed QR's height, zero when there's no code to show. The module size is the largest
    // that keeps the code within PICKER_QR_TARGET_SIZE, floored at PICKER_QR_MIN_MODULE.
    private float pickerQrFrameSize(final float _scaleY) {
        // Example: a 29-module code gets a module of (int)(380/29) = 13, so 377 + 40 = 417 frame
        // px. A 250-module code gets (int)1.52 = 1, raised to 2, giving 540 px, above the target.
        final int modules = uiState.playerPickerState.qrModuleCount;
        if (modules < 1) return 0f;
        float module = (int) (PICKER_QR_TARGET_SIZE / modules);
        if (module < PICKER_QR_MIN_MODULE) module = PICKER_QR_MIN_MODULE;
        return (module * modules + PICKER_QR_PADDING * 2f) / _scaleY;
    }

    /**
     * Sums the stacked sections for the current page, each followed by one spacing gap, then adds
     * the divider, a gap, and the button row with bottom padding. Example at scale 1 on the
     * signing-in page: 38 + 44 + 22 = 104, plus the band 76.5 + 22 gives 202.5, no second band,
     * plus 2 + 22 + 64 + 32 gives 322.5.
     */
    private float pickerCardHeight(final int windowWidth, final float _scaleX, final float _scaleY) {
        final int page = uiState.playerPickerState.page;
        final float gap = DIALOG_SPACING / _scaleY;
        // top padding + title row + its spacing
        final float band = PICKER_TEXT_BAND_HEIGHT / _scaleY;
        float height = (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT) / _scaleY + gap;
        // page 0 shows the tile row, the other pages a status band
        if (page == PlayerPickerData.PAGE_ACCOUNTS) height += (pickerTileHeight() / _scaleY) * pickerTileScale(windowWidth, _scaleX) + gap;
        else height += band + gap;
        // the PIN keypad on page 3
        if (page == PlayerPickerData.PAGE_PASSCODE) height += PICKER_PASSCODE_BAND_HEIGHT / _scaleY + gap;
        // the framed QR code on page 1
        if (page == PlayerPickerData.PAGE_QR_CODE) height += pickerQrFrameSize(_scaleY) + gap;
        // every page but 2 has a second status band
        if (page != PlayerPickerData.PAGE_SIGNING_IN) height += band + gap;
        return height + PICKER_DIVIDER_HEIGHT / _scaleY + gap + (DIALOG_BUTTON_HEIGHT + DIALOG_PADDING_BOTTOM) / _scaleY;
    }

    // top edge of the centered picker card
    private float pickerCardTop(final int windowWidth, final int windowHeight, final float _scaleX, final float _scaleY) {
        // Clamped at 0 so a card taller than the window starts at its top instead of above it.
        return Math.max(0f, (windowHeight - pickerCardHeight(windowWidth, _scaleX, _scaleY)) / 2f);
    }

    /**
     * Uses the dialog's width and button-row layout but the picker card's own height, so the
     * buttons move as the page changes. Cancel is in the right slot and back in the left; any
     * other button maps to the NaN marker and returns false.
     */
    public boolean isInsidePlayerPickerButton(
            final UiButton button,
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        final float width = dialogWidth(windowWidth, _scaleX);
        final float left = (windowWidth - width) / 2f;
        final float buttonWidth = DIALOG_BUTTON_WIDTH / _scaleX;
        final float buttonHeight = DIALOG_BUTTON_HEIGHT / _scaleY;
        final float buttonY = pickerCardTop(windowWidth, windowHeight, _scaleX, _scaleY)
                + pickerCardHeight(windowWidth, _scaleX, _scaleY) - DIALOG_PADDING_BOTTOM / _scaleY - buttonHeight;
        final float rightButtonX = left + width - DIALOG_PADDING_X / _scaleX - buttonWidth;
        final float leftButtonX = rightButtonX - DIALOG_BUTTON_SPACING / _scaleX - buttonWidth;

        final float buttonX = button == UiButton.PLAYER_PICKER_CANCEL_BUTTON ? rightButtonX
                : button == UiButton.PLAYER_PICKER_BACK_BUTTON ? leftButtonX
                : Float.NaN;
        if (Float.isNaN(buttonX)) return false;

        return mouseX >= buttonX && mouseX <= buttonX + buttonWidth
                && mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
    }

    // which tile ring the cursor is over, or -1 (in the gaps between tiles or off the row). Page 0 only.
    public int playerPickerTileAt(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        // The row sits right under the title, matching pickerCardHeight's layout. X maps to a
        // stride index, and points in the gap after a ring are rejected. Example at scale 1, tile
        // scale 1, rowLeft 500: the stride is 169; x 600 gives tile 0 (offset 100 ≤ 134), x 650
        // gives -1 (offset 150), and x 700 gives tile 1 (offset 31).
        if (uiState.playerPickerState.page != PlayerPickerData.PAGE_ACCOUNTS) return -1;
        final int tiles = uiState.playerPickerState.accountCount + 1;
        final float width = dialogWidth(windowWidth, _scaleX);
        final float tileScale = pickerTileScale(windowWidth, _scaleX);
        final float rowWidth = (pickerRowWidth(tiles) / _scaleX) * tileScale;
        final float rowLeft = (windowWidth - width) / 2f + (width - rowWidth) / 2f;
        final float rowTop = pickerCardTop(windowWidth, windowHeight, _scaleX, _scaleY) + (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + DIALOG_SPACING) / _scaleY;
        final float rowHeight = (pickerTileHeight() / _scaleY) * tileScale;
        // Points left of the row must be rejected here, because the int cast truncates toward zero
        // and would map small negative offsets to tile 0.
        if (mouseY < rowTop || mouseY > rowTop + rowHeight || mouseX < rowLeft) return -1;

        final float ringWidth = (PICKER_RING_SIZE / _scaleX) * tileScale;
        final float tileStride = ringWidth + (PICKER_TILE_GAP / _scaleX) * tileScale;
        final int i = (int) ((mouseX - rowLeft) / tileStride);
        // Beyond the last tile, where the stride pattern would otherwise keep going.
        if (i >= tiles) return -1;
        return mouseX - rowLeft - i * tileStride <= ringWidth ? i : -1;
    }

    // focus the tile under the cursor, if it isn't focused already
    private void focusHoveredPlayerPickerTile(
            final double mouseX,
            final double mouseY,
            final int windowWidth,
            final int windowHeight,
            final float _scaleX,
            final float _scaleY) {
        // A hover over a gap, off the row or on the already focused tile sends nothing to the
        // handler.
        final int tile = playerPickerTileAt(mouseX, mouseY, windowWidth, windowHeight, _scaleX, _scaleY);
        if (tile < 0 || tile == uiState.playerPickerState.focused) return;
        uiEventHandler.onPlayerPickerFocus(tile);
    }

    /**
     * Restarts the 3 s panel auto-hide, cancelling any pending one first so only the latest
     * countdown fires. When it fires it hides the panel on the JavaFX thread, and also the cursor
     * unless a touchpad press, dialog or picker still needs it.
     */
    private void setUpHideTimer() {
        try {
            cancelHideTimer();

            hideTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        lastUiState.clone(uiState);
                        uiState.showPanel = false;
                        handleUiStateChange();

                        if (!uiState.touchpadPressed && !uiState.showPopup && !uiState.showPlayerPicker) hideCursor();
                    });
                }
            };

            // A scheduling failure is caught below and leaves the panel shown until another path
            // hides it.
            hideTimer.schedule(hideTimerTask, 3000);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Cancels only the pending task; the Timer thread stays alive for later schedules.
     */
    private void cancelHideTimer() {
        try {
            if (hideTimerTask != null) hideTimerTask.cancel();
        } catch (Throwable ignored) {

        }
    }
}
