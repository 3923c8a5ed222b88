/*
 * Builds the UI settings page as a VBox that the mvvmFX loader fills from FXML, with this object
 * as both the root and the code-behind. During loading, initialize sets every label from
 * LocalizationManager and seeds each checkbox and drop-down from UISettingsViewModel. It then
 * wires each change straight back to one of the view model's save methods, so a toggle is handed
 * over for saving the moment it changes. Key-pressed filters on each control form a fixed up/down
 * focus chain through the page, scroll the newly focused control into view and send LEFT back to
 * the settings entry node. Focus is tracked through FocusManager under FocusParent.SETTING_VIEW,
 * and resetting all values goes through a confirmation dialog.
 */
package com.bellarex.psplay.ui.view.setting.ui;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.theme.ThemeManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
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

/**
 * As an Initializable code-behind, initialize is called by the FXML load inside the constructor,
 * so every injected field below is set before any init method runs.
 */
public class UISettingsView extends VBox implements FxmlView<UISettingsViewModel>, Initializable {

    /**
     * One view model per view, created in the constructor before loading; every initial value,
     * save and reset in this class goes through it.
     */
    private final UISettingsViewModel uiSettingsViewModel;
    /**
     * The node that receives focus whenever LEFT is pressed on any control here, including the
     * reset button. It must be non-null when the constructor runs, because the
     * parentSettingEntryNode::requestFocus method references built during initialize capture the
     * instance at that moment.
     */
    private final Node parentSettingEntryNode;

    /**
     * Scrolled by ScrollPaneUtil whenever keyboard focus moves, reset to the top by updateValues,
     * and set up to hand its own focus on to a setting control.
     */
    @FXML
    ScrollPane settingsScrollPane;
    /**
     * The mouse-mode section is removed from this container at startup on Windows and macOS.
     */
    @FXML
    VBox uiSettingsContainer;
    @FXML
    Label headerLabel;
    @FXML
    Label showMicLabel;
    @FXML
    CheckBox checkboxShowMic;
    @FXML
    Label showMicLabelSummary;
    @FXML
    Label showAspectRatioButtonLabel;
    @FXML
    CheckBox checkboxShowAspectRatioButton;
    @FXML
    Label showAspectRatioButtonLabelSummary;
    @FXML
    Label showVolumeButtonsLabel;
    @FXML
    CheckBox checkboxShowVolumeButtons;
    @FXML
    Label showVolumeButtonsLabelSummary;
    @FXML
    Label hideStreamOverlayLabel;
    @FXML
    CheckBox checkboxHideStreamOverlay;
    @FXML
    Label hideStreamOverlayLabelSummary;
    @FXML
    Label hideTouchpadLabel;
    @FXML
    CheckBox checkboxHideTouchpad;
    @FXML
    Label hideTouchpadLabelSummary;
    @FXML
    Label useScreenAsTouchpadLabel;
    @FXML
    CheckBox checkboxUseScreenAsTouchpad;
    @FXML
    Label useScreenAsTouchpadLabelSummary;
    @FXML
    Label touchpadWidthLabel;
    /**
     * Holds localized display strings: resetSettings passes the view model's key through
     * LocalizationManager.getString before setting the value.
     */
    @FXML
    DropDownBox<String> comboBoxTouchpadWidth;
    @FXML
    Label touchpadWidthLabelSummary;
    @FXML
    Label startInFullscreenLabel;
    @FXML
    CheckBox checkboxStartInFullscreen;
    @FXML
    Label startInFullscreenLabelSummary;
    @FXML
    Label borderlessFullscreenLabel;
    @FXML
    CheckBox checkboxBorderlessFullscreen;
    @FXML
    Label borderlessFullscreenLabelSummary;
    @FXML
    Label customStreamWindowSizeLabel;
    @FXML
    CheckBox checkboxCustomStreamWindowSize;
    @FXML
    Label customStreamWindowSizeLabelSummary;
    /**
     * Removed from uiSettingsContainer on Windows and macOS, so there the mouse-mode checkbox is
     * not shown and the focus chain skips it.
     */
    @FXML
    VBox mouseModeContainer;
    @FXML
    Label mouseModelLabel;
    @FXML
    CheckBox checkboxMouseMode;
    @FXML
    Label mouseModeLabelSummary;
    @FXML
    Label preventScreenSaverLabel;
    @FXML
    CheckBox checkboxPreventScreenSaver;
    @FXML
    Label preventScreenSaverLabelSummary;
    @FXML
    Label enableSplashScreenLabel;
    @FXML
    CheckBox checkboxEnableSplashScreen;
    @FXML
    Label enableSplashScreenLabelSummary;
    @FXML
    Label languageLabel;
    @FXML
    DropDownBox<String> comboBoxLanguage;
    @FXML
    Label languageLabelSummary;
    @FXML
    Label themeLabel;
    @FXML
    DropDownBox<String> comboBoxTheme;
    @FXML
    Label themeLabelSummary;
    @FXML
    Label handheldModeLabel;
    @FXML
    CheckBox checkboxHandheldMode;
    @FXML
    Label handheldModeSummary;
    @FXML
    Label showRecentlyPlayedGamesLabel;
    @FXML
    CheckBox checkboxShowRecentlyPlayedGames;
    @FXML
    Label showRecentlyPlayedGamesSummary;
    @FXML
    Label showWakeUpButtonLabel;
    @FXML
    CheckBox checkboxShowWakeUpButton;
    @FXML
    Label showWakeUpButtonSummary;
    @FXML
    Label hideRegisterCardLabel;
    @FXML
    CheckBox checkboxHideRegisterCard;
    @FXML
    Label hideRegisterCardSummary;
    /**
     * Last stop of the DOWN chain; reached from checkboxHideRegisterCard.
     */
    @FXML
    Button resetButton;

