/*
 * Builds the audio section of the settings screen from its FXML, binds each control to the view
 * model, and wires arrow-key navigation between the controls in the order buffer size, mic on
 * start, volume, fallback engine, reset. The constructor creates the view model and loads the FXML
 * with this object as code-behind and root; during that load `initialize` runs the setup steps one
 * after another. Every control change is written straight through the view model to preferences.
 * Reset first asks for confirmation through the shared dialog overlay, then restores the defaults
 * and refreshes the controls.
 */
package com.bellarex.psplay.ui.view.setting.audio;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;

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

public class AudioSettingsView extends VBox implements FxmlView<AudioSettingsViewModel>, Initializable {

    /**
     * Each view instance creates its own view model, and every save and default lookup goes
     * through it.
     */
    private final AudioSettingsViewModel audioSettingsViewModel;
    /**
     * Node supplied by the caller; it receives focus when the user presses Left on a control in
     * this view.
     */
    private final Node parentSettingEntryNode;

    @FXML
    ScrollPane settingsScrollPane;
    @FXML
    Label headerLabel;
    @FXML
    Label audioBufferSizeLabel;
    @FXML
    DropDownBox<String> comboBoxAudioBufferSize;
    @FXML
    Label audioBufferSizeLabelSummary;
    @FXML
    Label micEnabledOnStartLabel;
    @FXML
    CheckBox checkboxMicEnabledOnStart;
    @FXML
    Label micEnabledOnStartLabelSummary;
    @FXML
    Label audioVolumeLabel;
    @FXML
    DropDownBox<String> comboBoxAudioVolume;
    @FXML
    Label audioVolumeLabelSummary;
    @FXML
    Label fallbackAudioEngineLabel;
    @FXML
    CheckBox checkboxFallbackAudioEngine;
    @FXML
    Label fallbackAudioEngineLabelSummary;
    @FXML
    Button resetButton;

    public AudioSettingsView(Node parentSettingEntryNode) {
        this.parentSettingEntryNode = parentSettingEntryNode;
        this.audioSettingsViewModel = new AudioSettingsViewModel();
        // Both fields must be assigned before `load()`, because `initialize`, which runs during
        // loading, reads the view model and the parent node.
        FluentViewLoader.fxmlView(AudioSettingsView.class).viewModel(audioSettingsViewModel).codeBehind(this).root(this).resourceBundle(LocalizationManager.getResourceBundle()).load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Labels come first, then the controls. The focus listeners are added last, after every
        // control they register has been configured.
        this.initLocalization();
        this.initComboBoxes();
        this.initCheckBoxes();
        this.initScrollPane();
        this.initResetButton();
        this.initFocusManager();
    }

