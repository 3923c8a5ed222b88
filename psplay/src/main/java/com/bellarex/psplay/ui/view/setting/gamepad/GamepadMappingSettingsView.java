/*
 * Provides the JavaFX settings screen where the user binds each controller function, from the face
 * buttons to the touchpad gestures and the stream actions, to a physical gamepad button or axis.
 * The constructor loads the FXML with this object as root and code-behind, and initialize wires
 * labels, key navigation, buttons and view-model subscriptions. When the view becomes visible it
 * takes the mapping entry from the view model and fills every field. Pressing ENTER on a field
 * shows a loading overlay, puts the view model into a waiting state and starts a 5-second timeout.
 * The view model's MAPPING_CREATED and MAPPING_DELETED events then update that entry and the field
 * through shared state, and save or reset goes through a confirmation dialog.
 */
package com.bellarex.psplay.ui.view.setting.gamepad;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

import oshi.PlatformEnum;

public class GamepadMappingSettingsView extends VBox implements FxmlView<GamepadSettingsViewModel>, Initializable {

    /**
     * Scroll pane that holds the settings; navigation handlers scroll it so the newly focused node
     * is brought into view.
     */
    private final ScrollPane settingsScrollPane;
    /**
     * Node that receives focus when LEFT is pressed on the left-column fields, the checkbox, the
     * cancel row or the save button; no scrolling is done when it is the target.
     */
    private final Node parentSettingEntryNode;
    /**
     * Shared view model that holds device info, the full-mapping flag and the waiting-for-input
     * state, persists or deletes mappings, and publishes the mapping events this view subscribes
     * to.
     */
    private final GamepadSettingsViewModel gamepadSettingsViewModel;
    @FXML
    Label headerLabel;
    @FXML
    HBox cancelButtonContainer;
    @FXML
    VBox cancelButton;
    @FXML
    Label cancelButtonLabel;

    /**
     * Its height is one of the four summed by getScrollHeightOffset.
     */
    @FXML
    VBox mappingControllerInfoWrapper;

    @FXML
    VBox mappingCheckboxInfoWrapper;
    @FXML
    Label mappingInfoLabel;
    @FXML
    Label checkboxFullMappingLabel;
    @FXML
    CheckBox checkboxFullMapping;
    @FXML
    Label checkboxFullMappingLabelSummary;
    @FXML
    Label controllerGuidLabel;
    @FXML
    Label controllerGuidValueLabel;
    @FXML
    Label controllerNameLabel;
    @FXML
    Label controllerNameValueLabel;
    @FXML
    Label circleLabel;
    @FXML
    Label triangleLabel;
    @FXML
    Label dPadRightLabel;
    @FXML
    Label dPadDownLabel;
    @FXML
    Label leftJoystickRightLabel;
    @FXML
    Label rightJoystickRightLabel;
    @FXML
    Label r1Label;
    @FXML
    Label r2Label;
    @FXML
    Label r3Label;
    @FXML
    Label shareLabel;
    @FXML
    Label psLabel;
    @FXML
    Label crossLabel;
    @FXML
    Label squareLabel;
    @FXML
    Label dPadLeftLabel;
    @FXML
    Label dPadUpLabel;
    @FXML
    Label leftJoystickUpLabel;
    @FXML
    Label rightJoystickUpLabel;
    @FXML
    Label l1Label;
    @FXML
    Label l2Label;
    @FXML
    Label l3Label;
    @FXML
    Label optionsLabel;
    @FXML
    Label touchpadLabel;
    @FXML
    Label touchpadSwipeUpLabel;
    @FXML
    Label touchpadSwipeRightLabel;
    @FXML
    Label touchpadSwipeDownLabel;
    @FXML
    Label touchpadSwipeLeftLabel;
    @FXML
    Label touchpadTapRightLabel;
    @FXML
    Label touchpadTapCenterLabel;
    @FXML
    Label touchpadTapLeftLabel;
    @FXML
    Label microphoneLabel;
    @FXML
    Label exitStreamLabel;
    @FXML
    Label aspectRatioLabel;

    @FXML
    TextField textFieldCircle;
    @FXML
    TextField textFieldTriangle;
    @FXML
    TextField textFieldDPadRight;
    @FXML
    TextField textFieldDPadDown;
    @FXML
    TextField textFieldLeftJoystickRight;
    @FXML
    TextField textFieldRightJoystickRight;
    @FXML
    TextField textFieldR1;
    @FXML
    TextField textFieldR2;
    @FXML
    TextField textFieldR3;
    @FXML
    TextField textFieldShare;
    @FXML
    TextField textFieldPs;
    @FXML
    TextField textFieldCross;
    @FXML
    TextField textFieldSquare;
    @FXML
    TextField textFieldDPadLeft;
    @FXML
    TextField textFieldDPadUp;
    @FXML
    TextField textFieldLeftJoystickUp;
    @FXML
    TextField textFieldRightJoystickUp;
    @FXML
    TextField textFieldL1;
    @FXML
    TextField textFieldL2;
    @FXML
    TextField textFieldL3;
    @FXML
    TextField textFieldOptions;
    @FXML
    TextField textFieldTouchpad;
    @FXML
    TextField textFieldTouchpadSwipeUp;
    @FXML
    TextField textFieldTouchpadSwipeRight;
    @FXML
    TextField textFieldTouchpadSwipeDown;
    @FXML
    TextField textFieldTouchpadSwipeLeft;
    @FXML
    TextField textFieldTouchpadTapRight;
    @FXML
    TextField textFieldTouchpadTapCenter;
    @FXML
    TextField textFieldTouchpadTapLeft;
    @FXML
    TextField textFieldMicrophone;
    @FXML
    TextField textFieldExitStream;
    @FXML
    TextField textFieldAspectRatio;

