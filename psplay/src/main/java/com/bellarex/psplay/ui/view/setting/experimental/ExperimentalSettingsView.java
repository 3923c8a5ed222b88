/*
 * Builds the experimental settings panel. The constructor loads the FXML with this object as both
 * root and code-behind, so the loader injects the @FXML fields and then calls initialize, which
 * wires up every control. Each control saves its change at once through the view model, and the
 * refresh-rate box also pushes the stored rate to the gamepad manager. Key filters walk a fixed
 * vertical order: key frame checkbox, refresh rate, buffer rate, window focus (macOS only), raw
 * touch (Windows only), then reset. LEFT returns focus to the parent entry node, and every control
 * is registered with the focus manager under SETTING_VIEW.
 */
package com.bellarex.psplay.ui.view.setting.experimental;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.GamepadRefreshRate;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData;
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

public class ExperimentalSettingsView extends VBox implements FxmlView<ExperiementalSettingsViewModel>, Initializable {
    private final ExperiementalSettingsViewModel experiementalSettingsViewModel;
    /**
     * This node receives focus on LEFT from every control and from the third callback of both
     * combo boxes.
     */
    private final Node parentSettingEntryNode;
    @FXML
    ScrollPane settingsScrollPane;
    @FXML
    Label headerLabel;
    @FXML
    Label requestKeyFrameLabel;
    @FXML
    CheckBox checkboxRequestKeyFrame;
    @FXML
    Label requestKeyFrameLabelSummary;
    @FXML
    Label gamepadRefreshRateLabel;
    @FXML
    DropDownBox<String> comboBoxGamepadRefreshRate;
    @FXML
    Label gamepadRefreshRateLabelSummary;
    @FXML
    Label videoBufferRateLabel;
    @FXML
    DropDownBox<String> comboBoxVideoBufferRate;
    @FXML
    javafx.scene.control.Label videoBufferLabelSummary;
    @FXML
    VBox focusStreamWindowSettingWrapper;
    @FXML
    Label forceStreamWindowFocusLabel;
    @FXML
    CheckBox checkboxForceStreamWindowFocus;
    @FXML
    Label forceStreamWindowFocusLabelSummary;
    @FXML
    VBox rawTouchInputSettingWrapper;
    @FXML
    Label rawTouchInputLabel;
    @FXML
    CheckBox checkboxRawTouchInput;
    @FXML
    Label rawTouchInputLabelSummary;
    @FXML
    Button resetButton;

    public ExperimentalSettingsView(Node parentSettingEntryNode) {
        this.parentSettingEntryNode = parentSettingEntryNode;
        experiementalSettingsViewModel = new ExperiementalSettingsViewModel();
        // The @FXML fields stay null until this load finishes, because injection and the call to
        // initialize happen inside it. Labels take their text from the LocalizationManager bundle.
        FluentViewLoader.fxmlView(ExperimentalSettingsView.class).viewModel(experiementalSettingsViewModel).codeBehind(this).root(this).resourceBundle(LocalizationManager.getResourceBundle()).load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Localization runs first. The refresh-rate and buffer-rate boxes' down handler checks
        // wrapper visibility when the key is pressed, so it sees the hiding done by the two
        // platform initializers that run after it.
        initLocalization();
        initScrollPane();
        initComboBoxes();
        initFocusStreamWindowSettings();
        initRawTouchInputSettings();
        initCheckBoxes();
        initResetButton();
        initFocusManager();
    }