    private void initScrollPane() {

        // Only a gain of focus (`newValue` true) is handled. The scroll pane itself is not meant
        // to keep focus, so focus is passed back to the last control focused under SETTING_VIEW.
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {

                // Deferred so that the focus request runs after the current focus change has
                // finished, rather than from inside the focus listener.
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    public void updateValues() {

        // Only scrolls back to the top; the controls themselves are not re-read from preferences
        // here.
        settingsScrollPane.setVvalue(0);
    }

    public void initRightNavigation() {

        // Entry point when navigation moves right into this view: it focuses the topmost control
        // and scrolls its section into view.
        comboBoxAudioBufferSize.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAudioBufferSize, headerLabel);
    }

    private void showResetConfirmationDialog() {

        // The dialog content is published before the overlay is shown, so the dialog has its data
        // when it opens. Both answers return focus to the last focused setting control. "Yes" then
        // also resets.
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData("resetSettings", "resetSettingsHint", false,
            new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
            }), new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
            FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
            this.resetSettings();
        }), DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void resetSettings() {


        // Preferences are reset first. The default getters below read those preferences, so they
        // now return the reset values.
        this.audioSettingsViewModel.resetSettings();

        // The drop-down shows translated text, so the key returned by the view model is passed
        // through LocalizationManager before it is set.
        comboBoxAudioBufferSize.setValue(LocalizationManager.getString(this.audioSettingsViewModel.getDefaultAudioBufferSizeValue()));
        checkboxMicEnabledOnStart.setSelected(this.audioSettingsViewModel.getDefaultIsMicEnabledOnStart());
        comboBoxAudioVolume.setValue(LocalizationManager.getString(this.audioSettingsViewModel.getDefaultAudioVolumeValue()));
        // Changing a check box fires its selection listener, which saves the same default again.
        // Nothing fires if the value is already the default.
        checkboxFallbackAudioEngine.setSelected(this.audioSettingsViewModel.getDefaultFallbackAudioEngine());
    }

    private void initLocalization() {

        headerLabel.setText(LocalizationManager.getString("audioSettingsTitle"));
        audioBufferSizeLabel.setText(LocalizationManager.getString("audioBufferSizeTitle"));
        audioBufferSizeLabelSummary.setText(LocalizationManager.getString("audioBufferSizeSummary"));
        micEnabledOnStartLabel.setText(LocalizationManager.getString("startWithMicOnTitle"));
        micEnabledOnStartLabelSummary.setText(LocalizationManager.getString("startWithMicOnSummary"));
        audioVolumeLabel.setText(LocalizationManager.getString("audioVolumeTitle"));
        audioVolumeLabelSummary.setText(LocalizationManager.getString("audioVolumeSummary"));
        fallbackAudioEngineLabel.setText(LocalizationManager.getString("fallbackAudioEngineTitle"));
        fallbackAudioEngineLabelSummary.setText(LocalizationManager.getString("fallbackAudioEngineSummary"));
        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    private void initComboBoxes() {

        // The first two runnables move focus to the control above and below. The buffer-size box
        // is the topmost control, so its "above" action does nothing. The save callback and the
        // key array let the drop-down store choices through the view model.
        ComboBoxUtil.configureSettingsComboBox(comboBoxAudioBufferSize, this.audioSettingsViewModel.getDefaultAudioBufferSizeValue(), () -> {
        }, () -> {
            checkboxMicEnabledOnStart.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxMicEnabledOnStart, headerLabel);
        }, parentSettingEntryNode::requestFocus, this.audioSettingsViewModel::saveAudioBufferSize, this.audioSettingsViewModel.getAudioBufferSizeKeyString());

        // Volume sits between the mic check box (above) and the fallback-engine check box (below).
        ComboBoxUtil.configureSettingsComboBox(comboBoxAudioVolume, this.audioSettingsViewModel.getDefaultAudioVolumeValue(), () -> {
            checkboxMicEnabledOnStart.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxMicEnabledOnStart, headerLabel);
        }, () -> {
            checkboxFallbackAudioEngine.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxFallbackAudioEngine, headerLabel);
        }, parentSettingEntryNode::requestFocus, this.audioSettingsViewModel::saveAudioVolumeMode, this.audioSettingsViewModel.getAudioVolumeKeyString());
    }

    private void initCheckBoxes() {

        // The initial value is set before the listener is attached, so loading the view does not
        // write the preference back.
        checkboxMicEnabledOnStart.setSelected(this.audioSettingsViewModel.getDefaultIsMicEnabledOnStart());
        checkboxMicEnabledOnStart.selectedProperty().addListener((observable, oldValue, newValue) -> {
            this.audioSettingsViewModel.saveMicEnabledOnStart(newValue);
        });
        // An event filter sees the key before the check box does. Consuming the arrow keys stops
        // the default focus traversal from also moving focus.
        checkboxMicEnabledOnStart.addEventFilter(KeyEvent.KEY_PRESSED, event -> {

            if (event.getCode() == KeyCode.UP) {
                comboBoxAudioBufferSize.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAudioBufferSize, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                comboBoxAudioVolume.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAudioVolume, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {

                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {

                // Flipping the selection fires the selection listener above, which saves the new
                // value.
                checkboxMicEnabledOnStart.setSelected(!checkboxMicEnabledOnStart.isSelected());
            }
        });

        checkboxFallbackAudioEngine.setSelected(this.audioSettingsViewModel.getDefaultFallbackAudioEngine());
        checkboxFallbackAudioEngine.selectedProperty().addListener((observable, oldValue, newValue) -> {
            this.audioSettingsViewModel.saveUseFallbackAudioEngine(newValue);
        });
        checkboxFallbackAudioEngine.addEventFilter(KeyEvent.KEY_PRESSED, event -> {

            if (event.getCode() == KeyCode.UP) {
                comboBoxAudioVolume.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAudioVolume, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // Down leads to the reset button, the last control in the view.
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {

                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {

                // As with the mic check box, the macOS Enter toggle saves through the selection
                // listener.
                checkboxFallbackAudioEngine.setSelected(!checkboxFallbackAudioEngine.isSelected());
            }
        });
    }

    private void initResetButton() {

        FocusManager focusManager = FocusManager.getInstance();
        // A mouse click and Enter both open the same confirmation dialog.
        focusManager.setOnClickAndEnterListener(resetButton, event -> {
            this.showResetConfirmationDialog();
        }, event -> {
            this.showResetConfirmationDialog();
        });
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {

            // Only Left is handled here; every other key keeps its default behaviour.
            if (event.getCode() == KeyCode.LEFT) {

                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    private void initFocusManager() {

        FocusManager focusManager = FocusManager.getInstance();
        // Each focusable control is registered under SETTING_VIEW, the same parent that the
        // scroll-pane listener and the dialog buttons ask FocusManager to restore focus within.
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxAudioBufferSize);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxMicEnabledOnStart);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxFallbackAudioEngine);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxAudioVolume);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }
}
