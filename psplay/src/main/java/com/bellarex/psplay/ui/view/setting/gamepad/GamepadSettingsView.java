/*
 * Builds the gamepad settings page: it loads its FXML layout into itself, fills every label with
 * localized text, seeds each checkbox and drop-down from GamepadSettingsViewModel, and writes
 * every change straight back through that view model. Which rows exist depends on three flags
 * fixed in the constructor plus a macOS check. initView, the arrow-key handlers and the focus
 * registration all branch on those same conditions, so navigation only targets rows that remain in
 * the scene. Arrow keys are caught by event filters that move focus by hand and scroll the pane to
 * the new row. The page swaps between the general settings and an embedded
 * GamepadMappingSettingsView, driven by the create-mapping button, by two view model events and by
 * the page being hidden.
 */
package com.bellarex.psplay.ui.view.setting.gamepad;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.HandheldMotionFrame;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import oshi.PlatformEnum;

public class GamepadSettingsView extends VBox implements FxmlView<GamepadSettingsViewModel>, Initializable {
    /**
     * Created in the constructor and shared with the embedded mapping view, so both pages read and
     * save settings and exchange events through one view model.
     */
    private final GamepadSettingsViewModel gamepadSettingsViewModel;
    /**
     * Assigned only in initGamepadViewContainers during initialize(), so it is null until the FXML
     * load has finished; initRightNavigation and the show methods dereference it.
     */
    private GamepadMappingSettingsView gamepadMappingSettingsView;
    /**
     * The entry in the parent settings list that receives focus whenever Left is pressed on a row
     * here; it is also handed to the mapping view.
     */
    private final Node parentSettingEntryNode;

    @FXML
    ScrollPane settingsScrollPane;
    /**
     * generalGamepadSettings and gamepadMappingSettings are the two alternative panes that the
     * show methods toggle, and settingsSection is the parent whose children initView removes per
     * platform.
     */
    @FXML
    VBox generalGamepadSettings, gamepadMappingSettings, settingsSection;
    @FXML
    Label headerLabel, createMappingLabel, createMappingLabelSummary, multiplayerLabel, multiplayerLabelSummary,
            hapticFeedbackLabel, hapticFeedbackLabelSummary, lightBarBehaviorLabel, lightBarBehaviorLabelSummary,
            rumbleLabel, rumbleLabelSummary, adaptiveTriggersLabel,
            adaptiveTriggersLabelSummary, bluetoothHapticFeedbackLabel, bluetoothHapticFeedbackSummary,
            controllerMotionSensorsLabel, controllerMotionSensorsSummary, steamTrackpadsLabel, steamTrackpadsSummary,
            hapticFeedbackRumbleIntensityLabel, hapticFeedbackRumbleIntensitySummary,
            changeLaunchPadBehaviourLabel, changeLaunchPadBehaviourSummary, advancedHandheldFeaturesLabel,
            advancedHandheldFeaturesSummary, verticalHandheldGyroModeLabel, verticalHandheldGyroModeSummary,
            dialogNavigationLabel, dialogNavigationSummary, unknownHandheldMotionMappingLabel, unknownHandheldMotionMappingSummary;
    @FXML
    Button createMappingButton, changeLaunchPadBehaviourButton;
    @FXML
    CheckBox checkboxMultiplayer, checkboxRumble, checkboxAdaptiveTriggers, checkboxBluetoothHapticFeedback,
            checkboxControllerMotionSensors, checkboxSteamTrackpads, checkboxAdvancedHandheldFeatures,
            checkboxVerticalHandheldGyroMode, checkboxDialogNavigation;
    /**
     * Drop-downs hold localized display strings; resetSettings sets them via
     * LocalizationManager.getString on the view model's values, so the stored values are
     * localization keys.
     */
    @FXML
    DropDownBox<String> comboBoxHapticFeedback, comboBoxLightBarBehavior, comboBoxHapticFeedbackRumbleIntensity, comboBoxUnknownHandheldMotionMapping;
    @FXML
    Button resetButton;
    /**
     * Row containers that initView removes or hides per platform, or that the haptic feedback mode
     * shows and hides at runtime.
     */
    @FXML
    VBox hapticFeedbackRumbleContainer, macOSSettingsContainer, advancedHandheldFeaturesContainer,
            verticalModeContainer, dialogNavigationContainer, unknownHandheldMotionContainer;