    private void initScrollPane() {
        // Pass focus from the scroll pane on to the last focused setting
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Reacts only to gaining focus. runLater defers the redirect until the current focus
            // change has been processed, then hands focus to the last focused setting.
            if (newValue) {
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    public void updateValues() {
        // Resets scrolling to the top, 0 being the low end of the default vvalue range.
        settingsScrollPane.setVvalue(0);
    }

    /**
     * Used to enter the panel: focuses the first control and scrolls its section into view.
     */
    public void initRightNavigation() {
        checkboxRequestKeyFrame.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane,checkboxRequestKeyFrame,headerLabel);
    }

    private void showResetConfirmationDialog() {
        // "no" only restores focus, while "yes" restores focus and then resets. The dialog data is
        // published before the dialog overlay is shown.
        DialogDataTrampoline.getInstance().publishData(new DialogData("resetSettings", "resetSettingsHint", false, new DialogData.DialogButtonData("no", () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)), new DialogData.DialogButtonData("yes", () -> {
            FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
            resetSettings();
        }), DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * The view model writes fixed values first, then each control is set from the stored values,
     * and the combo boxes get the localized text of the key. A checkbox whose state changes fires
     * its listener, which saves the same value again. Checkboxes hidden on this platform have no
     * listener and are only set.
     */
    private void resetSettings() {
        experiementalSettingsViewModel.resetSettings();
        checkboxRequestKeyFrame.setSelected(experiementalSettingsViewModel.getDefaultRequestKeyFrameValue());
        comboBoxGamepadRefreshRate.setValue(LocalizationManager.getString(experiementalSettingsViewModel.getDefaultGamepadRefreshRateValue()));
        comboBoxVideoBufferRate.setValue(LocalizationManager.getString(experiementalSettingsViewModel.getDefaultVideoBufferRateValue()));
        checkboxForceStreamWindowFocus.setSelected(experiementalSettingsViewModel.getDefaultFocusStreamWindowValue());
        checkboxRawTouchInput.setSelected(experiementalSettingsViewModel.getDefaultRawTouchInputValue());
    }

    private void initLocalization() {
        headerLabel.setText(LocalizationManager.getString("experimentalSettingsTitle"));
        requestKeyFrameLabel.setText(LocalizationManager.getString("alwaysRequestKeyFrameTitle"));
        requestKeyFrameLabelSummary.setText(LocalizationManager.getString("alwaysRequestKeyFrameSummary"));
        gamepadRefreshRateLabel.setText(LocalizationManager.getString("gamepadRefreshRateTitle"));
        gamepadRefreshRateLabelSummary.setText(LocalizationManager.getString("gamepadRefreshRateSummary"));
        videoBufferRateLabel.setText(LocalizationManager.getString("videoFrameRateBufferTitle"));
        videoBufferLabelSummary.setText(LocalizationManager.getString("videoFrameRateBufferSummary"));
        forceStreamWindowFocusLabel.setText(LocalizationManager.getString("forceStreamWindowFocusTitle"));
        forceStreamWindowFocusLabelSummary.setText(LocalizationManager.getString("forceStreamWindowFocusSummary"));
        rawTouchInputLabel.setText(LocalizationManager.getString("rawTouchInputTitle"));
        rawTouchInputLabelSummary.setText(LocalizationManager.getString("rawTouchInputSummary"));
        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    private void initComboBoxes() {
        // The first callback focuses the key frame checkbox, the second focuses the buffer-rate
        // box, the third focuses the parent node, and the fourth saves the chosen key. The initial
        // value and item list are keys from the view model.
        ComboBoxUtil.configureSettingsComboBox(comboBoxGamepadRefreshRate, experiementalSettingsViewModel.getDefaultGamepadRefreshRateValue(), () -> {
            checkboxRequestKeyFrame.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxRequestKeyFrame, headerLabel);
        }, () -> {
            comboBoxVideoBufferRate.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoBufferRate, headerLabel);
        }, parentSettingEntryNode::requestFocus, (stringKey) -> {
            // Saves first, then reads the rate back from the preferences, so the gamepad manager
            // receives the stored enum, including the HIGH fallback for an unknown key.
            experiementalSettingsViewModel.saveGamepadRefreshMode(stringKey);
            PreferenceManager preferenceManager = PreferenceManager.getInstance();
            GamepadRefreshRate gamepadRefreshRate = preferenceManager.getRemotePreferenceModel().getGamepadRefreshRate();
            GamepadManager.getInstance().updateGamepadRefreshRate(gamepadRefreshRate);
        }, experiementalSettingsViewModel.getGamepadRefreshRateKeyString());
        ComboBoxUtil.configureSettingsComboBox(comboBoxVideoBufferRate, experiementalSettingsViewModel.getDefaultVideoBufferRateValue(), () -> {
            comboBoxGamepadRefreshRate.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxGamepadRefreshRate, headerLabel);
        }, () -> {
            // Visibility is checked when the key is pressed, so hidden sections are skipped: macOS
            // goes to window focus, Windows to raw touch, and any other platform to reset.
            if(focusStreamWindowSettingWrapper.isVisible()) {
                checkboxForceStreamWindowFocus.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxForceStreamWindowFocus, headerLabel);
            }else if(rawTouchInputSettingWrapper.isVisible()){
                checkboxRawTouchInput.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxRawTouchInput, headerLabel);
            }else {
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
            }
        }, parentSettingEntryNode::requestFocus, experiementalSettingsViewModel::saveVideoBufferRate, experiementalSettingsViewModel.getVideoBufferRateKeyStrings());
    }

    private void initRawTouchInputSettings(){
        // Off Windows the wrapper is hidden and unmanaged, so it takes no layout space. The early
        // return leaves the checkbox with no save listener and no key filter.
        if(!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)){
            rawTouchInputSettingWrapper.setVisible(false);
            rawTouchInputSettingWrapper.setManaged(false);
            return;
        }

        checkboxRawTouchInput.setSelected(experiementalSettingsViewModel.getDefaultRawTouchInputValue());
        checkboxRawTouchInput.selectedProperty().addListener((observable, oldValue, newValue) -> experiementalSettingsViewModel.saveRawTouchInput(newValue));
        // UP goes to the buffer-rate box because the window-focus section is shown only on macOS
        // and this one only on Windows, so never both at once. Each handled key is consumed so the
        // checkbox's default traversal does not also run.
        checkboxRawTouchInput.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxVideoBufferRate.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoBufferRate, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }


    private void initFocusStreamWindowSettings(){
        // Uses the same hiding as the raw-touch section, but keeps the section only on macOS.
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)){
            focusStreamWindowSettingWrapper.setVisible(false);
            focusStreamWindowSettingWrapper.setManaged(false);
            return;
        }

        checkboxForceStreamWindowFocus.setSelected(experiementalSettingsViewModel.getDefaultFocusStreamWindowValue());
        checkboxForceStreamWindowFocus.selectedProperty().addListener((observable, oldValue, newValue) -> experiementalSettingsViewModel.saveFocusStreamWindow(newValue));
        checkboxForceStreamWindowFocus.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxVideoBufferRate.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoBufferRate, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxForceStreamWindowFocus.setSelected(!checkboxForceStreamWindowFocus.isSelected());
            }
        });
    }

    private void initCheckBoxes() {
        checkboxRequestKeyFrame.setSelected(experiementalSettingsViewModel.getDefaultRequestKeyFrameValue());
        checkboxRequestKeyFrame.selectedProperty().addListener((observable, oldValue, newValue) -> experiementalSettingsViewModel.saveAlwaysRequestKeyFrame(newValue));
        checkboxRequestKeyFrame.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.UP) {
                // UP is swallowed without moving focus because this checkbox is the first control
                // in the panel.
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                comboBoxGamepadRefreshRate.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxGamepadRefreshRate, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                // On macOS, Enter flips the box by hand, and the save listener above stores the
                // new value.
                checkboxRequestKeyFrame.setSelected(!checkboxRequestKeyFrame.isSelected());
            }
        });
    }

    private void initResetButton() {
        FocusManager focusManager = FocusManager.getInstance();
        // Both click and Enter only open the confirmation dialog; nothing is reset until "yes" is
        // chosen.
        focusManager.setOnClickAndEnterListener(resetButton, (event) -> showResetConfirmationDialog(), (event) -> showResetConfirmationDialog());
        // Only LEFT is intercepted here; every other key goes on to the button unchanged.
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        // Registering each control under SETTING_VIEW lets
        // requestFocusForLastFocusedElementOfParent, used by the scroll pane and the dialog
        // buttons, return to it. Checkboxes hidden on this platform are registered too.
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxGamepadRefreshRate);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxVideoBufferRate);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxRequestKeyFrame);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxForceStreamWindowFocus);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxRawTouchInput);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }


}
