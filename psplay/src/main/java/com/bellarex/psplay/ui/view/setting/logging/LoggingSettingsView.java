/*
 * Builds the logging and folders settings page: a verbose logging checkbox, buttons that open the
 * data, log, shader and controller mapping folders next to labels showing their paths, and a reset
 * button guarded by a confirmation dialog. The constructor loads the FXML with this object as both
 * root and code-behind, which injects the annotated fields and then runs initialize to set texts,
 * listeners and focus handling. Keyboard navigation uses event filters: Left on any control
 * returns focus to the parent setting entry, and the checkbox handles Up and Down itself.
 * Preference reads and writes go through the view model.
 */
package com.bellarex.psplay.ui.view.setting.logging;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData.DialogButtonData;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData.DialogHeight;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.CustomShaderUtil;
import com.bellarex.psplay.util.DirectoryUtil;
import com.bellarex.psplay.util.GameControllerDbUtil;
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

public class LoggingSettingsView extends VBox implements FxmlView<LoggingSettingsViewModel>, Initializable {

    private final LoggingSettingsViewModel loggingSettingsViewModel;
    /**
     * Receives focus whenever Left is pressed on any control of this page, which moves navigation
     * back out of it.
     */
    private final Node parentSettingEntryNode;

    @FXML
    ScrollPane settingsScrollPane;
    @FXML
    Label headerLabel;
    @FXML
    Label verboseLoggingLabel;
    @FXML
    CheckBox checkboxVerboseLogging;
    @FXML
    Label verboseLoggingLabelSummary;
    @FXML
    Label openDataDirectoryLabel;
    @FXML
    Button openDataDirectoryButton;
    @FXML
    Label dataDirectoryPathLabel;
    @FXML
    Label openLogDirectoryLabel;
    @FXML
    Button openLogDirectoryButton;
    @FXML
    Label logDirectoryPathLabel;
    @FXML
    Label openShaderDirectoryLabel;
    @FXML
    Button openShaderDirectoryButton;
    @FXML
    Label shaderDirectoryPathLabel;
    @FXML
    Label openGamecontrollerDirectoryLabel;
    @FXML
    Button openGamecontrollerDirectoryButton;
    @FXML
    Label gamecontrollerDirectoryPathLabel;
    @FXML
    Label openGamecontrollerDirectorySummary;
    @FXML
    Button resetButton;