    /**
     * Computed once in the constructor and read by initView, the key handlers, focus registration
     * and reset, so all of them agree on which optional rows exist.
     */
    private final boolean useAdvancedHandheldFeatures, useDialogNavigation, useUnknownHandheldMotionMapping;

    /**
     * Set when the mapping pane is opened from the create button and cleared by the visibility
     * listener, which uses it to restore the general pane once this page is hidden.
     */
    private boolean clickedCreateMapping = false;

    public GamepadSettingsView(Node parentSettingEntryNode) {
        // True on any of the three recognized handheld devices; it keeps the advanced handheld
        // rows in the layout and wires their checkboxes.
        this.useAdvancedHandheldFeatures = SystemIdentifierUtil.isSteamDeck() || SystemIdentifierUtil.isRogAlly() || SystemIdentifierUtil.isLegionGo();
        // Dialog navigation is offered on every platform except macOS.
        this.useDialogNavigation = !PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM);
        // Example: on Windows with mountOfThisMachine() returning null this is true; on Linux or
        // macOS it is false whatever the mount lookup would return.
        this.useUnknownHandheldMotionMapping = PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && HandheldMotionFrame.mountOfThisMachine() == null;
        this.parentSettingEntryNode = parentSettingEntryNode;
        // The flags and the view model must be assigned before the load below, because loading
        // calls initialize(), which reads all of them.
        this.gamepadSettingsViewModel = new GamepadSettingsViewModel();

        // load() parses the FXML, injects the @FXML fields into this object, attaches it as root
        // and calls initialize() before returning, with labels resolved against the current
        // localization bundle.
        FluentViewLoader.fxmlView(GamepadSettingsView.class)
                .viewModel(gamepadSettingsViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // initView runs first so the rows for the platform are pruned before anything else is
        // configured; initGamepadViewContainers runs late because showGeneralGamepadSettings
        // requests focus on the already wired create button.
        initView();
        initLocalization();
        initScrollPane();
        initComboBoxes();
        initCheckBoxes();
        initButtons();
        initResetButton();
        initFocusManager();
        initGamepadViewContainers();
        initVisibilityListener();
        initGamepadMappingEvents();
    }