    /**
     * The caller supplies the node that LEFT should return to. Both fields are assigned before
     * load() because initialize, called during load, needs the view model and builds method
     * references on parentSettingEntryNode.
     */
    public UISettingsView(Node parentSettingEntryNode) {
        this.parentSettingEntryNode = parentSettingEntryNode;
        // Must exist before load(), since initialize reads its values and binds its save methods.
        this.uiSettingsViewModel = new UISettingsViewModel();

        // root(this) makes this VBox the FXML root and codeBehind(this) injects the @FXML fields
        // into this instance. The resource bundle is the same one LocalizationManager hands out.
        FluentViewLoader.fxmlView(UISettingsView.class)
                .viewModel(uiSettingsViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    /**
     * The resources parameter is not used; all texts come from LocalizationManager in
     * initLocalization.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //Init functionality
        initLocalization();
        // Labels are filled first. Controls are then seeded and wired, and only after that are
        // they registered with FocusManager, so each control is fully set up before it is tracked.
        initScrollPane();
        initCheckBoxes();
        initComboBoxes();
        initResetButton();
        initFocusManager();
    }

    /**
     * A ScrollPane can itself receive focus, for example through traversal or a click on its
     * background; this listener turns that into focus on a real setting control.
     */
    private void initScrollPane() {
        //Pass focus on to the last focused setting element
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Only gaining focus matters; losing it (newValue false) is ignored.
            if (newValue) {
                // Deferred with runLater so the focus change now in progress finishes before focus
                // is moved again, instead of requesting focus from inside a focus listener.
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    /**
     * Only resets the vertical scroll; checkbox and drop-down values are not reloaded here.
     */
    public void updateValues() {
        //Reset scroll for each call
        settingsScrollPane.setVvalue(0);
    }

    /**
     * Entry point when navigation comes into this page from the right: focus lands on the first
     * control of the chain and the page scrolls to show it.
     */
    public void initRightNavigation() {
        checkboxShowMic.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowMic, headerLabel);
    }

    /**
     * Builds the dialog from string keys and two button callbacks. It publishes the data through
     * DialogDataTrampoline and then asks OverlayManager to show the dialog overlay.
     */
    private void showResetConfirmationDialog() {
        // The keys "resetSettings" and "resetSettingsHint" are passed as plain strings, in the
        // same style as the keys given to LocalizationManager elsewhere in this class. SMALL
        // selects the dialog height.
        DialogDataTrampoline.getInstance().publishData(
                new DialogDataTrampoline.DialogData("resetSettings", "resetSettingsHint", false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                            // Declining only returns focus to the last focused control of the
                            // settings view; nothing is changed.
                            FocusManager focusManager = FocusManager.getInstance();
                            focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                        }),
                        new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                            // Focus is restored before the reset, so the controls updated by
                            // resetSettings are already back in focus handling when their values
                            // change.
                            FocusManager focusManager = FocusManager.getInstance();
                            focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                            resetSettings();
                        }), DialogDataTrampoline.DialogData.DialogHeight.SMALL));