    @FXML
    Button saveButton;
    @FXML
    Button resetButton;
    /**
     * Mapping entry taken from the view model when the view is shown and edited by the mapping
     * callbacks; it is handed to saveGamepadMapping on save. It is null while the view is hidden,
     * which makes save show the unknownException toast and makes the callbacks ignore events.
     */
    private GamepadMappingModel.GamepadMappingEntry currentGamepadMappingEntry;
    /**
     * Field whose key is currently being mapped or cleared; the ENTER, BACK_SPACE and ALT handlers
     * set it, and a successfully applied MAPPING_CREATED event resets it to null.
     */
    private TextField currentMappingTextField = null;
    /**
     * Node to focus once the current mapping completes; when it is saveButton, MAPPING_CREATED
     * turns off the waiting state even in full-mapping mode.
     */
    private Node nextFocusElement = null;
    /**
     * Timeout for the current wait for gamepad input; MAPPING_CREATED stops it and nulls it so a
     * stale timeout cannot hide the overlays later.
     */
    private Timeline currentMappingTimeline;

    /**
     * Arrow glyphs inserted into the joystick loading text to show which direction to push.
     */
    private static final String UP = "\u2191";
    private static final String RIGHT = "\u2192";

    /**
     * Fields are assigned before load() because loading calls initialize on this code-behind,
     * which already uses the view model and the scroll pane.
     */
    public GamepadMappingSettingsView(
            ScrollPane settingsScrollPane,
            Node parentSettingEntryNode,
            GamepadSettingsViewModel gamepadSettingsViewModel) {
        this.settingsScrollPane = settingsScrollPane;
        this.parentSettingEntryNode = parentSettingEntryNode;
        this.gamepadSettingsViewModel = gamepadSettingsViewModel;

        FluentViewLoader.fxmlView(GamepadMappingSettingsView.class)
                .viewModel(this.gamepadSettingsViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs once after FXML injection. It only registers bindings and listeners; field values
        // are filled later, each time the view turns visible.
        initLocalization();

        initMappingCheckbox();
        initGamepadMappingInfoLabels();

        initFocusManager();
        initTextFields();
        initButtons();
        initVisibilityListener();
        initMappingEventCallbacks();
    }

    /**
     * Called through Platform.runLater when the view is shown; it scrolls the circle field into
     * view at the position used for setting sections below the header label.
     */
    public void focusDefaultNode() {
        textFieldCircle.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, textFieldCircle, headerLabel);
    }

    /*
     *
     * HANDLE BUTTONS AND SETTINGS EVENTS
     *
     */
    private void handleCancelMapping() {
        gamepadSettingsViewModel.performCancelMapping();
    }