    public LoggingSettingsView(Node parentSettingEntryNode) {
        // Both fields are assigned before load() because load() runs initialize, and initialize
        // already uses the view model and this node.
        this.parentSettingEntryNode = parentSettingEntryNode;
        loggingSettingsViewModel = new LoggingSettingsViewModel();
        FluentViewLoader.fxmlView(LoggingSettingsView.class)
                .viewModel(loggingSettingsViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initScrollPane();
        initCheckBoxes();
        initButtons();
        initResetButton();
        initFocusManager();
    }

    private void initScrollPane() {
        // When the scroll pane itself gains focus, focus is passed on to the last focused control
        // of the settings view, so the pane never keeps focus.
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // runLater defers the redirect until the current focus change has finished.
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    public void updateValues() {
        // A ScrollPane's default vertical range runs from 0 at the top to 1 at the bottom, so this
        // scrolls back to the top.
        settingsScrollPane.setVvalue(0d);
    }

    public void initRightNavigation() {
        // Entering the page moves focus to its first control and has ScrollPaneUtil bring that
        // control's section into view, measured against headerLabel.
        checkboxVerboseLogging.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVerboseLogging, headerLabel);
    }

    private void showResetConfirmationDialog() {
        // Both buttons hand focus back to the last focused control of the settings view; only yes
        // goes on to reset.
        DialogDataTrampoline.getInstance().publishData(new DialogData(
                "resetSettings",
                "resetSettingsHint",
                false,
                new DialogButtonData(
                        "no",
                        () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)
                ),
                new DialogButtonData(
                        "yes",
                        () -> {
                            FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                            resetSettings();
                        }
                ),
                DialogHeight.SMALL
        ));

        // The dialog data is published first, so its content is in place when the dialog overlay
        // appears.
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void resetSettings() {
        loggingSettingsViewModel.resetSettings();
        // Re-reads the stored value instead of writing false directly; if this changes the
        // checkbox state, the listener from initCheckBoxes saves the value once more.
        checkboxVerboseLogging.setSelected(loggingSettingsViewModel.getDefaultVerboseLoggingValue());
    }

    private void initLocalization() {
        headerLabel.setText(LocalizationManager.getString("loggingSettingsTitle"));
        verboseLoggingLabel.setText(LocalizationManager.getString("verboseLoggingTitle"));
        verboseLoggingLabelSummary.setText(LocalizationManager.getString("verboseLoggingSummary"));

        openLogDirectoryLabel.setText(LocalizationManager.getString("openLogDirectoryTitle"));
        logDirectoryPathLabel.setText(Launcher.getLoggingFilePath());
        openLogDirectoryButton.setText(LocalizationManager.getString("open"));

        openDataDirectoryLabel.setText(LocalizationManager.getString("openDataDirectoryTitle"));
        dataDirectoryPathLabel.setText(AppPathUtil.getStoragePath().toString());
        openDataDirectoryButton.setText(LocalizationManager.getString("open"));

        openShaderDirectoryLabel.setText(LocalizationManager.getString("openShaderDirectoryTitle"));
        // The shader path is shown even before the folder exists; ensureShaderDirectory is called
        // only when the folder is opened.
        shaderDirectoryPathLabel.setText(CustomShaderUtil.getShaderDirectory().toString());
        openShaderDirectoryButton.setText(LocalizationManager.getString("open"));

        openGamecontrollerDirectoryLabel.setText(LocalizationManager.getString("openGamecontrollerDirectoryTitle"));
        gamecontrollerDirectoryPathLabel.setText(GameControllerDbUtil.getGamecontrollerDirectory().toString());
        openGamecontrollerDirectoryButton.setText(LocalizationManager.getString("open"));
        openGamecontrollerDirectorySummary.setText(LocalizationManager.getString("openGamecontrollerDirectorySummary"));

        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    private void initCheckBoxes() {
        // The initial state is set before the listener is attached, so showing the page does not
        // write the preference back.
        checkboxVerboseLogging.setSelected(loggingSettingsViewModel.getDefaultVerboseLoggingValue());
        checkboxVerboseLogging.selectedProperty().addListener((observable, oldValue, newValue) -> {
            loggingSettingsViewModel.saveVerboseLogging(newValue);
        });
        // An event filter runs before the checkbox's own key handling, so consuming an event here
        // stops the default traversal for that key.
        checkboxVerboseLogging.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // The checkbox is the first control, so Up is swallowed to keep focus from leaving the
            // page upward.
            if (event.getCode() == KeyCode.UP) {
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // Down jumps to the data directory button, the next control, and scrolls its
                // section into view.
                openDataDirectoryButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, openDataDirectoryButton, headerLabel);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxVerboseLogging.setSelected(!checkboxVerboseLogging.isSelected());
            }
        });
    }

    private void initButtons() {
        FocusManager focusManager = FocusManager.getInstance();

        // A mouse click and Enter both open the folder. Each of the four folder buttons follows
        // this pattern, with a filter that only handles Left.
        focusManager.setOnClickAndEnterListener(openDataDirectoryButton, event -> openDataDirectory(), event -> openDataDirectory());
        openDataDirectoryButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });

        focusManager.setOnClickAndEnterListener(openLogDirectoryButton, event -> openLogDirectory(), event -> openLogDirectory());
        openLogDirectoryButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });

        focusManager.setOnClickAndEnterListener(openShaderDirectoryButton, event -> openShaderDirectory(), event -> openShaderDirectory());
        openShaderDirectoryButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });

        focusManager.setOnClickAndEnterListener(openGamecontrollerDirectoryButton, event -> openGamecontrollerDirectory(), event -> openGamecontrollerDirectory());
        openGamecontrollerDirectoryButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    private void openDataDirectory() {
        DirectoryUtil.openDirectory(AppPathUtil.getStoragePath().toString());
    }

    private void openLogDirectory() {
        DirectoryUtil.openDirectory(Launcher.getPSPlayLoggingPath());
    }

    private void openShaderDirectory() {
        // The shader and controller folders go through an ensure call before opening, while the
        // data and log folders are opened as they are.
        CustomShaderUtil.ensureShaderDirectory();
        DirectoryUtil.openDirectory(CustomShaderUtil.getShaderDirectory().toString());
    }

    private void openGamecontrollerDirectory() {
        GameControllerDbUtil.ensureGamecontrollerDirectory();
        DirectoryUtil.openDirectory(GameControllerDbUtil.getGamecontrollerDirectory().toString());
    }

    private void initResetButton() {
        FocusManager focusManager = FocusManager.getInstance();
        // The button only opens the confirmation dialog; the reset itself runs from the dialog's
        // yes action.
        focusManager.setOnClickAndEnterListener(resetButton, event -> showResetConfirmationDialog(), event -> showResetConfirmationDialog());
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        // Registers each focusable control of the page under SETTING_VIEW, the same parent used
        // when the scroll pane or the dialog restores the last focused control.
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxVerboseLogging);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, openDataDirectoryButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, openLogDirectoryButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, openShaderDirectoryButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, openGamecontrollerDirectoryButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }
}