        // Shown after publishing, so the dialog data is already set when the overlay is requested.
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Ties the borderless option to the fullscreen option: it can only be changed while
     * start-in-fullscreen is on. It is called once with the stored fullscreen value during setup
     * and again on every fullscreen toggle.
     */
    private void handleBorderlessFullscreenSettingVisibility(boolean isFullscreenActive) {
        if (isFullscreenActive) {
            checkboxBorderlessFullscreen.setDisable(false);
        } else {
            checkboxBorderlessFullscreen.setDisable(true);
            // Turning fullscreen off always clears borderless as well. For example, fullscreen
            // true and borderless true, then the user unchecks fullscreen: borderless becomes
            // disabled and false.
            checkboxBorderlessFullscreen.setSelected(false);
            // The explicit save is what persists false during the first call at setup, which runs
            // before checkboxBorderlessFullscreen has its change listener. On later calls the
            // listener also fires if the value actually changed.
            uiSettingsViewModel.saveBorderlessFullscreen(false);
        }
    }

    /**
     * Restores stored defaults and then pushes the view model's values back into the controls.
     */
    private void resetSettings() {
        // The view model is reset first so the getters below return the restored values. Each
        // setSelected that changes a checkbox also fires that checkbox's listener and saves the
        // same value again.
        uiSettingsViewModel.resetSettings();

        //Update UI with actual value
        checkboxShowMic.setSelected(uiSettingsViewModel.getDefaultShowMicrophoneButtonValue());
        // Setting fullscreen before borderless matters: if fullscreen ends up false, its listener
        // disables and clears borderless, and the borderless line below then sets the value from
        // the view model.
        checkboxShowAspectRatioButton.setSelected(uiSettingsViewModel.getDefaultShowAspectRatioButtonValue());
        checkboxShowVolumeButtons.setSelected(uiSettingsViewModel.getDefaultShowVolumeButtonsValue());
        checkboxHideStreamOverlay.setSelected(uiSettingsViewModel.getDefaultHideStreamOverlayValue());
        checkboxHideTouchpad.setSelected(uiSettingsViewModel.getDefaultHideTouchpadValue());
        checkboxUseScreenAsTouchpad.setSelected(uiSettingsViewModel.getDefaultUseTouchpadValue());
        checkboxStartInFullscreen.setSelected(uiSettingsViewModel.getDefaultStartInFullscreenValue());
        checkboxBorderlessFullscreen.setSelected(uiSettingsViewModel.getDefaultUseBorderlessFullscreenValue());
        checkboxCustomStreamWindowSize.setSelected(uiSettingsViewModel.getDefaultUseCustomStreamWindowSizeValue());
        checkboxMouseMode.setSelected(uiSettingsViewModel.getDefaultMouseModeValue());
        checkboxPreventScreenSaver.setSelected(uiSettingsViewModel.getDefaultPreventScreenSaverValue());
        checkboxEnableSplashScreen.setSelected(uiSettingsViewModel.getDefaultShowSplashScreen());
        checkboxHandheldMode.setSelected(uiSettingsViewModel.getDefaultHandheldMode());
        checkboxShowRecentlyPlayedGames.setSelected(uiSettingsViewModel.getDefaultShowRecentlyPlayedGames());
        checkboxShowWakeUpButton.setSelected(uiSettingsViewModel.getDefaultShowWakeUpButton());
        checkboxHideRegisterCard.setSelected(uiSettingsViewModel.getDefaultHideRegisterCard());

        // The view model supplies keys, not display text, so each key is localized to match the
        // strings the drop-downs hold.
        comboBoxTouchpadWidth.setValue(LocalizationManager.getString(uiSettingsViewModel.getDefaultTouchpadWidth()));
        comboBoxLanguage.setValue(LocalizationManager.getString(uiSettingsViewModel.getDefaultLanguage()));
        comboBoxTheme.setValue(LocalizationManager.getString(uiSettingsViewModel.getDefaultTheme()));
    }