    private void showSaveConfirmationDialog() {
        // The entry is null whenever the view is hidden, so no dialog is offered without something
        // to save.
        if (currentGamepadMappingEntry == null) {
            showToastMessage("unknownException");

            return;
        }

        // Dialog data is published before the overlay is shown. Both buttons first return focus to
        // the last focused node registered under SETTING_VIEW; only "yes" then saves.
        DialogDataTrampoline.getInstance().publishData(
                new DialogDataTrampoline.DialogData("saveMappingSettings",
                        "saveMappingSettingsHint",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("no",
                                () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)),
                        new DialogDataTrampoline.DialogData.DialogButtonData("yes",
                                () -> {
                                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                                    saveSettings();
                                }),
                        DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void showToastMessage(String toastMessageKey) {
        // The key is passed to the toast data, and the toast overlay is opened right after
        // publishing.
        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(toastMessageKey));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    private void showResetConfirmationDialog() {
        // Same dialog flow as save, but "yes" deletes the stored mapping for the current device.
        DialogDataTrampoline.getInstance().publishData(
                new DialogDataTrampoline.DialogData("resetMappingSettings",
                        "resetMappingSettingsHint",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("no",
                                () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)),
                        new DialogDataTrampoline.DialogData.DialogButtonData("yes",
                                () -> {
                                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                                    resetSettings();
                                }),
                        DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Re-checks the entry because the dialog callback runs later and the view may have been hidden
     * in between.
     */
    private void saveSettings() {
        if (currentGamepadMappingEntry == null) {
            showToastMessage("unknownException");

            return;
        }

        // Persists the entry that the mapping callbacks have been editing since the view was
        // shown.
        gamepadSettingsViewModel.saveGamepadMapping(currentGamepadMappingEntry);

        Logger.info(
                "[GAMEPAD MAPPING]: Saved gamepad mapping for device {}, name {}",
                gamepadSettingsViewModel.getDeviceGuid(),
                gamepadSettingsViewModel.getDeviceName());

        gamepadSettingsViewModel.performCancelMapping();

        // show the saved toast only after the mapping view has been hidden
        Platform.runLater(() -> showToastMessage("saved"));
    }

    private void resetSettings() {
        // Works from the view model's own device state, so no entry check is needed here.
        gamepadSettingsViewModel.deleteGamepadMapping();

        Logger.info(
                "[GAMEPAD MAPPING]: Deleted gamepad mapping for device {}, name {}",
                gamepadSettingsViewModel.getDeviceGuid(),
                gamepadSettingsViewModel.getDeviceName());

        gamepadSettingsViewModel.performCancelMapping();

        // show the deletion toast only after the mapping view has been hidden
        Platform.runLater(() -> showToastMessage("deleted"));
    }

    /*
     *
     * HANDLE MAPPING SETTING AND EVENTS
     *
     */
    private void configureTextField(
            TextField textField,
            Node upFocus,
            Node downFocus,
            Node leftFocus,
            Node nextFocus,
            GamepadMappingKey gamepadMappingKey) {
        // These fields take controller input rather than typed text, so the system keyboard is
        // suppressed for them.
        SystemKeyboardUtil.suppressSystemKeyboard(textField);
        // Installed as an event filter so arrow keys are handled in the capture phase before the
        // TextField moves its caret; consuming the event stops the default handling. A null target
        // returns without consuming, so the key keeps its default behavior.
        textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                if (upFocus == null) {
                    return;
                }

                upFocus.requestFocus();

                // The checkbox sits at the top of the view, so moving up to it scrolls the pane
                // fully to the top rather than to a section.
                if (Objects.equals(upFocus, checkboxFullMapping)) {
                    ScrollPaneUtil.scrollToTop(settingsScrollPane);
                } else {
                    // Offsets the scroll by the fixed blocks above the fields so the target is not
                    // left hidden beneath them.
                    double heightOffset = getScrollHeightOffset();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, upFocus, heightOffset);
                }

                event.consume();
            } else if (event.getCode()
                    .equals(KeyCode.DOWN)) {
                if (downFocus == null) {
                    return;
                }

                downFocus.requestFocus();

                double heightOffset = getScrollHeightOffset();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, downFocus, heightOffset);

                event.consume();
            }
            // Each branch compares against a different key code, so a single event matches at most
            // one of them.
            if (event.getCode() == KeyCode.LEFT) {
                if (leftFocus == null) {
                    return;
                }

                leftFocus.requestFocus();

                // Scrolling is done only for targets inside this view; returning to the parent
                // entry leaves the scroll position unchanged.
                if (!Objects.equals(parentSettingEntryNode, leftFocus)) {
                    double heightOffset = getScrollHeightOffset();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, leftFocus, heightOffset);
                }

                event.consume();
            }

            // RIGHT goes to nextFocus, the same node that receives focus after this field's
            // mapping completes.
            if (event.getCode() == KeyCode.RIGHT) {
                if (nextFocus == null) {
                    return;
                }

                nextFocus.requestFocus();

                double heightOffset = getScrollHeightOffset();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, nextFocus, heightOffset);

                event.consume();
            } else if (event.getCode()
                    .equals(KeyCode.ENTER)) {
                // The event is not consumed here. The field is remembered so MAPPING_CREATED knows
                // which text to update.
                currentMappingTextField = textField;

                configureListeningForMapping(gamepadMappingKey, nextFocus);
            } else if (event.getCode()
                    .equals(KeyCode.BACK_SPACE)) {
                // An empty field has no mapping to remove, so the key is ignored.
                if (textField.getText() == null || textField.getText()
                        .isEmpty()) {
                    return;
                }

                currentMappingTextField = textField;

                deleteListeningForMapping(gamepadMappingKey, nextFocus);
            } else if (event.getCode()
                    .equals(KeyCode.ALT)) {
                if (textField.getText() == null || textField.getText()
                        .isEmpty()) {
                    return;
                }

                currentMappingTextField = textField;

                deleteListeningForMapping(gamepadMappingKey, nextFocus);
            }
        });
    }

    private void configureTextFieldTextMappingValue(TextField textField, GamepadMappingKey gamepadMappingKey) {
        // With no stored mapping for this gamepad, every field is shown blank rather than querying
        // per-key values.
        if (!gamepadSettingsViewModel.isMappingForGamepadPresent()) {
            textField.setText("");

            return;
        }

        String mappingValueForGamepadMappingKey = gamepadSettingsViewModel.getMappingValueForGamepadMappingKey(
                gamepadMappingKey);
        textField.setText(mappingValueForGamepadMappingKey);
    }

    /**
     * Starts a wait for gamepad input. It stores the next focus node, publishes the prompt text,
     * swaps any toast for the loading overlay and tells the view model which key to capture. A
     * single 5000 ms key frame then serves as the timeout: if it fires, it hides both overlays and
     * clears the waiting state. currentMappingTextField stays set after the timeout.
     */
    private void configureListeningForMapping(GamepadMappingKey gamepadMappingKey, Node nextFocusElement) {
        if (currentMappingTextField == null) {
            return;
        }

        // Stored in the field so the MAPPING_CREATED callback, which runs later, knows where to
        // move focus.
        this.nextFocusElement = nextFocusElement;

        OverlayManager overlayManager = OverlayManager.getInstance();
        LoadingDataTrampoline.getInstance()
                .publishData(getLoadingTextForMappingKey(gamepadMappingKey));
        overlayManager.hideOverlay(OverlayType.TOAST);
        overlayManager.showOverlay(OverlayType.LOADING);

        gamepadSettingsViewModel.setWaitingForInputState(true, gamepadMappingKey);

        currentMappingTimeline = new Timeline(
                new KeyFrame(Duration.millis(5000), event -> {
                    overlayManager.hideOverlay(OverlayType.TOAST);
                    overlayManager.hideOverlay(OverlayType.LOADING);

                    currentMappingTimeline = null;

                    gamepadSettingsViewModel.setWaitingForInputState(false, gamepadMappingKey);
                })
        );
        currentMappingTimeline.play();
    }

    /**
     * Only requests the removal here; the field text and the entry are updated in the
     * MAPPING_DELETED callback.
     */
    private void deleteListeningForMapping(GamepadMappingKey gamepadMappingKey, Node nextFocusElement) {
        if (currentMappingTextField == null) {
            return;
        }

        this.nextFocusElement = nextFocusElement;
        gamepadSettingsViewModel.handleRemoveMapping(gamepadMappingKey);
    }

    private String getLoadingTextForMappingKey(GamepadMappingKey gamepadMappingKey) {
        // The four joystick keys get a prompt naming the stick and the direction. For example,
        // RIGHT_JOYSTICK_UP selects the mappingRight string and the up arrow, and both are
        // formatted into waitingForGamepadInputJoystick.
        if (GamepadMappingKey.LEFT_JOYSTICK_UP.equals(gamepadMappingKey)
                || GamepadMappingKey.LEFT_JOYSTICK_RIGHT.equals(gamepadMappingKey)
                || GamepadMappingKey.RIGHT_JOYSTICK_UP.equals(gamepadMappingKey)
                || GamepadMappingKey.RIGHT_JOYSTICK_RIGHT.equals(gamepadMappingKey)) {
            String joystick;
            if (GamepadMappingKey.LEFT_JOYSTICK_UP.equals(gamepadMappingKey)
                    || GamepadMappingKey.LEFT_JOYSTICK_RIGHT.equals(gamepadMappingKey)) {
                joystick = LocalizationManager.getString("mappingLeft");
            } else {
                joystick = LocalizationManager.getString("mappingRight");
            }

            String direction;
            if (GamepadMappingKey.LEFT_JOYSTICK_UP.equals(gamepadMappingKey)
                    || GamepadMappingKey.RIGHT_JOYSTICK_UP.equals(gamepadMappingKey)) {
                direction = UP;
            } else {
                direction = RIGHT;
            }

            return LocalizationManager.getString("waitingForGamepadInputJoystick",
                    joystick,
                    direction);
        } else {
            // Every other key uses its display text from AppUtil inside the generic waiting
            // prompt.
            String gamepadMappingString = AppUtil.getTextForGamepadMappingKey(gamepadMappingKey);
            return LocalizationManager.getString("waitingForGamepadInput", gamepadMappingString);
        }
    }

    /**
     * Sums the heights of the header label, cancel row, controller info block and checkbox block,
     * the area shown above the fields. For example, heights of 40, 48, 70 and 90 give an offset of
     * 248 for scrollToSettingSection.
     */
    private double getScrollHeightOffset() {
        return headerLabel.getBoundsInLocal()
                       .getHeight()
                + cancelButtonContainer.getBoundsInLocal()
                .getHeight()
                + mappingControllerInfoWrapper.getBoundsInLocal()
                .getHeight()
                + mappingCheckboxInfoWrapper.getBoundsInLocal()
                .getHeight();
    }

    /**
     * Refreshes every field from the view model; it runs each time the view becomes visible, so
     * stale text from a previous device is overwritten.
     */
    private void setTextFieldsValues() {
        configureTextFieldTextMappingValue(textFieldCircle, GamepadMappingKey.CIRCLE);
        configureTextFieldTextMappingValue(textFieldCross, GamepadMappingKey.CROSS);
        configureTextFieldTextMappingValue(textFieldTriangle, GamepadMappingKey.TRIANGLE);
        configureTextFieldTextMappingValue(textFieldSquare, GamepadMappingKey.SQUARE);

        configureTextFieldTextMappingValue(textFieldDPadRight, GamepadMappingKey.D_PAD_RIGHT);
        configureTextFieldTextMappingValue(textFieldDPadLeft, GamepadMappingKey.D_PAD_LEFT);
        configureTextFieldTextMappingValue(textFieldDPadDown, GamepadMappingKey.D_PAD_DOWN);
        configureTextFieldTextMappingValue(textFieldDPadUp, GamepadMappingKey.D_PAD_UP);

        configureTextFieldTextMappingValue(textFieldLeftJoystickRight, GamepadMappingKey.LEFT_JOYSTICK_RIGHT);
        configureTextFieldTextMappingValue(textFieldLeftJoystickUp, GamepadMappingKey.LEFT_JOYSTICK_UP);
        configureTextFieldTextMappingValue(textFieldRightJoystickRight, GamepadMappingKey.RIGHT_JOYSTICK_RIGHT);
        configureTextFieldTextMappingValue(textFieldRightJoystickUp, GamepadMappingKey.RIGHT_JOYSTICK_UP);

        configureTextFieldTextMappingValue(textFieldR1, GamepadMappingKey.R1);
        configureTextFieldTextMappingValue(textFieldL1, GamepadMappingKey.L1);
        configureTextFieldTextMappingValue(textFieldR2, GamepadMappingKey.R2);
        configureTextFieldTextMappingValue(textFieldL2, GamepadMappingKey.L2);
        configureTextFieldTextMappingValue(textFieldR3, GamepadMappingKey.R3);
        configureTextFieldTextMappingValue(textFieldL3, GamepadMappingKey.L3);

        configureTextFieldTextMappingValue(textFieldShare, GamepadMappingKey.SHARE);
        configureTextFieldTextMappingValue(textFieldOptions, GamepadMappingKey.OPTIONS);
        configureTextFieldTextMappingValue(textFieldPs, GamepadMappingKey.PS);

        configureTextFieldTextMappingValue(textFieldTouchpad, GamepadMappingKey.TOUCHPAD);
        configureTextFieldTextMappingValue(textFieldTouchpadSwipeUp, GamepadMappingKey.TOUCHPAD_SWIPE_UP);
        configureTextFieldTextMappingValue(textFieldTouchpadSwipeRight, GamepadMappingKey.TOUCHPAD_SWIPE_RIGHT);
        configureTextFieldTextMappingValue(textFieldTouchpadSwipeDown, GamepadMappingKey.TOUCHPAD_SWIPE_DOWN);
        configureTextFieldTextMappingValue(textFieldTouchpadSwipeLeft, GamepadMappingKey.TOUCHPAD_SWIPE_LEFT);
        configureTextFieldTextMappingValue(textFieldTouchpadTapRight, GamepadMappingKey.TOUCHPAD_TAP_RIGHT);
        configureTextFieldTextMappingValue(textFieldTouchpadTapCenter, GamepadMappingKey.TOUCHPAD_TAP_CENTER);
        configureTextFieldTextMappingValue(textFieldTouchpadTapLeft, GamepadMappingKey.TOUCHPAD_TAP_LEFT);

        configureTextFieldTextMappingValue(textFieldMicrophone, GamepadMappingKey.MICROPHONE);
        configureTextFieldTextMappingValue(textFieldExitStream, GamepadMappingKey.EXIT_STREAM);
        configureTextFieldTextMappingValue(textFieldAspectRatio, GamepadMappingKey.ASPECT_RATIO);
    }

    /*
     *
     * INIT GUI COMPONENTS
     *
     */
    private void initLocalization() {
        headerLabel.setText(LocalizationManager.getString("gamepadMappingSettingsTitle"));
        cancelButtonLabel.setText(LocalizationManager.getString("cancel"));
        // The cross and circle symbols are passed as format arguments to the info text.
        mappingInfoLabel.setText(LocalizationManager.getString("gamepadMappingAreaWrapperTitle",
                String.valueOf('\u00D7'),
                String.valueOf('\u25EF')));
        checkboxFullMappingLabel.setText(LocalizationManager.getString("performFullMapping"));
        checkboxFullMappingLabelSummary.setText(LocalizationManager.getString("performFullMappingSummary"));
        controllerGuidLabel.setText(LocalizationManager.getString("gamepadMappingControllerGuid"));
        controllerNameLabel.setText(LocalizationManager.getString("gamepadMappingControllerName"));
        circleLabel.setText(LocalizationManager.getString("circleText"));
        crossLabel.setText(LocalizationManager.getString("crossText"));
        triangleLabel.setText(LocalizationManager.getString("triangleText"));
        squareLabel.setText(LocalizationManager.getString("squareText"));
        dPadRightLabel.setText(LocalizationManager.getString("dPadRightText"));
        dPadLeftLabel.setText(LocalizationManager.getString("dPadLeftText"));
        dPadDownLabel.setText(LocalizationManager.getString("dPadDownText"));
        dPadUpLabel.setText(LocalizationManager.getString("dPadUpText"));
        leftJoystickRightLabel.setText(LocalizationManager.getString("leftJoystickRightText"));
        leftJoystickUpLabel.setText(LocalizationManager.getString("leftJoystickUpText"));
        rightJoystickRightLabel.setText(LocalizationManager.getString("rightJoystickRightText"));
        rightJoystickUpLabel.setText(LocalizationManager.getString("rightJoystickUpText"));
        r1Label.setText(LocalizationManager.getString("r1Text"));
        l1Label.setText(LocalizationManager.getString("l1Text"));
        r2Label.setText(LocalizationManager.getString("r2Text"));
        l2Label.setText(LocalizationManager.getString("l2Text"));
        r3Label.setText(LocalizationManager.getString("r3Text"));
        l3Label.setText(LocalizationManager.getString("l3Text"));
        shareLabel.setText(LocalizationManager.getString("shareText"));
        optionsLabel.setText(LocalizationManager.getString("optionsText"));
        psLabel.setText(LocalizationManager.getString("psText"));
        touchpadLabel.setText(LocalizationManager.getString("touchpadText"));
        touchpadSwipeUpLabel.setText(LocalizationManager.getString("touchpadSwipeUpText"));
        touchpadSwipeRightLabel.setText(LocalizationManager.getString("touchpadSwipeRightText"));
        touchpadSwipeDownLabel.setText(LocalizationManager.getString("touchpadSwipeDownText"));
        touchpadSwipeLeftLabel.setText(LocalizationManager.getString("touchpadSwipeLeftText"));
        touchpadTapRightLabel.setText(LocalizationManager.getString("touchpadTapRightText"));
        touchpadTapCenterLabel.setText(LocalizationManager.getString("touchpadTapCenterText"));
        touchpadTapLeftLabel.setText(LocalizationManager.getString("touchpadTapLeftText"));
        microphoneLabel.setText(LocalizationManager.getString("microphoneMappingText"));
        exitStreamLabel.setText(LocalizationManager.getString("exitStreamMappingText"));
        aspectRatioLabel.setText(LocalizationManager.getString("aspectRatioMappingText"));
        saveButton.setText(LocalizationManager.getString("saveGamepadButtonMappingTitle"));
        resetButton.setText(LocalizationManager.getString("resetGamepadButtonMappingTitle"));
    }

    private void initGamepadMappingInfoLabels() {
        // Bound rather than set once, so the labels follow the view model when it switches
        // devices.
        controllerGuidValueLabel.textProperty()
                .bind(gamepadSettingsViewModel.deviceGuidProperty());
        controllerNameValueLabel.textProperty()
                .bind(gamepadSettingsViewModel.deviceNameProperty());
    }

    private void initMappingCheckbox() {
        // Bidirectional binding keeps the checkbox and fullMappingProperty in step;
        // MAPPING_CREATED reads the flag through isFullMappingEnabled.
        checkboxFullMapping.selectedProperty()
                .bindBidirectional(gamepadSettingsViewModel.fullMappingProperty());
        checkboxFullMapping.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // UP and DOWN both scroll to the top, since the cancel row and the circle field sit at
            // the top of the view next to the checkbox.
            if (event.getCode() == KeyCode.UP) {
                cancelButtonContainer.requestFocus();
                ScrollPaneUtil.scrollToTop(settingsScrollPane);

                event.consume();
            } else if (event.getCode()
                    .equals(KeyCode.DOWN)) {
                textFieldCircle.requestFocus();
                ScrollPaneUtil.scrollToTop(settingsScrollPane);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();

                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxFullMapping.setSelected(!checkboxFullMapping.isSelected());
            }
        });
    }

    /**
     * Registers every focusable node under SETTING_VIEW so the dialog buttons can restore focus to
     * whichever one was last focused.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxFullMapping);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldCircle);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTriangle);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldDPadRight);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldDPadDown);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldLeftJoystickRight);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldRightJoystickRight);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldR1);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldR2);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldR3);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldShare);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldPs);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldCross);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldSquare);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldDPadLeft);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldDPadUp);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldLeftJoystickUp);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldRightJoystickUp);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldL1);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldL2);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldL3);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldOptions);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpad);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadSwipeUp);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadSwipeRight);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadSwipeDown);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadSwipeLeft);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadTapRight);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadTapCenter);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldTouchpadTapLeft);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldMicrophone);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldExitStream);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, textFieldAspectRatio);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, cancelButtonContainer);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, saveButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }

    private void initTextFields() {
        // Fields form a two-column grid read row by row: for example, Circle goes RIGHT to Cross
        // and DOWN to Triangle, and Cross goes RIGHT to Triangle and LEFT back to Circle.
        // Left-column fields send LEFT to the parent entry node, and the RIGHT target is also the
        // next field in the full-mapping chain.
        configureTextField(textFieldCircle, checkboxFullMapping, textFieldTriangle, parentSettingEntryNode, textFieldCross, GamepadMappingKey.CIRCLE);
        configureTextField(textFieldCross, checkboxFullMapping, textFieldSquare, textFieldCircle, textFieldTriangle, GamepadMappingKey.CROSS);
        configureTextField(textFieldTriangle, textFieldCircle, textFieldDPadRight, parentSettingEntryNode, textFieldSquare, GamepadMappingKey.TRIANGLE);
        configureTextField(textFieldSquare, textFieldCross, textFieldDPadLeft, textFieldTriangle, textFieldDPadRight, GamepadMappingKey.SQUARE);

        configureTextField(textFieldDPadRight, textFieldTriangle, textFieldDPadDown, parentSettingEntryNode, textFieldDPadLeft, GamepadMappingKey.D_PAD_RIGHT);
        configureTextField(textFieldDPadLeft, textFieldSquare, textFieldDPadUp, textFieldDPadRight, textFieldDPadDown, GamepadMappingKey.D_PAD_LEFT);
        configureTextField(textFieldDPadDown, textFieldDPadRight, textFieldLeftJoystickRight, parentSettingEntryNode, textFieldDPadUp, GamepadMappingKey.D_PAD_DOWN);
        configureTextField(textFieldDPadUp, textFieldDPadLeft, textFieldLeftJoystickUp, textFieldDPadDown, textFieldLeftJoystickRight, GamepadMappingKey.D_PAD_UP);

        configureTextField(textFieldLeftJoystickRight, textFieldDPadDown, textFieldRightJoystickRight, parentSettingEntryNode, textFieldLeftJoystickUp, GamepadMappingKey.LEFT_JOYSTICK_RIGHT);
        configureTextField(textFieldLeftJoystickUp, textFieldDPadUp, textFieldRightJoystickUp, textFieldLeftJoystickRight, textFieldRightJoystickRight, GamepadMappingKey.LEFT_JOYSTICK_UP);
        configureTextField(textFieldRightJoystickRight, textFieldLeftJoystickRight, textFieldR1, parentSettingEntryNode, textFieldRightJoystickUp, GamepadMappingKey.RIGHT_JOYSTICK_RIGHT);
        configureTextField(textFieldRightJoystickUp, textFieldLeftJoystickUp, textFieldL1, textFieldRightJoystickRight, textFieldR1, GamepadMappingKey.RIGHT_JOYSTICK_UP);

        configureTextField(textFieldR1, textFieldRightJoystickRight, textFieldR2, parentSettingEntryNode, textFieldL1, GamepadMappingKey.R1);
        configureTextField(textFieldL1, textFieldRightJoystickUp, textFieldL2, textFieldR1, textFieldR2, GamepadMappingKey.L1);
        configureTextField(textFieldR2, textFieldR1, textFieldR3, parentSettingEntryNode, textFieldL2, GamepadMappingKey.R2);
        configureTextField(textFieldL2, textFieldL1, textFieldL3, textFieldR2, textFieldR3, GamepadMappingKey.L2);
        configureTextField(textFieldR3, textFieldR2, textFieldShare, parentSettingEntryNode, textFieldL3, GamepadMappingKey.R3);
        configureTextField(textFieldL3, textFieldL2, textFieldOptions, textFieldR3, textFieldShare, GamepadMappingKey.L3);

        configureTextField(textFieldShare, textFieldR3, textFieldPs, parentSettingEntryNode, textFieldOptions, GamepadMappingKey.SHARE);
        configureTextField(textFieldOptions, textFieldL3, textFieldTouchpad, textFieldShare, textFieldPs, GamepadMappingKey.OPTIONS);
        configureTextField(textFieldPs, textFieldShare, textFieldTouchpadSwipeUp, parentSettingEntryNode, textFieldTouchpad, GamepadMappingKey.PS);

        configureTextField(textFieldTouchpad, textFieldOptions, textFieldTouchpadSwipeLeft, textFieldPs, textFieldTouchpadSwipeUp, GamepadMappingKey.TOUCHPAD);
        configureTextField(textFieldTouchpadSwipeUp, textFieldPs, textFieldTouchpadSwipeDown, parentSettingEntryNode, textFieldTouchpadSwipeLeft, GamepadMappingKey.TOUCHPAD_SWIPE_UP);
        configureTextField(textFieldTouchpadSwipeLeft, textFieldTouchpad, textFieldTouchpadSwipeRight, textFieldTouchpadSwipeUp, textFieldTouchpadSwipeDown, GamepadMappingKey.TOUCHPAD_SWIPE_LEFT);
        configureTextField(textFieldTouchpadSwipeDown, textFieldTouchpadSwipeUp, textFieldTouchpadTapRight, parentSettingEntryNode, textFieldTouchpadSwipeRight, GamepadMappingKey.TOUCHPAD_SWIPE_DOWN);
        configureTextField(textFieldTouchpadSwipeRight, textFieldTouchpadSwipeLeft, textFieldTouchpadTapCenter, textFieldTouchpadSwipeDown, textFieldTouchpadTapRight, GamepadMappingKey.TOUCHPAD_SWIPE_RIGHT);
        configureTextField(textFieldTouchpadTapRight, textFieldTouchpadSwipeDown, textFieldTouchpadTapLeft, parentSettingEntryNode, textFieldTouchpadTapCenter, GamepadMappingKey.TOUCHPAD_TAP_RIGHT);
        configureTextField(textFieldTouchpadTapCenter, textFieldTouchpadSwipeRight, textFieldExitStream, textFieldTouchpadTapRight, textFieldTouchpadTapLeft, GamepadMappingKey.TOUCHPAD_TAP_CENTER);
        // TapLeft has no right neighbour, so both DOWN and RIGHT lead to Microphone.
        configureTextField(textFieldTouchpadTapLeft, textFieldTouchpadTapRight, textFieldMicrophone, parentSettingEntryNode, textFieldMicrophone, GamepadMappingKey.TOUCHPAD_TAP_LEFT);

        configureTextField(textFieldMicrophone, textFieldTouchpadTapLeft, textFieldAspectRatio, parentSettingEntryNode, textFieldExitStream, GamepadMappingKey.MICROPHONE);
        configureTextField(textFieldExitStream, textFieldTouchpadTapCenter, saveButton, textFieldMicrophone, textFieldAspectRatio, GamepadMappingKey.EXIT_STREAM);
        // AspectRatio is last in the chain; its RIGHT target is saveButton, which makes
        // MAPPING_CREATED end the waiting state after mapping it.
        configureTextField(textFieldAspectRatio, textFieldMicrophone, saveButton, parentSettingEntryNode, saveButton, GamepadMappingKey.ASPECT_RATIO);
    }

    private void initButtons() {
        FocusManager focusManager = FocusManager.getInstance();

        // A click on the inner cancelButton or ENTER on the focused container both cancel mapping.
        focusManager.setOnClickAndEnterListener(
                cancelButtonContainer,
                FocusManager.clicksOn(cancelButton, event -> handleCancelMapping()),
                event -> handleCancelMapping());
        // The cancel row has no field above it; DOWN goes to the checkbox and scrolls to the top.
        cancelButtonContainer.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();

                event.consume();
            } else if (event.getCode() == KeyCode.DOWN) {
                checkboxFullMapping.requestFocus();
                ScrollPaneUtil.scrollToTop(settingsScrollPane);

                event.consume();
            }
        });

        // Clicking or pressing ENTER on save only opens the confirmation dialog; nothing is stored
        // until "yes".
        focusManager.setOnClickAndEnterListener(saveButton, event -> showSaveConfirmationDialog(), event -> showSaveConfirmationDialog());
        // From save, LEFT leaves to the parent entry, RIGHT moves to reset and UP returns to the
        // last field; none of these scroll.
        saveButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();

                event.consume();
            } else if (event.getCode() == KeyCode.RIGHT) {
                resetButton.requestFocus();

                event.consume();
            } else if (event.getCode() == KeyCode.UP) {
                textFieldAspectRatio.requestFocus();

                event.consume();
            }
        });

        focusManager.setOnClickAndEnterListener(resetButton, event -> showResetConfirmationDialog(), event -> showResetConfirmationDialog());
        // Reset sits to the right of save, so LEFT goes back to save and UP goes to the
        // exit-stream field above it.
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                saveButton.requestFocus();

                event.consume();
            } else if (event.getCode() == KeyCode.UP) {
                textFieldExitStream.requestFocus();

                event.consume();
            }
        });
    }


    /*
     *
     * VISIBILITY EVENT LISTENER
     *
     */
    private void initVisibilityListener() {
        // Hiding sets the mapping state to OFF and drops the entry, which disables the callbacks.
        // Showing sets it to ON, takes the entry from the view model and refills the fields. Focus
        // is deferred with runLater so it runs after the current visibility change has been
        // processed.
        this.visibleProperty()
                .addListener((observableValue, oldValue, newValue) -> {
                    if (!newValue) {
                        gamepadSettingsViewModel.gamepadMappingStateProperty()
                                .set(GamepadSettingsViewModel.GamepadMappingState.OFF);
                        currentGamepadMappingEntry = null;

                        return;
                    }

                    gamepadSettingsViewModel.gamepadMappingStateProperty()
                            .set(GamepadSettingsViewModel.GamepadMappingState.ON);
                    currentGamepadMappingEntry = gamepadSettingsViewModel.getGamepadEntry();

                    setTextFieldsValues();
                    Platform.runLater(this::focusDefaultNode);
                });
    }


    /*
     *
     * ViewModel MAPPING EVENT CALLBACKS
     *
     */
    private void initMappingEventCallbacks() {
        // Runs when the view model reports a captured input. The waiting state stays on only in
        // full-mapping mode while the next node is not saveButton. For example, mapping Circle
        // with full mapping on targets Cross, so waiting stays true; mapping AspectRatio targets
        // save, so it becomes false. The loading overlay is hidden before any guard.
        gamepadSettingsViewModel.subscribe("MAPPING_CREATED", (key, payload) -> {
            boolean fullMappingEnabled = gamepadSettingsViewModel.isFullMappingEnabled();
            boolean waitForInputState = fullMappingEnabled && !Objects.equals(nextFocusElement, saveButton);
            gamepadSettingsViewModel.setWaitingForInputState(waitForInputState, null);

            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

            // Any failed guard returns early, leaving the field, the entry and the running timeout
            // untouched.
            if (payload.length != 1) {
                return;
            }

            if (currentMappingTextField == null) {
                return;
            }

            if (nextFocusElement == null) {
                return;
            }

            if (currentGamepadMappingEntry == null) {
                return;
            }

            if (!(payload[0] instanceof GamepadSettingsViewModel.GamepadMappedButtonEvent)
                    && !(payload[0] instanceof GamepadSettingsViewModel.GamepadMappedAxisEvent)) {
                return;
            }

            String value;
            // A button capture records its indices for the key and drops any axis mapping for the
            // same key, so each key keeps only one kind of binding.
            if (payload[0] instanceof GamepadSettingsViewModel.GamepadMappedButtonEvent buttonEvent) {
                value = buttonEvent.getButtonIndicesAsString();

                GamepadMappingKey gamepadMappingKey = buttonEvent.gamepadMappingKey();
                if (gamepadMappingKey == null) {
                    return;
                }

                currentGamepadMappingEntry.addButtonMapping(new GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry(
                        gamepadMappingKey,
                        buttonEvent.buttonIndices()));

                currentGamepadMappingEntry.removeAxisMapping(gamepadMappingKey);
            } else {
                // An axis capture records the axis and its value, and removes any button mapping
                // for that key.
                GamepadSettingsViewModel.GamepadMappedAxisEvent axisEvent = ((GamepadSettingsViewModel.GamepadMappedAxisEvent) payload[0]);
                value = axisEvent.getAxisIndicesAsString();

                GamepadMappingKey gamepadMappingKey = axisEvent.gamepadMappingKey();
                if (gamepadMappingKey == null) {
                    return;
                }

                currentGamepadMappingEntry.addAxisMapping(new GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry(
                        gamepadMappingKey,
                        axisEvent.controllerAxis(),
                        axisEvent.value()));

                currentGamepadMappingEntry.removeButtonMapping(gamepadMappingKey);
            }

            // Stopping the timeout keeps it from later hiding the overlays and clearing the
            // waiting state that a chained mapping may have started.
            if (currentMappingTimeline != null) {
                currentMappingTimeline.stop();
                currentMappingTimeline = null;
            }

            nextFocusElement.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, nextFocusElement, getScrollHeightOffset());

            // The field shows the same index string that was recorded in the entry.
            currentMappingTextField.setText(value);

            // Kept in a local variable because the shared fields are cleared next, and the
            // deferred lambda runs after that.
            Node currentFocusElement = nextFocusElement;

            currentMappingTextField = null;
            nextFocusElement = null;

            if (fullMappingEnabled) {
                // Deferred so it runs after this callback has cleared the shared state. The
                // synthetic ENTER then reaches the next field's key filter, which restarts
                // listening with a fresh timeout for that field's key.
                Platform.runLater(() -> {
                    // simulate an enter press on the next element to continue with its mapping
                    KeyEvent enterPressEvent = new KeyEvent(KeyEvent.KEY_PRESSED,
                            "",
                            "",
                            KeyCode.ENTER,
                            false,
                            false,
                            false,
                            false);
                    currentFocusElement.fireEvent(enterPressEvent);
                });
            }
        });

        // Handles a removal requested by BACK_SPACE or ALT. The payload must be a single
        // GamepadMappingKey; both button and axis mappings for it are removed from the entry,
        // focus moves to the next node and the field is blanked. currentMappingTextField and
        // nextFocusElement are not reset here.
        gamepadSettingsViewModel.subscribe("MAPPING_DELETED", (key, payload) -> {
            if (payload.length != 1) {
                return;
            }

            if (payload[0] instanceof GamepadMappingKey gamepadMappingKey) {
                if (nextFocusElement == null) {
                    return;
                }

                if (currentGamepadMappingEntry == null) {
                    return;
                }

                currentGamepadMappingEntry.removeButtonMapping(gamepadMappingKey);
                currentGamepadMappingEntry.removeAxisMapping(gamepadMappingKey);

                nextFocusElement.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, nextFocusElement, getScrollHeightOffset());

                // Clears the field remembered by the BACK_SPACE or ALT handler.
                currentMappingTextField.setText("");
            }
        });
    }
}