    private void initButtons() {
        // Click and Enter both open the mapping pane through the same handler, so mouse and
        // keyboard or gamepad activation behave alike.
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(createMappingButton, event -> handleCreateButtonMapping(), event -> handleCreateButtonMapping());
        createMappingButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Left leaves this page for the parent settings entry; consuming the event stops the
            // default focus traversal from also acting on it.
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
            // The create button is the topmost row, so Up keeps focus on it instead of letting
            // traversal escape to the header or scroll pane.
            if (event.getCode() == KeyCode.UP) {
                createMappingButton.requestFocus();
                event.consume();
            }
        });

        // Off macOS the launchpad row was removed in initView, so its button gets no listeners.
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) return;

        // Pressing the launchpad button applies the macOS long-press change immediately and
        // confirms with a toast; there is no confirmation dialog.
        focusManager.setOnClickAndEnterListener(changeLaunchPadBehaviourButton, event -> handleChangeLaunchpadBehaviour(), event -> handleChangeLaunchpadBehaviour());
        changeLaunchPadBehaviourButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    private void initScrollPane() {
        // When the scroll pane itself takes focus, focus is bounced to the row last focused in
        // SETTING_VIEW.
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Deferred so the redirect happens after the current focus change has completed,
                // not in the middle of it.
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    public void updateValues() {
        // Scrolls back to the top of the content, since 0.0 is the minimum of the scroll pane's
        // default vertical range.
        settingsScrollPane.setVvalue(0.0);
    }

    /**
     * Called when navigation moves right into this page: focus goes into the mapping pane if it is
     * showing, otherwise to the create button, which is scrolled into view.
     */
    public void initRightNavigation() {
        if (gamepadMappingSettingsView.isVisible()) {
            gamepadMappingSettingsView.focusDefaultNode();
        } else {
            createMappingButton.requestFocus();
            ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, createMappingButton);
        }
    }

    private void handleCreateButtonMapping() {
        // With no controller connected, a toast is shown and the mapping pane is never opened, so
        // clickedCreateMapping stays false.
        if (!gamepadSettingsViewModel.isAnyControllerConnected()) {
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("gamepadMappingNoGamepadConnected"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
            return;
        }

        // Marks that the mapping pane was opened from here, so hiding the page later switches back
        // to the general pane.
        clickedCreateMapping = true;

        // The pane swap is deferred until after the current click or key event has finished
        // dispatching.
        Platform.runLater(this::showGamepadMappingSettings);
    }

    private void handleChangeLaunchpadBehaviour() {
        // Applies the launchpad behaviour change at once and then announces it with a toast.
        GamepadUtil.changeMenuLongPressButtonEventsOnMacOS();
        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("macOSLaunchpadBehaviourChanged"));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    private void showResetConfirmationDialog() {
        // Publishes the dialog's content first and then shows the dialog overlay, which displays
        // it. Both No and Yes return focus to the last focused setting row, and Yes also resets.
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData("resetSettings", "resetSettingsHint",
                false, new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)),
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    // Focus is restored before the reset, so the row the user was on keeps focus
                    // while the widgets change underneath it.
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                    resetSettings();
                }), DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void handleHapticFeedbackModeUiChanges() {
        // Visibility and managed are switched together: an unmanaged node is left out of layout,
        // so the hidden rumble intensity row leaves no empty gap.
        if (gamepadSettingsViewModel.isHapticFeedbackModeSetToRumble()) {
            hapticFeedbackRumbleContainer.setVisible(true);
            hapticFeedbackRumbleContainer.setManaged(true);
        } else {
            hapticFeedbackRumbleContainer.setVisible(false);
            hapticFeedbackRumbleContainer.setManaged(false);
        }
    }

    private void resetSettings() {
        // The view model resets its stored values first; then each widget is set from the view
        // model's getters, the same getters used to seed the widgets at startup.
        gamepadSettingsViewModel.resetSettings();
        comboBoxHapticFeedback.setValue(LocalizationManager.getString(gamepadSettingsViewModel.getDefaultHapticFeedbackValue()));
        comboBoxHapticFeedbackRumbleIntensity.setValue(LocalizationManager.getString(gamepadSettingsViewModel.getDefaultHapticFeedbackVibrationIntensity()));
        comboBoxLightBarBehavior.setValue(LocalizationManager.getString(gamepadSettingsViewModel.getDefaultLightBarBehaviorValue()));
        // Setting a checkbox to a different state fires the listener from initCheckBoxes, which
        // saves that value again; if it already matches, no listener runs.
        checkboxMultiplayer.setSelected(gamepadSettingsViewModel.getDefaultMultiplayerValue());
        checkboxRumble.setSelected(gamepadSettingsViewModel.getDefaultRumbleValue());
        checkboxAdaptiveTriggers.setSelected(gamepadSettingsViewModel.getDefaultAdaptiveTriggerValue());
        checkboxBluetoothHapticFeedback.setSelected(gamepadSettingsViewModel.getDefaultBluetoothHapticFeedbackValue());
        checkboxControllerMotionSensors.setSelected(gamepadSettingsViewModel.getDefaultControllerMotionSensorsValue());
        checkboxSteamTrackpads.setSelected(gamepadSettingsViewModel.getDefaultSteamTrackpadsValue());

        // Skipped when the handheld rows were removed, since those checkboxes never received
        // listeners in initCheckBoxes.
        if (useAdvancedHandheldFeatures) {
            checkboxAdvancedHandheldFeatures.setSelected(gamepadSettingsViewModel.getDefaultAdvancedHandheldFeatures());
            checkboxVerticalHandheldGyroMode.setSelected(gamepadSettingsViewModel.getDefaultVerticalHandheldGyroMode());
        }
        // Runs on every platform because initCheckBoxes wires this checkbox unconditionally, even
        // on macOS where its row has been removed.
        checkboxDialogNavigation.setSelected(gamepadSettingsViewModel.getDefaultDialogNavigationValue());
        // The motion mapping drop-down was only configured when its row exists, so it is reset
        // only in that case.
        if (useUnknownHandheldMotionMapping) {
            comboBoxUnknownHandheldMotionMapping.setValue(LocalizationManager.getString(gamepadSettingsViewModel.getDefaultUnknownHandheldMotionMappingValue()));
        }
    }

    private void showGeneralGamepadSettings() {
        // This method and showGeneralGamepadSettings are mirror images: each shows one pane and
        // both hides and unmanages the other, so only one takes layout space.
        generalGamepadSettings.setManaged(true);
        generalGamepadSettings.setVisible(true);

        gamepadMappingSettingsView.setManaged(false);
        gamepadMappingSettingsView.setVisible(false);

        // Focus lands on the create button, the first row of the general pane.
        createMappingButton.requestFocus();
    }

    private void showGamepadMappingSettings() {
        // No focus is requested here; focus inside the mapping pane is left to that view, for
        // example through focusDefaultNode from initRightNavigation.
        gamepadMappingSettingsView.setManaged(true);
        gamepadMappingSettingsView.setVisible(true);

        generalGamepadSettings.setManaged(false);
        generalGamepadSettings.setVisible(false);
    }

    private void initView() {
        // Rows that do not apply are removed from settingsSection outright, not just hidden, so
        // they take no space and cannot be reached by traversal.
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            settingsSection.getChildren().remove(macOSSettingsContainer);
        }

        if (!useDialogNavigation) {
            settingsSection.getChildren().remove(dialogNavigationContainer);
        }

        if (!useUnknownHandheldMotionMapping) {
            settingsSection.getChildren().remove(unknownHandheldMotionContainer);
        }

        // Example: on a recognized handheld under Windows the vertical gyro row is hidden but the
        // advanced row stays; on a handheld under any other platform both rows stay.
        if (useAdvancedHandheldFeatures) {
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                verticalModeContainer.setVisible(false);
                verticalModeContainer.setManaged(false);
            }

            // Returning here keeps the advanced handheld container in the scene on handhelds.
            return;
        }

        // On every other machine the vertical row is hidden and the advanced container is removed.
        verticalModeContainer.setVisible(false);
        verticalModeContainer.setManaged(false);
        settingsSection.getChildren().remove(advancedHandheldFeaturesContainer);
    }

    private void initLocalization() {
        // Texts are looked up once during initialization, from the keys below.
        headerLabel.setText(LocalizationManager.getString("gamepadSettingsTitle"));
        createMappingLabel.setText(LocalizationManager.getString("createGamepadMappingTitle"));
        createMappingButton.setText(LocalizationManager.getString("createGamepadMappingButton"));
        createMappingLabelSummary.setText(LocalizationManager.getString("createGamepadMappingTitleSummary"));
        multiplayerLabel.setText(LocalizationManager.getString("enableMultiplayerTitle"));
        multiplayerLabelSummary.setText(LocalizationManager.getString("enableMultiplayerSummary"));
        hapticFeedbackLabel.setText(LocalizationManager.getString("enableHapticFeedbackTitle"));
        hapticFeedbackLabelSummary.setText(LocalizationManager.getString("enableHapticFeedbackSummary"));
        lightBarBehaviorLabel.setText(LocalizationManager.getString("lightBarBehaviorTitle"));
        lightBarBehaviorLabelSummary.setText(LocalizationManager.getString("lightBarBehaviorSummary"));
        rumbleLabel.setText(LocalizationManager.getString("enableGamepadRumbleTitle"));
        rumbleLabelSummary.setText(LocalizationManager.getString("enableGamepadRumbleSummary"));
        adaptiveTriggersLabel.setText(LocalizationManager.getString("adaptiveTriggersTitle"));
        adaptiveTriggersLabelSummary.setText(LocalizationManager.getString("adaptiveTriggersSummary"));
        bluetoothHapticFeedbackLabel.setText(LocalizationManager.getString("bluetoothHapticFeedbackTitle"));
        bluetoothHapticFeedbackSummary.setText(LocalizationManager.getString("bluetoothHapticFeedbackSummary"));
        controllerMotionSensorsLabel.setText(LocalizationManager.getString("controllerMotionSensorsTitle"));
        controllerMotionSensorsSummary.setText(LocalizationManager.getString("controllerMotionSensorsSummary"));
        steamTrackpadsLabel.setText(LocalizationManager.getString("steamTrackpadsTitle"));
        steamTrackpadsSummary.setText(LocalizationManager.getString("steamTrackpadsSummary"));
        hapticFeedbackRumbleIntensityLabel.setText(LocalizationManager.getString("hapticFeedbackRumbleIntensityTitle"));
        hapticFeedbackRumbleIntensitySummary.setText(LocalizationManager.getString("hapticFeedbackRumbleIntensitySummary"));
        advancedHandheldFeaturesLabel.setText(LocalizationManager.getString("advancedHandheldFeaturesTitle"));
        advancedHandheldFeaturesSummary.setText(LocalizationManager.getString("advancedHandheldFeaturesSummary"));
        verticalHandheldGyroModeLabel.setText(LocalizationManager.getString("verticalHandheldGyroModeTitle"));
        verticalHandheldGyroModeSummary.setText(LocalizationManager.getString("verticalHandheldGyroModeSummary"));
        dialogNavigationLabel.setText(LocalizationManager.getString("dialogGamepadNavigationTitle"));
        dialogNavigationSummary.setText(LocalizationManager.getString("dialogGamepadNavigationSummary"));
        changeLaunchPadBehaviourLabel.setText(LocalizationManager.getString("macOSLaunchpadSettings"));
        changeLaunchPadBehaviourButton.setText(LocalizationManager.getString("macOSChangeLaunchpadBehaviour"));
        changeLaunchPadBehaviourSummary.setText(LocalizationManager.getString("macOSLaunchpadSettingsSummary"));
        unknownHandheldMotionMappingLabel.setText(LocalizationManager.getString("unknownHandheldMotionMappingTitle"));
        unknownHandheldMotionMappingSummary.setText(LocalizationManager.getString("unknownHandheldMotionMappingSummary"));
        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    private void initComboBoxes() {
        // The first runnable moves focus up, the second down, and the third
        // (parentSettingEntryNode) handles Left. The consumer receives the chosen value, and the
        // last argument supplies the available choices.
        ComboBoxUtil.configureSettingsComboBox(comboBoxHapticFeedback, gamepadSettingsViewModel.getDefaultHapticFeedbackValue(), () -> {
            checkboxMultiplayer.requestFocus();
            ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxMultiplayer);
        }, () -> {
            // Down skips the rumble intensity row while it is hidden, going straight to the light
            // bar drop-down.
            if (hapticFeedbackRumbleContainer.isVisible()) {
                comboBoxHapticFeedbackRumbleIntensity.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxHapticFeedbackRumbleIntensity);
            } else {
                comboBoxLightBarBehavior.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxLightBarBehavior);
            }
        }, parentSettingEntryNode::requestFocus,
                hapticFeedbackMode -> {
                    // The mode is saved first, so handleHapticFeedbackModeUiChanges reads the new
                    // mode when deciding whether the rumble intensity row is shown.
                    gamepadSettingsViewModel.saveHapticFeedbackMode(hapticFeedbackMode);
                    handleHapticFeedbackModeUiChanges();
                }, gamepadSettingsViewModel.getHapticFeedbackKeyString());

        // The rumble intensity drop-down is only reachable while visible and sits between the
        // haptic feedback and light bar drop-downs.
        ComboBoxUtil.configureSettingsComboBox(comboBoxHapticFeedbackRumbleIntensity, gamepadSettingsViewModel.getDefaultHapticFeedbackVibrationIntensity(), () -> {
            comboBoxHapticFeedback.requestFocus();
            ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxHapticFeedback);
        }, () -> {
            comboBoxLightBarBehavior.requestFocus();
            ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxLightBarBehavior);
        }, parentSettingEntryNode::requestFocus,
                gamepadSettingsViewModel::saveHapticFeedbackVibrationIntensity, gamepadSettingsViewModel.getHapticFeedbackVibrationIntensityString());

        ComboBoxUtil.configureSettingsComboBox(comboBoxLightBarBehavior, gamepadSettingsViewModel.getDefaultLightBarBehaviorValue(), () -> {
            // Up from the light bar mirrors the haptic feedback's Down, going to rumble intensity
            // only while that row is visible.
            if (hapticFeedbackRumbleContainer.isVisible()) {
                comboBoxHapticFeedbackRumbleIntensity.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxHapticFeedbackRumbleIntensity);
            } else {
                comboBoxHapticFeedback.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxHapticFeedback);
            }
        }, () -> {
            checkboxRumble.requestFocus();
            ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxRumble);
        }, parentSettingEntryNode::requestFocus,
                gamepadSettingsViewModel::saveLightBarBehaviorMode, gamepadSettingsViewModel.getLightBarBehaviorKeyString());

        // Applies the rumble row visibility for the mode loaded at startup, since the save
        // callback above only runs on later changes.
        handleHapticFeedbackModeUiChanges();

        // Example: this is true only on Windows, where useDialogNavigation is also true, so the
        // dialog navigation checkbox targeted by Up is always present when this drop-down is.
        if (useUnknownHandheldMotionMapping) {
            ComboBoxUtil.configureSettingsComboBox(comboBoxUnknownHandheldMotionMapping, gamepadSettingsViewModel.getDefaultUnknownHandheldMotionMappingValue(), () -> {
                checkboxDialogNavigation.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxDialogNavigation);
            }, () -> {
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, resetButton);
            }, parentSettingEntryNode::requestFocus, gamepadSettingsViewModel::saveUnknownHandheldMotionMapping, gamepadSettingsViewModel.getUnknownHandheldMotionMappingKeyStrings());
        }
    }

    private void initCheckBoxes() {
        // Each checkbox is seeded before its listener is added, so loading the stored value does
        // not trigger a redundant save.
        checkboxMultiplayer.setSelected(gamepadSettingsViewModel.getDefaultMultiplayerValue());
        checkboxMultiplayer.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveMultiplayer(newValue);
        });
        // Filters run before the checkbox's own key handling, so consuming Up, Down and Left
        // replaces default traversal with an explicit row order. Enter on macOS toggles the
        // checkbox by hand and is not consumed.
        checkboxMultiplayer.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Up from the first checkbox goes back to the create button at the top of the page.
            if (event.getCode() == KeyCode.UP) {
                createMappingButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, createMappingButton);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                comboBoxHapticFeedback.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxHapticFeedback);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxMultiplayer.setSelected(!checkboxMultiplayer.isSelected());
            }
        });

        // Rumble follows the light bar drop-down; its Up goes there, and the drop-down's Down
        // callback comes back here.
        checkboxRumble.setSelected(gamepadSettingsViewModel.getDefaultRumbleValue());
        checkboxRumble.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveRumble(newValue);
        });
        checkboxRumble.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxLightBarBehavior.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, comboBoxLightBarBehavior);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxAdaptiveTriggers.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxAdaptiveTriggers);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxRumble.setSelected(!checkboxRumble.isSelected());
            }
        });

        // Adaptive triggers sit between rumble and Bluetooth haptic feedback in the Up/Down chain.
        checkboxAdaptiveTriggers.setSelected(gamepadSettingsViewModel.getDefaultAdaptiveTriggerValue());
        checkboxAdaptiveTriggers.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveAdaptiveTriggers(newValue);
        });
        checkboxAdaptiveTriggers.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxRumble.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxRumble);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxBluetoothHapticFeedback.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxBluetoothHapticFeedback);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxAdaptiveTriggers.setSelected(!checkboxAdaptiveTriggers.isSelected());
            }
        });

        // Bluetooth haptic feedback sits between adaptive triggers and the controller motion
        // sensors.
        checkboxBluetoothHapticFeedback.setSelected(gamepadSettingsViewModel.getDefaultBluetoothHapticFeedbackValue());
        checkboxBluetoothHapticFeedback.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveBluetoothHapticFeedback(newValue);
        });
        checkboxBluetoothHapticFeedback.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxAdaptiveTriggers.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxAdaptiveTriggers);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxControllerMotionSensors.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxControllerMotionSensors);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxBluetoothHapticFeedback.setSelected(!checkboxBluetoothHapticFeedback.isSelected());
            }
        });

        checkboxControllerMotionSensors.setSelected(gamepadSettingsViewModel.getDefaultControllerMotionSensorsValue());
        checkboxControllerMotionSensors.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveControllerMotionSensors(newValue);

            // After saving, the view model reports whether a restart is needed, and only then is a
            // toast shown, using the "languageRestartRequired" key with false as its second
            // argument.
            if (gamepadSettingsViewModel.isRestartRequiredForControllerMotionSensors()) {
                // Deferred so the toast overlay is shown after the checkbox's property change has
                // finished propagating.
                Platform.runLater(() -> {
                    ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("languageRestartRequired", false));
                    OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                });
            }
        });
        checkboxControllerMotionSensors.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxBluetoothHapticFeedback.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxBluetoothHapticFeedback);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxSteamTrackpads.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxSteamTrackpads);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxControllerMotionSensors.setSelected(!checkboxControllerMotionSensors.isSelected());
            }
        });

        // The trackpad row is the last row present on every platform, so its Down handling
        // branches to whichever row follows.
        checkboxSteamTrackpads.setSelected(gamepadSettingsViewModel.getDefaultSteamTrackpadsValue());
        checkboxSteamTrackpads.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveSteamTrackpads(newValue);
        });
        checkboxSteamTrackpads.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxControllerMotionSensors.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxControllerMotionSensors);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // Example: on macOS Down goes to the launchpad button; on a handheld elsewhere it
                // goes to the advanced features checkbox; otherwise to dialog navigation or reset
                // through focusSettingBelowTheHandheldOnes.
                if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                    changeLaunchPadBehaviourButton.requestFocus();
                    ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, changeLaunchPadBehaviourButton);
                } else if (useAdvancedHandheldFeatures) {
                    checkboxAdvancedHandheldFeatures.requestFocus();
                    ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxAdvancedHandheldFeatures);
                } else {
                    focusSettingBelowTheHandheldOnes();
                }
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxSteamTrackpads.setSelected(!checkboxSteamTrackpads.isSelected());
            }
        });

        // These two checkboxes are wired only when their rows exist; resetSettings and
        // initFocusManager check the same flag.
        if (useAdvancedHandheldFeatures) {
            checkboxAdvancedHandheldFeatures.setSelected(gamepadSettingsViewModel.getDefaultAdvancedHandheldFeatures());
            checkboxAdvancedHandheldFeatures.selectedProperty().addListener((observable, oldValue, newValue) -> {
                gamepadSettingsViewModel.saveAdvancedHandheldFeatures(newValue);
            });
            checkboxAdvancedHandheldFeatures.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    checkboxSteamTrackpads.requestFocus();
                    ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxSteamTrackpads);
                    event.consume();
                } else if (event.getCode().equals(KeyCode.DOWN)) {
                    // The vertical gyro row is hidden on Windows handhelds, so Down jumps past it
                    // there.
                    if (verticalModeContainer.isVisible()) {
                        checkboxVerticalHandheldGyroMode.requestFocus();
                        ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxVerticalHandheldGyroMode);
                    } else {
                        focusSettingBelowTheHandheldOnes();
                    }
                    event.consume();
                } else if (event.getCode() == KeyCode.LEFT) {
                    parentSettingEntryNode.requestFocus();
                    event.consume();
                } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                    // on macOS, Enter toggles the checkbox manually
                    checkboxAdvancedHandheldFeatures.setSelected(!checkboxAdvancedHandheldFeatures.isSelected());
                }
            });

            // The vertical gyro checkbox is reachable only when visible, because the advanced
            // checkbox's Down checks verticalModeContainer.isVisible().
            checkboxVerticalHandheldGyroMode.setSelected(gamepadSettingsViewModel.getDefaultVerticalHandheldGyroMode());
            checkboxVerticalHandheldGyroMode.selectedProperty().addListener((observable, oldValue, newValue) -> {
                gamepadSettingsViewModel.saveVerticalHandheldGyroMode(newValue);
            });
            checkboxVerticalHandheldGyroMode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    checkboxAdvancedHandheldFeatures.requestFocus();
                    ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, checkboxAdvancedHandheldFeatures);
                    event.consume();
                } else if (event.getCode().equals(KeyCode.DOWN)) {
                    // The vertical gyro row is the last handheld row, so Down continues below the
                    // handheld block.
                    focusSettingBelowTheHandheldOnes();
                    event.consume();
                } else if (event.getCode() == KeyCode.LEFT) {
                    parentSettingEntryNode.requestFocus();
                    event.consume();
                } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                    // on macOS, Enter toggles the checkbox manually
                    checkboxVerticalHandheldGyroMode.setSelected(!checkboxVerticalHandheldGyroMode.isSelected());
                }
            });
        }

        // Wired on every platform, including macOS where initView removed its row; nothing on
        // macOS navigates to it.
        checkboxDialogNavigation.setSelected(gamepadSettingsViewModel.getDefaultDialogNavigationValue());
        checkboxDialogNavigation.selectedProperty().addListener((observable, oldValue, newValue) -> {
            gamepadSettingsViewModel.saveDialogNavigation(newValue);
        });
        checkboxDialogNavigation.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                // Up resolves the row above at key time through settingAboveDialogNavigation,
                // which mirrors the Down paths that lead here.
                Node previous = settingAboveDialogNavigation();
                previous.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, previous);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // Down goes to the motion mapping drop-down when that row exists, otherwise
                // straight to the reset button.
                Node below = useUnknownHandheldMotionMapping ? comboBoxUnknownHandheldMotionMapping : resetButton;
                below.requestFocus();
                ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, below);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // on macOS, Enter toggles the checkbox manually
                checkboxDialogNavigation.setSelected(!checkboxDialogNavigation.isSelected());
            }
        });
    }

    /**
     * Moves focus below the handheld rows, to dialog navigation or reset. Skipping the motion
     * mapping drop-down is consistent: dialog navigation is absent only on macOS, where that
     * drop-down never exists.
     */
    private void focusSettingBelowTheHandheldOnes() {
        Node below = useDialogNavigation ? checkboxDialogNavigation : resetButton;
        below.requestFocus();
        ScrollPaneUtil.scrollToSettingSectionInContent(settingsScrollPane, below);
    }

    /**
     * Returns the row that leads down into dialog navigation. Example: handheld under Windows
     * gives the advanced checkbox, because the vertical row is hidden; on a handheld elsewhere the
     * vertical checkbox; on macOS the launchpad button; otherwise the trackpad checkbox.
     */
    private Node settingAboveDialogNavigation() {
        if (useAdvancedHandheldFeatures) {
            return verticalModeContainer.isVisible() ? checkboxVerticalHandheldGyroMode : checkboxAdvancedHandheldFeatures;
        }

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return changeLaunchPadBehaviourButton;
        }

        return checkboxSteamTrackpads;
    }

    /**
     * The reset button only opens a confirmation dialog; the reset itself runs from the dialog's
     * Yes action.
     */
    private void initResetButton() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(resetButton, event -> showResetConfirmationDialog(), event -> showResetConfirmationDialog());
        // Only Left is intercepted; the reset button keeps default handling for Up and Down.
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    /**
     * Registers the rows under SETTING_VIEW so the focus manager can return to the last focused
     * one. The conditions mirror initView, so removed rows are never registered.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, createMappingButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxMultiplayer);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxHapticFeedback);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxHapticFeedbackRumbleIntensity);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxLightBarBehavior);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxRumble);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxAdaptiveTriggers);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxBluetoothHapticFeedback);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxControllerMotionSensors);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxSteamTrackpads);
        // The launchpad button is registered only on macOS, matching the only platform where it
        // was wired and kept in the layout.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            focusManager.addFocusListener(FocusParent.SETTING_VIEW, changeLaunchPadBehaviourButton);
        }
        if (useAdvancedHandheldFeatures) {
            focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxAdvancedHandheldFeatures);
            focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxVerticalHandheldGyroMode);
        }
        if (useDialogNavigation) {
            focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxDialogNavigation);
        }
        if (useUnknownHandheldMotionMapping) {
            focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxUnknownHandheldMotionMapping);
        }
        // The reset button is registered on every platform as the final row.
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }

    private void initGamepadViewContainers() {
        // The mapping view shares this page's scroll pane, parent entry node and view model, so it
        // scrolls in the same pane and can send quit events back through the shared view model.
        gamepadMappingSettingsView = new GamepadMappingSettingsView(settingsScrollPane, parentSettingEntryNode, gamepadSettingsViewModel);

        // Any children declared in the FXML placeholder are cleared, so the mapping view is its
        // only child.
        gamepadMappingSettings.getChildren().clear();
        gamepadMappingSettings.getChildren().add(gamepadMappingSettingsView);

        // Starts on the general pane with the mapping pane hidden and the create button focused.
        showGeneralGamepadSettings();
    }

    private void initVisibilityListener() {
        // Only reacts when the page becomes hidden, and only after the mapping pane was opened
        // from the create button.
        this.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                return;
            }

            if (!clickedCreateMapping) {
                return;
            }

            // once hidden after opening the mapping view, return to the general settings
            this.clickedCreateMapping = false;
            // Resets the flag first and then swaps panes, so the next time the page is shown it
            // starts on the general settings.
            showGeneralGamepadSettings();
        });
    }

    private void initGamepadMappingEvents() {
        // Published through the view model when the mapping pane finishes: the general pane
        // returns and the scroll pane is moved to the top.
        gamepadSettingsViewModel.subscribe("QUIT_GAMEPAD_MAPPING", (key, payload) -> {
            showGeneralGamepadSettings();
            // Deferred so the scroll to the top happens after the pane swap has been laid out.
            Platform.runLater(() -> ScrollPaneUtil.scrollToTop(settingsScrollPane));
        });

        // Same return path as a normal quit, preceded by a toast announcing that the gamepad was
        // disconnected.
        gamepadSettingsViewModel.subscribe("QUIT_GAMEPAD_MAPPING_DISCONNECTED", (key, payload) -> {
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("gamepadDisconnected"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);

            showGeneralGamepadSettings();
            // Deferred for the same reason as after a normal quit: the scroll runs once the
            // general pane is back in layout.
            Platform.runLater(() -> ScrollPaneUtil.scrollToTop(settingsScrollPane));
        });
    }
}