    /**
     * Every label, summary and the reset button get their text from LocalizationManager keys.
     * Because the texts are set only here, a language change is not reflected until the view is
     * built again.
     */
    private void initLocalization() {
        //Set localized label texts
        headerLabel.setText(LocalizationManager.getString("uiSettingsTitle"));
        showMicLabel.setText(LocalizationManager.getString("showMicrophoneButtonTitle"));
        showMicLabelSummary.setText(LocalizationManager.getString("showMicrophoneButtonSummary"));
        showAspectRatioButtonLabel.setText(LocalizationManager.getString("aspectRatioButtonTitle"));
        showAspectRatioButtonLabelSummary.setText(LocalizationManager.getString("aspectRatioButtonSummary"));
        showVolumeButtonsLabel.setText(LocalizationManager.getString("volumeButtonsTitle"));
        showVolumeButtonsLabelSummary.setText(LocalizationManager.getString("volumeButtonsSummary"));
        hideStreamOverlayLabel.setText(LocalizationManager.getString("hideStreamOverlayTitle"));
        hideStreamOverlayLabelSummary.setText(LocalizationManager.getString("hideStreamOverlaySummary"));
        hideTouchpadLabel.setText(LocalizationManager.getString("hideTouchpadTitle"));
        hideTouchpadLabelSummary.setText(LocalizationManager.getString("hideTouchpadSummary"));
        useScreenAsTouchpadLabel.setText(LocalizationManager.getString("useScreenAsTouchpadTitle"));
        useScreenAsTouchpadLabelSummary.setText(LocalizationManager.getString("useScreenAsTouchpadSummary"));
        touchpadWidthLabel.setText(LocalizationManager.getString("touchpadWidthTitle"));
        touchpadWidthLabelSummary.setText(LocalizationManager.getString("touchpadWidthSummary"));
        startInFullscreenLabel.setText(LocalizationManager.getString("startInFullscreenTitle"));
        startInFullscreenLabelSummary.setText(LocalizationManager.getString("startInFullscreenSummary"));
        borderlessFullscreenLabel.setText(LocalizationManager.getString("borderlessFullscreenTitle"));
        borderlessFullscreenLabelSummary.setText(LocalizationManager.getString("borderlessFullscreenSummary"));
        customStreamWindowSizeLabel.setText(LocalizationManager.getString("customStreamWindowSizeTitle"));
        customStreamWindowSizeLabelSummary.setText(LocalizationManager.getString("customStreamWindowSizeSummary"));
        mouseModelLabel.setText(LocalizationManager.getString("mouseModelTitle"));
        mouseModeLabelSummary.setText(LocalizationManager.getString("mouseModeSummary"));
        preventScreenSaverLabel.setText(LocalizationManager.getString("preventScreenSaverTitle"));
        preventScreenSaverLabelSummary.setText(LocalizationManager.getString("preventScreenSaverSummary"));
        enableSplashScreenLabel.setText(LocalizationManager.getString("enableSplashScreenTitle"));
        enableSplashScreenLabelSummary.setText(LocalizationManager.getString("enableSplashScreenSummary"));
        handheldModeLabel.setText(LocalizationManager.getString("handheldModeTitle"));
        handheldModeSummary.setText(LocalizationManager.getString("handheldModeSummary"));
        showRecentlyPlayedGamesLabel.setText(LocalizationManager.getString("showRecentlyPlayedGamesTitle"));
        showRecentlyPlayedGamesSummary.setText(LocalizationManager.getString("showRecentlyPlayedGamesSummary"));
        showWakeUpButtonLabel.setText(LocalizationManager.getString("showWakeUpButtonTitle"));
        showWakeUpButtonSummary.setText(LocalizationManager.getString("showWakeUpButtonSummary"));
        hideRegisterCardLabel.setText(LocalizationManager.getString("hideRegisterCardTitle"));
        hideRegisterCardSummary.setText(LocalizationManager.getString("hideRegisterCardSummary"));
        languageLabel.setText(LocalizationManager.getString("languageTitle"));
        languageLabelSummary.setText(LocalizationManager.getString("languageSummary"));
        themeLabel.setText(LocalizationManager.getString("themeTitle"));
        themeLabelSummary.setText(LocalizationManager.getString("themeSummary"));
        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    /**
     * Each checkbox follows the same pattern: set the initial value, then add the save listener,
     * then add a key filter. Because the listener is added after setSelected, loading the initial
     * value does not trigger a save.
     */
    private void initCheckBoxes() {
        // First control in the focus chain and the target of initRightNavigation.
        checkboxShowMic.setSelected(uiSettingsViewModel.getDefaultShowMicrophoneButtonValue());
        // The view model's save method is called on every real change, whether it comes from a
        // click, the ENTER toggle below or resetSettings.
        checkboxShowMic.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowMicrophoneButton(newValue));
        // An event filter runs before the checkbox's own key handling, so consuming an arrow key
        // here stops the default focus traversal and leaves only the chain defined in this class.
        checkboxShowMic.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // UP is swallowed on the first control, so focus cannot move above the top of the
            // page.
            if (event.getCode() == KeyCode.UP) {
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxShowAspectRatioButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowAspectRatioButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                // LEFT on any control leaves the page and returns to the settings entry node.
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxShowMic.setSelected(!checkboxShowMic.isSelected());
            }
        });

        // The aspect-ratio checkbox through the hide-register-card checkbox repeat the show-mic
        // pattern. Only the UP and DOWN targets differ, each pointing at the neighbouring control
        // in the chain.
        checkboxShowAspectRatioButton.setSelected(uiSettingsViewModel.getDefaultShowAspectRatioButtonValue());
        checkboxShowAspectRatioButton.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowAspectRatioButton(newValue));
        checkboxShowAspectRatioButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxShowMic.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowMic, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxShowVolumeButtons.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowVolumeButtons, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxShowAspectRatioButton.setSelected(!checkboxShowAspectRatioButton.isSelected());
            }
        });

        checkboxShowVolumeButtons.setSelected(uiSettingsViewModel.getDefaultShowVolumeButtonsValue());
        checkboxShowVolumeButtons.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowVolumeButtons(newValue));
        checkboxShowVolumeButtons.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxShowAspectRatioButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowAspectRatioButton, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxHideStreamOverlay.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHideStreamOverlay, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxShowVolumeButtons.setSelected(!checkboxShowVolumeButtons.isSelected());
            }
        });

        checkboxHideStreamOverlay.setSelected(uiSettingsViewModel.getDefaultHideStreamOverlayValue());
        checkboxHideStreamOverlay.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveHideStreamOverlay(newValue));
        checkboxHideStreamOverlay.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxShowVolumeButtons.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowVolumeButtons, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxHideTouchpad.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHideTouchpad, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHideStreamOverlay.setSelected(!checkboxHideStreamOverlay.isSelected());
            }
        });

        checkboxHideTouchpad.setSelected(uiSettingsViewModel.getDefaultHideTouchpadValue());
        checkboxHideTouchpad.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveHideTouchpad(newValue));
        checkboxHideTouchpad.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxHideStreamOverlay.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHideStreamOverlay, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxUseScreenAsTouchpad.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxUseScreenAsTouchpad, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHideTouchpad.setSelected(!checkboxHideTouchpad.isSelected());
            }
        });

        checkboxUseScreenAsTouchpad.setSelected(uiSettingsViewModel.getDefaultUseTouchpadValue());
        // This checkbox saves through saveShowTouchpad, while its initial value comes from
        // getDefaultUseTouchpadValue.
        checkboxUseScreenAsTouchpad.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowTouchpad(newValue));
        checkboxUseScreenAsTouchpad.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxHideTouchpad.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHideTouchpad, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // DOWN crosses from the checkboxes into the touchpad-width drop-down, whose own
                // edge callbacks in initComboBoxes lead on to start-in-fullscreen.
                comboBoxTouchpadWidth.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxTouchpadWidth, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxUseScreenAsTouchpad.setSelected(!checkboxUseScreenAsTouchpad.isSelected());
            }
        });

        // The value is kept in a local so the same value seeds the checkbox and the borderless
        // handling below.
        boolean startInFullscreen = uiSettingsViewModel.getDefaultStartInFullscreenValue();
        checkboxStartInFullscreen.setSelected(startInFullscreen);
        // Besides saving, each toggle updates whether borderless can be changed.
        checkboxStartInFullscreen.selectedProperty().addListener((observable, oldValue, newValue) -> {
            uiSettingsViewModel.saveStartInFullscreen(newValue);
            handleBorderlessFullscreenSettingVisibility(newValue);
        });

        // Applies the borderless rule once for the stored value. A fullscreen setting that starts
        // out false immediately disables borderless and saves it as false.
        handleBorderlessFullscreenSettingVisibility(startInFullscreen);

        checkboxStartInFullscreen.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxTouchpadWidth.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxTouchpadWidth, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // A disabled checkbox is skipped: with fullscreen off, DOWN goes straight to the
                // custom window size option.
                if (checkboxBorderlessFullscreen.isDisable()) {
                    checkboxCustomStreamWindowSize.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxCustomStreamWindowSize, headerLabel);
                } else {
                    checkboxBorderlessFullscreen.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxBorderlessFullscreen, headerLabel);
                }
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxStartInFullscreen.setSelected(!checkboxStartInFullscreen.isSelected());
            }
        });

        // Runs after the borderless rule was applied, so when fullscreen is off it re-reads the
        // borderless value from the view model after it was saved as false.
        checkboxBorderlessFullscreen.setSelected(uiSettingsViewModel.getDefaultUseBorderlessFullscreenValue());
        checkboxBorderlessFullscreen.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveBorderlessFullscreen(newValue));
        checkboxBorderlessFullscreen.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxStartInFullscreen.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxStartInFullscreen, headerLabel);

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxCustomStreamWindowSize.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxCustomStreamWindowSize, headerLabel);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxBorderlessFullscreen.setSelected(!checkboxBorderlessFullscreen.isSelected());
            }
        });

        checkboxCustomStreamWindowSize.setSelected(uiSettingsViewModel.getDefaultUseCustomStreamWindowSizeValue());
        checkboxCustomStreamWindowSize.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveUseCustomStreamWindowSize(newValue));

        checkboxCustomStreamWindowSize.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                // Mirrors the skip in the fullscreen filter: UP jumps over a disabled borderless
                // checkbox back to start-in-fullscreen.
                if (checkboxBorderlessFullscreen.isDisable()) {
                    checkboxStartInFullscreen.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxStartInFullscreen, headerLabel);
                } else {
                    checkboxBorderlessFullscreen.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxBorderlessFullscreen, headerLabel);
                }

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // On Windows and macOS the mouse-mode row is removed, so DOWN skips to
                // prevent-screen-saver; on other platforms it goes to mouse mode.
                if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                    checkboxPreventScreenSaver.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxPreventScreenSaver, headerLabel);
                } else {
                    checkboxMouseMode.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxMouseMode, headerLabel);
                }

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxCustomStreamWindowSize.setSelected(!checkboxCustomStreamWindowSize.isSelected());
            }
        });

        // The same platform test as the navigation branches, so the removed row and the skipped
        // focus target always agree.
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            //Hide on Windows and macOS
            uiSettingsContainer.getChildren().remove(mouseModeContainer);
        } else {
            //Set default value
            checkboxMouseMode.setSelected(uiSettingsViewModel.getDefaultMouseModeValue());
            // Only reached on platforms other than Windows and macOS, so this checkbox is wired
            // only where it is shown.
            checkboxMouseMode.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveMouseMode(newValue));
            // This filter has no macOS ENTER branch; this code runs only on non-macOS platforms,
            // where that branch could never match.
            checkboxMouseMode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    checkboxCustomStreamWindowSize.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxCustomStreamWindowSize, headerLabel);
                    event.consume();
                } else if (event.getCode().equals(KeyCode.DOWN)) {
                    checkboxPreventScreenSaver.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxPreventScreenSaver, headerLabel);
                    event.consume();
                } else if (event.getCode() == KeyCode.LEFT) {
                    parentSettingEntryNode.requestFocus();
                    event.consume();
                }
            });
        }

        // Prevent-screen-saver is shown on every platform. Its UP target depends on whether the
        // mouse-mode row exists, matching the DOWN branch of the custom window size filter.
        checkboxPreventScreenSaver.setSelected(uiSettingsViewModel.getDefaultPreventScreenSaverValue());
        checkboxPreventScreenSaver.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.savePreventScreenSaver(newValue));
        checkboxPreventScreenSaver.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                    checkboxCustomStreamWindowSize.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxCustomStreamWindowSize, headerLabel);
                } else {
                    checkboxMouseMode.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxMouseMode, headerLabel);
                }

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxEnableSplashScreen.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxEnableSplashScreen, headerLabel);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxPreventScreenSaver.setSelected(!checkboxPreventScreenSaver.isSelected());
            }
        });

        checkboxEnableSplashScreen.setSelected(uiSettingsViewModel.getDefaultShowSplashScreen());
        checkboxEnableSplashScreen.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowSplashScreen(newValue));
        checkboxEnableSplashScreen.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxPreventScreenSaver.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxPreventScreenSaver, headerLabel);

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // DOWN leaves the checkboxes for the language drop-down. The chain then runs
                // language, theme and handheld mode, so handheld mode's UP points back to the
                // theme drop-down.
                comboBoxLanguage.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxLanguage, headerLabel);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxEnableSplashScreen.setSelected(!checkboxEnableSplashScreen.isSelected());
            }
        });

        // Handheld mode follows the theme drop-down in the chain, reached through the theme box's
        // bottom-edge callback.
        checkboxHandheldMode.setSelected(uiSettingsViewModel.getDefaultHandheldMode());
        checkboxHandheldMode.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveHandheldMode(newValue));
        checkboxHandheldMode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxTheme.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxTheme, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxShowRecentlyPlayedGames.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowRecentlyPlayedGames, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHandheldMode.setSelected(!checkboxHandheldMode.isSelected());
            }
        });

        checkboxShowRecentlyPlayedGames.setSelected(uiSettingsViewModel.getDefaultShowRecentlyPlayedGames());
        checkboxShowRecentlyPlayedGames.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowRecentlyPlayedGames(newValue));
        checkboxShowRecentlyPlayedGames.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxHandheldMode.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHandheldMode, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxShowWakeUpButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowWakeUpButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxShowRecentlyPlayedGames.setSelected(!checkboxShowRecentlyPlayedGames.isSelected());
            }
        });

        checkboxShowWakeUpButton.setSelected(uiSettingsViewModel.getDefaultShowWakeUpButton());
        checkboxShowWakeUpButton.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveShowWakeUpButton(newValue));
        checkboxShowWakeUpButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxShowRecentlyPlayedGames.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowRecentlyPlayedGames, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxHideRegisterCard.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHideRegisterCard, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxShowWakeUpButton.setSelected(!checkboxShowWakeUpButton.isSelected());
            }
        });

        checkboxHideRegisterCard.setSelected(uiSettingsViewModel.getDefaultHideRegisterCard());
        checkboxHideRegisterCard.selectedProperty().addListener((observable, oldValue, newValue) -> uiSettingsViewModel.saveHideRegisterCard(newValue));
        checkboxHideRegisterCard.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxShowWakeUpButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxShowWakeUpButton, headerLabel);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // The last checkbox hands DOWN to the reset button, the end of the chain.
                resetButton.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHideRegisterCard.setSelected(!checkboxHideRegisterCard.isSelected());
            }
        });
    }

    /**
     * Each drop-down gets an open action that hides the toast overlay.
     * ComboBoxUtil.configureSettingsComboBox is then given, in order, the box, the view model's
     * default key, a top-edge callback, a bottom-edge callback, a LEFT callback, a save callback
     * and the list of key strings.
     */
    private void initComboBoxes() {
        //Init touchpadWidth combobox
        comboBoxTouchpadWidth.setOnOpenAction(() -> {
            //Hide toast while the dropdown box opens
            OverlayManager.getInstance().hideOverlay(OverlayType.TOAST);
        });

        // The top and bottom callbacks link the touchpad-width box into the chain between
        // use-screen-as-touchpad and start-in-fullscreen, matching those checkboxes' own DOWN and
        // UP targets.
        ComboBoxUtil.configureSettingsComboBox(
                comboBoxTouchpadWidth,
                uiSettingsViewModel.getDefaultTouchpadWidth(),
                () -> { // On top edge
                    checkboxUseScreenAsTouchpad.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxUseScreenAsTouchpad, headerLabel);
                },
                () -> { // On bottom edge
                    checkboxStartInFullscreen.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxStartInFullscreen, headerLabel);
                },
                parentSettingEntryNode::requestFocus,
                uiSettingsViewModel::saveTouchpadWidth,
                UISettingsViewModel.getTouchpadWidthKeyStrings()
        );

        //Init language combobox
        comboBoxLanguage.setOnOpenAction(() -> {
            //Hide toast while the dropdown box opens
            OverlayManager.getInstance().hideOverlay(OverlayType.TOAST);
        });

        // Placed between the splash-screen checkbox and the theme drop-down in the chain.
        ComboBoxUtil.configureSettingsComboBox(
                comboBoxLanguage,
                uiSettingsViewModel.getDefaultLanguage(),
                () -> { // On top edge
                    checkboxEnableSplashScreen.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxEnableSplashScreen, headerLabel);
                },
                () -> { // On bottom edge
                    comboBoxTheme.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxTheme, headerLabel);
                },
                parentSettingEntryNode::requestFocus,
                value -> {
                    // The chosen language is saved at once, but the labels keep the current
                    // language until localization is loaded again.
                    uiSettingsViewModel.saveLanguage(value);

                    //Restart is required to reload localization
                    Platform.runLater(() -> {
                        // Deferred so it runs after the current selection handling. Focus is put
                        // back on the language box first, then a toast reports that a restart is
                        // required and the toast overlay is shown.
                        comboBoxLanguage.requestFocus();
                        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("languageRestartRequired", false));
                        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                    });
                },
                UISettingsViewModel.getLanguageKeyStrings()
        );

        //Init theme combobox
        comboBoxTheme.setOnOpenAction(() -> {
            //Hide toast while the dropdown box opens
            OverlayManager.getInstance().hideOverlay(OverlayType.TOAST);
        });

        // Placed between the language drop-down and the handheld-mode checkbox in the chain.
        ComboBoxUtil.configureSettingsComboBox(
                comboBoxTheme,
                uiSettingsViewModel.getDefaultTheme(),
                () -> { // On top edge
                    comboBoxLanguage.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxLanguage, headerLabel);
                },
                () -> { // On bottom edge
                    checkboxHandheldMode.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHandheldMode, headerLabel);
                },
                parentSettingEntryNode::requestFocus,
                value -> {
                    // The theme is saved before the deferred notification, so listeners notified
                    // by ThemeManager find the new value already stored.
                    uiSettingsViewModel.saveTheme(value);

                    // The same deferral as the language box: focus goes back to the theme box,
                    // then ThemeManager is told that the theme changed.
                    Platform.runLater(() -> {
                        comboBoxTheme.requestFocus();
                        ThemeManager.getInstance().notifyOnThemeChanged();
                    });
                },
                UISettingsViewModel.getThemeKeyStrings()
        );
    }

    /**
     * A mouse click and ENTER are registered separately with FocusManager, and both open the reset
     * confirmation; nothing is reset without going through the dialog.
     */
    private void initResetButton() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(resetButton,
                event -> showResetConfirmationDialog(),
                event -> showResetConfirmationDialog()
        );

        // Only LEFT is handled here, sending focus back to the settings entry node the same way
        // every other control does.
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    /**
     * Registers every navigable control under FocusParent.SETTING_VIEW, the same group that
     * initScrollPane and the dialog callbacks pass to requestFocusForLastFocusedElementOfParent.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxShowMic);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxShowAspectRatioButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxShowVolumeButtons);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHideStreamOverlay);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHideTouchpad);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxUseScreenAsTouchpad);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxTouchpadWidth);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxStartInFullscreen);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxBorderlessFullscreen);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxCustomStreamWindowSize);
        // Registered on every platform, including Windows and macOS where its row was removed from
        // the container in initCheckBoxes.
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxMouseMode);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxPreventScreenSaver);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxEnableSplashScreen);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHandheldMode);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxShowRecentlyPlayedGames);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxShowWakeUpButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHideRegisterCard);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxLanguage);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxTheme);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }
}
