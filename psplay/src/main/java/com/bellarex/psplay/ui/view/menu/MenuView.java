/*
 * Builds the per-console context menu overlay from its FXML and runs the actions it offers. These
 * are local discovery and connection, remote connection by PSN token or typed address, wake-up,
 * per-console stream settings with Steam and desktop shortcut creation, renaming and deletion.
 * Menu buttons and MENU_ACTION events route into the same handler methods, which mostly publish
 * dialog, loading or toast data to the trampoline singletons and then ask OverlayManager to show
 * that overlay. Requests sent to MenuViewModel finish in named subscriptions such as PS_FOUND and
 * PS_WAKEUP_SENT. localDiscoveryInProgress and localDiscoveryRetryCount are shared between
 * starting local discovery, its retries and the paths that end it.
 */
package com.bellarex.psplay.ui.view.menu;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.DiscoveredConsoles;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.shortcut.DesktopShortcutResult;
import com.bellarex.psplay.shortcut.DesktopShortcutService;
import com.bellarex.psplay.steam.SteamShortcutService;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.component.Keyboard;
import com.bellarex.psplay.ui.component.KeyboardTextField;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.setting.streaming.StreamingSettingsViewModel;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.ui.view.web.PsnLoginView;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.PatternUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.StreamStartGuard;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.steam.SteamClientRestartResult;
import com.bellarex.streamutils.steam.SteamFailure;
import com.bellarex.streamutils.steam.SteamResult;
import com.bellarex.streamutils.steam.SteamShortcutOutcome;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Acts as both FXML root and code-behind. The constructor loads the view into this Pane, and the
 * view is shown and hidden through the OverlayElement methods hide, show, enable and disable.
 */
public class MenuView extends Pane implements FxmlView<MenuViewModel>, Initializable, OverlayElement {

    /**
     * Created by the field initializer, so it already exists when the constructor passes it to the
     * loader; initialize and every handler work with this one instance.
     */
    private final MenuViewModel menuViewModel = new MenuViewModel();
    @FXML
    VBox menuViewContainer;
    @FXML
    Label menuViewAppLabel;
    @FXML
    HBox buttonLocalConnect;
    @FXML
    Label buttonLabelLocalConnect;
    @FXML
    HBox buttonRemoteConnect;
    @FXML
    Label buttonLabelRemoteConnect;
    @FXML
    HBox buttonWakeUp;
    @FXML
    Label buttonLabelWakeUp;
    @FXML
    HBox buttonCancel;
    @FXML
    Label buttonLabelCancel;
    @FXML
    HBox buttonSettings;
    @FXML
    Label buttonLabelSettings;
    @FXML
    HBox buttonDeviceRenaming;
    @FXML
    Label buttonLabelRenameDevice;
    @FXML
    HBox buttonDelete;
    @FXML
    Label buttonLabelDelete;
    /**
     * Run after a rename is saved so that something outside this view can react to the new name;
     * while null, nobody is notified.
     */
    private Runnable renameListener;
    /**
     * Style class on the container that handleWakeUpEntryVisibility keeps in step with the wake-up
     * button's visibility.
     */
    private static final String WAKE_UP_ENTRY_STYLE = "withWakeUpEntry";
    /**
     * Number of extra discovery rounds allowed when the selected console, matched by MAC, is not
     * among the responders. With 3, one press of local connect can lead to at most four discovery
     * requests.
     */
    private static final int MAX_LOCAL_DISCOVERY_RETRIES = 3;
    /**
     * Set when local discovery starts and cleared by endLocalDiscovery. While it is set, further
     * local-connect presses are ignored, so discovery rounds started from the button do not
     * overlap.
     */
    private boolean localDiscoveryInProgress;
    /**
     * Retry rounds already spent on the current local discovery. It is reset when discovery
     * starts, on a MAC match, before falling back to the filtered list, and in endLocalDiscovery.
     */
    private int localDiscoveryRetryCount;

    public MenuView() {
        // Loading with this object as both root and code-behind makes the FXML loader inject the
        // @FXML fields and call initialize before the constructor returns.
        FluentViewLoader.fxmlView(MenuView.class)
                .viewModel(menuViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initMenuView();
        initMenuViewContainer();
        initMenuViewButtons();
        initMenuViewButtonLabels();
        handleWakeUpEntryVisibility();
        initPsRegistrationModelChangeHandler();
        initMenuViewButtonFocus();
        initDiscoveryEventListeners();
        initActionListener();
    }

    @Override
    public void hide() {
        // Hidden, disabled and set fully transparent, so the fade-in started by show begins from
        // opacity 0.
        setVisible(false);
        setDisable(true);
        setOpacity(0);
        // Deferred with runLater so the container width is read on a later pulse. Moving the
        // container left by its own width places it off-screen, ready for the slide back to 0 that
        // show plays.
        Platform.runLater(() -> menuViewContainer.setTranslateX(-menuViewContainer.getWidth()));
    }

    @Override
    public void show() {
        // Clears any stale discovery state each time the menu opens. A discovery that never
        // reported back therefore cannot keep the local-connect button blocked.
        endLocalDiscovery();
        // Re-evaluated on every show because the wake-up preference and mouse mode can change
        // while the menu is hidden.
        handleWakeUpEntryVisibility();
        setVisible(true);
        setDisable(false);
        playFadeInAnimation();
        playMenuViewContainerAnimation();
        requestFocusOnFirstMenuButton();
        // Both warm-up calls are issued on every show, before the user can open the settings
        // dialog, which queries SteamShortcutService for the Steam button.
        SteamShortcutService.warmUp();
        DlssModes.warmUp();
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    /**
     * Replaces any earlier listener; passing null turns the rename notification off.
     */
    public void setRenameListener(Runnable renameListener) {
        this.renameListener = renameListener;
    }

    private void playFadeInAnimation() {
        playFadeInAnimation(this);
    }

    /**
     * Fades the node from fully transparent to opaque over 150 ms. It is used for this view and
     * for the PSN login view, and both are set to opacity 0 before it runs.
     */
    private void playFadeInAnimation(Node node) {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), node);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    /**
     * Animates the container's X translation from its current value to 0 over 250 ms. After hide
     * has set it to minus the width, this slides the panel in from the left.
     */
    private void playMenuViewContainerAnimation() {
        Duration duration = Duration.millis(250);
        Timeline timeline = new Timeline();
        KeyFrame end = new KeyFrame(duration, new KeyValue(menuViewContainer.translateXProperty(), 0));
        timeline.getKeyFrames().add(end);
        timeline.play();
    }

    private void requestFocusOnFirstMenuButton() {
        // Deferred with runLater so focus is requested after show has made the view visible and
        // enabled; JavaFX does not give focus to an invisible or disabled node.
        Platform.runLater(buttonLocalConnect::requestFocus);
    }

    /**
     * The entry is shown only when the preference asks for it and mouse mode is off. For example,
     * with the preference on and mouse mode on, showEntry is false: the button is hidden and
     * unmanaged and the style class is removed.
     */
    private void handleWakeUpEntryVisibility() {
        boolean showEntry = PreferenceManager.getInstance().showWakeUpButton()
                && !MouseModeManager.getInstance().isMouseModeEnabled();

        // Managed is switched together with visible so that the hidden button also gives up its
        // space in the layout.
        buttonWakeUp.setVisible(showEntry);
        buttonWakeUp.setManaged(showEntry);

        if (showEntry) {
            // The contains check stops the class from being added twice when show runs repeatedly.
            // Remove needs no such check, because removing an absent entry changes nothing.
            if (!menuViewContainer.getStyleClass().contains(WAKE_UP_ENTRY_STYLE)) {
                menuViewContainer.getStyleClass().add(WAKE_UP_ENTRY_STYLE);
            }
        } else {
            menuViewContainer.getStyleClass().remove(WAKE_UP_ENTRY_STYLE);
        }
    }

    private void handleWakeUpButtonClick() {
        // Does nothing while no console is selected. The menu overlay is closed before the console
        // is handed to ConsoleWakeUpCoordinator.
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        if (OverlayManager.getInstance().isOverlayVisible(OverlayType.MENU)) {
            OverlayManager.getInstance().hideOverlay(OverlayType.MENU);
        }

        ConsoleWakeUpCoordinator.wakeUp(psRegistrationModel);
    }

    private void handleSettingsButtonClick() {
        // Builds the per-console settings dialog: login PIN, optional Steam and desktop shortcut
        // buttons, an override check box, and drop-downs for connection type, resolution, bitrate
        // mode, manual bitrate, fps and frame pacing. Edits go into a CustomSettingsModel that
        // keeps separate LOCAL and REMOTE settings, and nothing is stored until Save.
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        // Single-element array so that the drop-down lambdas below can read and change the chosen
        // connection type. Every value handler reads it to decide whether the LOCAL or the REMOTE
        // settings are edited.
        String[] chosenConnectionType = {menuViewModel.getDefaultConnectionTypeValue()};
        String nickname = psRegistrationModel.getNickname();
        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        VBox overrideSettingsContainer = new VBox();
        overrideSettingsContainer.setAlignment(Pos.CENTER);
        overrideSettingsContainer.getStyleClass().add("overrideSettingsContainer");

        RemotePreferenceModel remotePreferenceModel = PreferenceManager.getInstance().getRemotePreferenceModel();
        // A stored per-console model, looked up by nickname, means override is already active and
        // the check box starts checked. Otherwise a fresh model is built from the
        // RemotePreferenceModel and the check box starts unchecked.
        CustomSettingsModel customSettingModel = PreferenceManager.getInstance().getCustomSettingModel(nickname);
        boolean customSettingsAvailable = customSettingModel != null;
        CustomSettingsModel settings = customSettingsAvailable ? customSettingModel : CustomSettingsModel.createCustomSettingsModel(remotePreferenceModel);

        KeyboardTextField loginPinTextField = createLoginPinTextField(psRegistrationModel);
        VBox loginPinContainer = createLoginPinContainer(loginPinTextField);
        CheckBox checkBoxOverrideSettings = new CheckBox(LocalizationManager.getString("overrideGlobalSettings"));
        DropDownBox<String> connectionTypeComboBox = createDropDownBox();
        DropDownBox<String> resolutionComboBox = createDropDownBox();
        DropDownBox<String> bitrateModeComboBox = createDropDownBox();
        DropDownBox<String> bitrateValueComboBox = createDropDownBox();
        DropDownBox<String> fpsComboBox = createDropDownBox();
        DropDownBox<String> framePacingComboBox = createDropDownBox();
        // Without platform support the frame pacing drop-down is still created and placed in
        // dropDownBoxes. It is hidden, unmanaged and not focus-traversable, and it is never added
        // to the container or to the focus list.
        boolean framePacingOffered = AppUtil.doesPlatformAllowFramePacing();
        if (!framePacingOffered) {
            framePacingComboBox.setVisible(false);
            framePacingComboBox.setManaged(false);
            framePacingComboBox.setFocusTraversable(false);
        }
        List<DropDownBox<String>> dropDownBoxes = Arrays.asList(connectionTypeComboBox, resolutionComboBox, bitrateModeComboBox, bitrateValueComboBox, fpsComboBox, framePacingComboBox);

        // The listener records which drop-down had focus when a UI view becomes visible and
        // restores that focus when the view goes away. Every way out of the dialog removes it:
        // Save, Cancel, and the Steam and shortcut handlers each call
        // removeUiViewVisibilityListener.
        ChangeListener<Boolean> uiViewVisibilityListener = createFocusDropDownChangeListener(dropDownBoxes);
        OverlayManager.getInstance().addUiViewVisibilityListener(uiViewVisibilityListener);
        // Each button is null when its service reports the action as unavailable for this console.
        // Null buttons are left out of both the container and the focus list.
        Button addToSteamButton = createAddToSteamButton(psRegistrationModel, uiViewVisibilityListener);
        Button createShortcutButton = createDesktopShortcutButton(psRegistrationModel, uiViewVisibilityListener);

        // Children are added in the same order as the focus list built below, so the visual order
        // and the navigation order match.
        overrideSettingsContainer.getChildren().add(loginPinContainer);
        if (addToSteamButton != null) {
            overrideSettingsContainer.getChildren().add(addToSteamButton);
        }
        if (createShortcutButton != null) {
            overrideSettingsContainer.getChildren().add(createShortcutButton);
        }
        overrideSettingsContainer.getChildren().add(checkBoxOverrideSettings);
        overrideSettingsContainer.getChildren().add(connectionTypeComboBox);
        overrideSettingsContainer.getChildren().add(resolutionComboBox);
        overrideSettingsContainer.getChildren().add(bitrateModeComboBox);
        overrideSettingsContainer.getChildren().add(bitrateValueComboBox);
        overrideSettingsContainer.getChildren().add(fpsComboBox);
        if (framePacingOffered) {
            overrideSettingsContainer.getChildren().add(framePacingComboBox);
        }

        // In each configureSettingsComboBox call, the first two callbacks focus the previous and
        // the next box in dialog order, and the third is empty here. Initial values always come
        // from the LOCAL settings stored for this nickname.
        ComboBoxUtil.configureSettingsComboBox(
                resolutionComboBox,
                menuViewModel.getDefaultResolutionValue(nickname, CustomSettingsModel.ConnectionType.LOCAL),
                connectionTypeComboBox::requestFocus,
                bitrateModeComboBox::requestFocus,
                () -> {
                },
                value -> {
                    // The connection type is resolved when the value changes, so after the user
                    // switches type, later edits go to the other settings set. Each value handler
                    // repeats this lookup.
                    CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                    CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);
                    customSettings.setResolution(StreamingSettingsViewModel.getResolutionForString(value));
                },
                StreamingSettingsViewModel.getResolutionKeyStrings());
        ComboBoxUtil.configureSettingsComboBox(
                bitrateModeComboBox,
                menuViewModel.getDefaultBitrateModeValue(nickname, CustomSettingsModel.ConnectionType.LOCAL),
                resolutionComboBox::requestFocus,
                () -> {
                    // The manual bitrate box is skipped while it is hidden because the mode is
                    // Auto, so moving forward from bitrate mode lands on fps.
                    if (bitrateValueComboBox.isVisible()) {
                        bitrateValueComboBox.requestFocus();
                    } else {
                        fpsComboBox.requestFocus();
                    }
                },
                () -> {
                },
                value -> {
                    CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                    CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);
                    Bitrate bitrate = StreamingSettingsViewModel.getBitrateForString(value);
                    customSettings.setBitrateMode(bitrate);
                    // Auto hides the manual bitrate box and takes it out of the layout; any other
                    // mode shows it. For example, switching from a fixed mode to Auto makes the
                    // next forward move go straight to fps.
                    bitrateValueComboBox.setVisible(!Bitrate.AUTO.equals(bitrate));
                    bitrateValueComboBox.setManaged(!Bitrate.AUTO.equals(bitrate));
                },
                StreamingSettingsViewModel.getBitrateKeyStrings());
        // The initial visibility of the manual bitrate box follows the bitrate mode of the chosen
        // connection type. handleDialogElementVisibility below hides it again when override is
        // off.
        boolean customBitrateValueVisible = customBitrateValueVisible(chosenConnectionType[0], settings);
        bitrateValueComboBox.setVisible(customBitrateValueVisible);
        bitrateValueComboBox.setManaged(customBitrateValueVisible);
        ComboBoxUtil.configureSettingsComboBox(
                bitrateValueComboBox,
                menuViewModel.getDefaultManualBitrateValue(nickname, CustomSettingsModel.ConnectionType.LOCAL),
                bitrateModeComboBox::requestFocus,
                fpsComboBox::requestFocus,
                () -> {
                },
                value -> {
                    CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                    CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);
                    customSettings.setManualBitrateValue(StreamingSettingsViewModel.getManualBitrateForString(value));
                },
                StreamingSettingsViewModel.getManualBitrateStrings());
        // Moving back from fps mirrors the bitrate-mode navigation and skips the hidden manual
        // bitrate box. Without frame pacing, the forward callback is null because fps is then the
        // last drop-down.
        ComboBoxUtil.configureSettingsComboBox(
                fpsComboBox,
                menuViewModel.getDefaultFpsValue(nickname, CustomSettingsModel.ConnectionType.LOCAL),
                () -> {
                    if (bitrateValueComboBox.isVisible()) {
                        bitrateValueComboBox.requestFocus();
                    } else {
                        bitrateModeComboBox.requestFocus();
                    }
                },
                framePacingOffered ? framePacingComboBox::requestFocus : null,
                () -> {
                },
                value -> {
                    CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                    CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);
                    customSettings.setFps(StreamingSettingsViewModel.getFpsForString(value));
                },
                StreamingSettingsViewModel.getFpsKeyStrings());
        if (framePacingOffered) {
            // Configured only when frame pacing is offered. As the last entry, its forward
            // callback is null.
            ComboBoxUtil.configureSettingsComboBox(
                    framePacingComboBox,
                    menuViewModel.getDefaultFramePacingValue(nickname, CustomSettingsModel.ConnectionType.LOCAL),
                    fpsComboBox::requestFocus,
                    null,
                    () -> {
                    },
                    value -> {
                        CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                        CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);
                        customSettings.setFramePacingMode(MenuViewModel.getFramePacingForString(value));
                    },
                    MenuViewModel.getFramePacingStrings());
        }
        ComboBoxUtil.configureSettingsComboBox(
                connectionTypeComboBox,
                menuViewModel.getDefaultConnectionTypeValue(),
                checkBoxOverrideSettings::requestFocus,
                resolutionComboBox::requestFocus,
                () -> {
                },
                value -> {
                    // A new connection type is recorded first, then every other drop-down is
                    // reloaded from that type's stored settings, and enum values are turned back
                    // into localized display strings. For example, switching to REMOTE while the
                    // remote bitrate mode is Auto shows the localized Auto label.
                    chosenConnectionType[0] = value;

                    CustomSettingsModel.ConnectionType connectionType = menuViewModel.getConnectionType(chosenConnectionType[0]);
                    CustomSettingsModel.Settings customSettings = settings.getCustomSettings(connectionType);

                    resolutionComboBox.setValue(LocalizationManager.getString(StreamingSettingsViewModel.getDefaultResolutionValue(customSettings.getResolution())));
                    fpsComboBox.setValue(LocalizationManager.getString(StreamingSettingsViewModel.getDefaultFpsValue(customSettings.getFps())));
                    bitrateModeComboBox.setValue(LocalizationManager.getString(StreamingSettingsViewModel.getDefaultBitrateValue(customSettings.getBitrateMode())));
                    // The manual bitrate is shown as a plain integer string, while the other boxes
                    // go through localization keys.
                    bitrateValueComboBox.setValue(Integer.toString(customSettings.getManualBitrateValue()));
                    if (framePacingOffered) {
                        framePacingComboBox.setValue(LocalizationManager.getString(menuViewModel.getFramePacingValue(customSettings.getFramePacingMode())));
                    }
                },
                MenuViewModel.getConnectionTypeStrings());

        // The PIN element's action opens the numeric on-screen keyboard attached to the field.
        DialogDataTrampoline.FocusableElement loginPinFocusableElement =
                new DialogDataTrampoline.FocusableElement(loginPinTextField.getTextField(), event -> loginPinTextField.showKeyboard(), false);
        DialogDataTrampoline.FocusableElement focusableElement1 = new DialogDataTrampoline.FocusableElement(checkBoxOverrideSettings, true);
        // The Steam and shortcut elements run the same handlers as the buttons' mouse clicks, so
        // activating them through the dialog's focus list starts the same flows.
        DialogDataTrampoline.FocusableElement steamFocusableElement = addToSteamButton == null
                ? null
                : new DialogDataTrampoline.FocusableElement(addToSteamButton, event -> handleAddToSteam(psRegistrationModel, uiViewVisibilityListener), false);
        DialogDataTrampoline.FocusableElement shortcutFocusableElement = createShortcutButton == null
                ? null
                : new DialogDataTrampoline.FocusableElement(createShortcutButton, event -> handleCreateDesktopShortcut(psRegistrationModel, uiViewVisibilityListener), false);
        DialogDataTrampoline.FocusableElement focusableElement2 = new DialogDataTrampoline.FocusableElement(connectionTypeComboBox, false);
        DialogDataTrampoline.FocusableElement focusableElement3 = new DialogDataTrampoline.FocusableElement(resolutionComboBox, false);
        DialogDataTrampoline.FocusableElement focusableElement4 = new DialogDataTrampoline.FocusableElement(bitrateModeComboBox, false);
        DialogDataTrampoline.FocusableElement focusableElement5 = new DialogDataTrampoline.FocusableElement(bitrateValueComboBox, false);
        DialogDataTrampoline.FocusableElement focusableElement6 = new DialogDataTrampoline.FocusableElement(fpsComboBox, false);
        DialogDataTrampoline.FocusableElement focusableElement7 = new DialogDataTrampoline.FocusableElement(framePacingComboBox, false);
        focusableElements.add(loginPinFocusableElement);
        if (steamFocusableElement != null) {
            focusableElements.add(steamFocusableElement);
        }
        if (shortcutFocusableElement != null) {
            focusableElements.add(shortcutFocusableElement);
        }
        focusableElements.add(focusableElement1);
        focusableElements.add(focusableElement2);
        focusableElements.add(focusableElement3);
        focusableElements.add(focusableElement4);
        focusableElements.add(focusableElement5);
        focusableElements.add(focusableElement6);
        if (framePacingOffered) {
            focusableElements.add(focusableElement7);
        }

        // Toggling the check box shows or hides all settings drop-downs. Manual bitrate visibility
        // is recomputed from the current connection type's bitrate mode at the moment of the
        // toggle.
        checkBoxOverrideSettings.selectedProperty().addListener((observable, oldValue, newValue) -> handleDialogElementVisibility(
                newValue,
                customBitrateValueVisible(chosenConnectionType[0], settings),
                connectionTypeComboBox,
                resolutionComboBox,
                fpsComboBox,
                bitrateModeComboBox,
                bitrateValueComboBox,
                framePacingComboBox
        ));
        checkBoxOverrideSettings.setSelected(customSettingsAvailable);
        // Needed even though a listener is registered: the check box starts unselected, and
        // setSelected(false) changes nothing and fires no event. Without this call, the drop-downs
        // would stay visible when no override is stored.
        handleDialogElementVisibility(
                customSettingsAvailable,
                customBitrateValueVisible(chosenConnectionType[0], settings),
                connectionTypeComboBox,
                resolutionComboBox,
                fpsComboBox,
                bitrateModeComboBox,
                bitrateValueComboBox,
                framePacingComboBox
        );
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            // On macOS the check box is toggled with ENTER here
            checkBoxOverrideSettings.addEventFilter(
                    KeyEvent.KEY_PRESSED,
                    event -> {
                        // The filter toggles the box on every ENTER press and does not consume the
                        // event, so later handlers still receive it.
                        if (event.getCode() == KeyCode.ENTER) {
                            checkBoxOverrideSettings.setSelected(!checkBoxOverrideSettings.isSelected());
                        }
                    }
            );
        }

        // The dialog is published in two parts. publishData carries the title, the Save and Cancel
        // buttons and the LARGE height, and publishDialogElementData adds the container and the
        // focus list. The dialog overlay is shown only after both have been published.
        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "customSettings",
                        null,
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "save",
                                () -> {
                                    // Save detaches the focus listener, then stores the PIN
                                    // whether or not override is checked. If override is checked,
                                    // both the LOCAL and the REMOTE settings are stored under the
                                    // nickname; if not, any stored override for that nickname is
                                    // deleted.
                                    OverlayManager.getInstance().removeUiViewVisibilityListener(uiViewVisibilityListener);
                                    menuViewModel.saveConsoleLoginPin(psRegistrationModel, loginPinTextField.getText());
                                    if (checkBoxOverrideSettings.isSelected()) {
                                        CustomSettingsModel.Settings localSettings = settings.getCustomSettings(CustomSettingsModel.ConnectionType.LOCAL);
                                        CustomSettingsModel.Settings remoteSettings = settings.getCustomSettings(CustomSettingsModel.ConnectionType.REMOTE);
                                        menuViewModel.saveCustomSettings(nickname, localSettings, remoteSettings);
                                    } else {
                                        menuViewModel.deleteCustomSettings(nickname);
                                    }
                                    // Focus goes back to the Settings button before the saved
                                    // toast is shown.
                                    buttonSettings.requestFocus();
                                    ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("saved"));
                                    OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                                }
                        ),
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "cancel",
                                () -> {
                                    OverlayManager.getInstance().removeUiViewVisibilityListener(uiViewVisibilityListener);
                                    buttonSettings.requestFocus();
                                }
                        ),
                        DialogDataTrampoline.DialogData.DialogHeight.LARGE
                )
        );
        publishDialogElementData(dialogDataTrampoline, overrideSettingsContainer, focusableElements);

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * A missing stored PIN becomes the empty string, so the text and caret can be set without a
     * null check. The field uses the numeric keypad and a formatter that accepts at most four
     * characters, digits only.
     */
    private static KeyboardTextField createLoginPinTextField(@NotNull PSRegistrationModel psRegistrationModel) {
        String storedPin = PreferenceManager.getInstance().getConsoleLoginPin(psRegistrationModel);
        String pin = storedPin == null ? "" : storedPin;

        KeyboardTextField loginPinTextField = new KeyboardTextField(true);
        loginPinTextField.getStyleClass().add("consoleLoginPinTextField");
        loginPinTextField.setKeyboardType(Keyboard.KeyboardType.NUMPAD);
        loginPinTextField.setPromptText(LocalizationManager.getString("consoleLoginPinPrompt"));
        loginPinTextField.setText(pin);
        // The caret goes to the end so typing appends to the stored PIN. For example, a stored
        // two-digit PIN puts the caret at position 2.
        loginPinTextField.positionCaret(pin.length());
        loginPinTextField.setTextFormatter(
                () -> TextFieldUtil.buildLengthLimitAndNumbersOnlyTextFormatter(4, "\\d+")
        );

        return loginPinTextField;
    }

    private static VBox createLoginPinContainer(KeyboardTextField loginPinTextField) {
        VBox loginPinContainer = new VBox();
        loginPinContainer.setAlignment(Pos.CENTER);
        loginPinContainer.getStyleClass().add("consoleLoginPinContainer");

        Label loginPinLabel = new Label(LocalizationManager.getString("consoleLoginPinTitle"));
        loginPinLabel.getStyleClass().add("consoleLoginPinLabel");

        Label loginPinSummary = new Label(LocalizationManager.getString("consoleLoginPinSummary"));
        loginPinSummary.getStyleClass().add("consoleLoginPinSummary");
        loginPinSummary.setWrapText(true);

        loginPinContainer.getChildren().addAll(loginPinLabel, loginPinTextField, loginPinSummary);
        return loginPinContainer;
    }

    /**
     * Returns null, so no button appears, unless SteamShortcutService both reports Steam as
     * available and accepts this console. A mouse click runs the same flow as the dialog's focus
     * action.
     */
    private Button createAddToSteamButton(
            @NotNull PSRegistrationModel console,
            @NotNull ChangeListener<Boolean> uiViewVisibilityListener
    ) {
        if (!SteamShortcutService.isKnownToBeAvailable() || !SteamShortcutService.canBeAddedToLibrary(console)) {
            return null;
        }

        Button addToSteamButton = new Button(LocalizationManager.getString("addToSteam"));
        addToSteamButton.getStyleClass().add("addToSteamButton");

        Pane steamIcon = new Pane();
        steamIcon.getStyleClass().add("steamIcon");
        addToSteamButton.setGraphic(steamIcon);

        addToSteamButton.setOnMouseClicked(event -> handleAddToSteam(console, uiViewVisibilityListener));
        return addToSteamButton;
    }

    /**
     * Returns null when DesktopShortcutService cannot create a shortcut for this console; the
     * caller then leaves the button out.
     */
    private Button createDesktopShortcutButton(
            @NotNull PSRegistrationModel console,
            @NotNull ChangeListener<Boolean> uiViewVisibilityListener
    ) {
        if (!DesktopShortcutService.canCreateShortcut(console)) {
            return null;
        }

        Button createShortcutButton = new Button(LocalizationManager.getString("createDesktopShortcut"));
        createShortcutButton.getStyleClass().add("createShortcutButton");

        Pane shortcutIcon = new Pane();
        shortcutIcon.getStyleClass().add("shortcutIcon");
        createShortcutButton.setGraphic(shortcutIcon);

        createShortcutButton.setOnMouseClicked(event -> handleCreateDesktopShortcut(console, uiViewVisibilityListener));
        return createShortcutButton;
    }

    /**
     * Leaves the settings dialog without saving. The focus listener is removed and the dialog
     * hidden before the loading overlay appears, so dialog edits are not stored. The async
     * callback hides the loading overlay and shows the result dialog.
     */
    private void handleCreateDesktopShortcut(
            @NotNull PSRegistrationModel console,
            @NotNull ChangeListener<Boolean> uiViewVisibilityListener
    ) {
        OverlayManager.getInstance().removeUiViewVisibilityListener(uiViewVisibilityListener);
        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
        LoadingDataTrampoline.getInstance().publishData("creatingDesktopShortcut");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

        // The display name is computed once, used to create the shortcut, and reused in the result
        // dialog.
        String consoleName = getConsoleDisplayName(console);
        DesktopShortcutService.createOrUpdateAsync(console, consoleName, result -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            showDesktopShortcutResult(result, consoleName);
        });
    }

    /**
     * Failure is checked first. Among successes, CREATED and UPDATED get their own texts, and any
     * other outcome gets the up-to-date texts. The console name is passed as a placeholder only on
     * success.
     */
    private void showDesktopShortcutResult(@NotNull DesktopShortcutResult result, @NotNull String consoleName) {
        String titleKey;
        String summaryKey;
        if (!result.isSuccess()) {
            titleKey = "desktopShortcutFailedTitle";
            summaryKey = desktopShortcutFailureKey(result.failure());
        } else if (DesktopShortcutResult.Outcome.CREATED.equals(result.outcome())) {
            titleKey = "desktopShortcutCreatedTitle";
            summaryKey = "desktopShortcutCreatedSummary";
        } else if (DesktopShortcutResult.Outcome.UPDATED.equals(result.outcome())) {
            titleKey = "desktopShortcutUpdatedTitle";
            summaryKey = "desktopShortcutUpdatedSummary";
        } else {
            titleKey = "desktopShortcutUpToDateTitle";
            summaryKey = "desktopShortcutUpToDateSummary";
        }

        showActionResultDialog(titleKey, summaryKey, result.isSuccess() ? new String[]{consoleName} : null);
    }

    /**
     * Maps each failure to its summary key, and null to the unknown-error key. The switch
     * expression has no default branch, so it must list every Failure constant or it will not
     * compile.
     */
    private static @NotNull String desktopShortcutFailureKey(DesktopShortcutResult.Failure failure) {
        if (failure == null) {
            return "desktopShortcutFailureUnknownError";
        }

        return switch (failure) {
            case NO_LAUNCHER -> "desktopShortcutFailureNoLauncher";
            case DESKTOP_NOT_FOUND -> "desktopShortcutFailureDesktopNotFound";
            case NAME_UNAVAILABLE -> "desktopShortcutFailureNameUnavailable";
            case WRITE_FAILED -> "desktopShortcutFailureWriteFailed";
            case UNKNOWN_ERROR -> "desktopShortcutFailureUnknownError";
        };
    }

    /**
     * Like the desktop shortcut flow, this leaves the settings dialog and shows a loading overlay
     * while SteamShortcutService works asynchronously. When the failure is that Steam is running
     * and the service allows closing Steam for the user, an offer to close Steam replaces the
     * result dialog.
     */
    private void handleAddToSteam(
            @NotNull PSRegistrationModel console,
            @NotNull ChangeListener<Boolean> uiViewVisibilityListener
    ) {
        OverlayManager.getInstance().removeUiViewVisibilityListener(uiViewVisibilityListener);
        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
        LoadingDataTrampoline.getInstance().publishData("addingToSteam");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

        SteamShortcutService.addOrUpdateAsync(console, result -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            if (SteamFailure.STEAM_RUNNING.equals(result.failure()) && SteamShortcutService.canCloseSteamForUser()) {
                offerToCloseSteam(console);
                return;
            }
            showSteamResult(result, getConsoleDisplayName(console));
        });
    }

    /**
     * Cancel only returns focus to Settings. closeSteam starts the add again through the variant
     * that closes Steam.
     */
    private void offerToCloseSteam(@NotNull PSRegistrationModel console) {
        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                "steamCloseClientTitle",
                "steamCloseClientSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData(
                        "cancel",
                        () -> buttonSettings.requestFocus()
                ),
                new DialogDataTrampoline.DialogData.DialogButtonData(
                        "closeSteam",
                        () -> addToSteamClosingSteam(console)
                ),
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * The loading text starts as closingSteam and switches to startingSteam when the service runs
     * the progress callback. The final callback hides the loading overlay and shows the
     * restart-specific result.
     */
    private void addToSteamClosingSteam(@NotNull PSRegistrationModel console) {
        LoadingDataTrampoline.getInstance().publishData("closingSteam");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

        SteamShortcutService.addOrUpdateClosingSteamAsync(console, () -> LoadingDataTrampoline.getInstance().publishData("startingSteam"), result -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            showSteamRestartResult(result, getConsoleDisplayName(console));
        });
    }

    /**
     * A failed add falls back to the ordinary Steam result dialog. A success that still needs a
     * manual client start gets the not-restarted texts. Otherwise the shortcut is ready, with the
     * artwork summary when the result also carries a failure.
     */
    private void showSteamRestartResult(@NotNull SteamClientRestartResult result, @NotNull String consoleName) {
        if (!result.result().isSuccess()) {
            showSteamResult(result.result(), consoleName);
            return;
        }

        if (result.needsManualClientStart()) {
            showActionResultDialog(
                    "steamClientNotRestartedTitle",
                    "steamClientNotRestartedSummary",
                    new String[]{consoleName}
            );
            return;
        }

        showActionResultDialog(
                "steamShortcutReadyTitle",
                result.result().hasFailure() ? "steamShortcutReadyArtworkSummary" : "steamShortcutReadySummary",
                new String[]{consoleName}
        );
    }

    /**
     * A result can succeed and still carry a failure. That case is checked before the outcome and
     * gets the artwork texts. Among plain successes, CREATED and UPDATED have their own texts and
     * any other outcome gets the up-to-date texts.
     */
    private void showSteamResult(@NotNull SteamResult result, @NotNull String consoleName) {
        String titleKey;
        String summaryKey;
        if (!result.isSuccess()) {
            titleKey = "steamShortcutFailedTitle";
            summaryKey = steamFailureKey(result.failure());
        } else if (result.hasFailure()) {
            titleKey = "steamShortcutArtworkTitle";
            summaryKey = "steamShortcutArtworkSummary";
        } else if (SteamShortcutOutcome.CREATED.equals(result.outcome())) {
            titleKey = "steamShortcutCreatedTitle";
            summaryKey = "steamShortcutCreatedSummary";
        } else if (SteamShortcutOutcome.UPDATED.equals(result.outcome())) {
            titleKey = "steamShortcutUpdatedTitle";
            summaryKey = "steamShortcutUpdatedSummary";
        } else {
            titleKey = "steamShortcutUpToDateTitle";
            summaryKey = "steamShortcutUpToDateSummary";
        }

        showActionResultDialog(titleKey, summaryKey, result.isSuccess() ? new String[]{consoleName} : null);
    }

    /**
     * Shared single-button result dialog. OK returns focus to the Settings button, the second
     * button slot is null, and textPlaceHolders, which may be null, are passed through unchanged.
     */
    private void showActionResultDialog(String titleKey, String summaryKey, String[] textPlaceHolders) {
        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                titleKey,
                summaryKey,
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData(
                        "ok",
                        () -> buttonSettings.requestFocus()
                ),
                null,
                textPlaceHolders,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Same pattern as desktopShortcutFailureKey; only STEAM_RUNNING depends on how the app was
     * launched.
     */
    private static @NotNull String steamFailureKey(SteamFailure failure) {
        if (failure == null) {
            return "steamFailureUnknownError";
        }

        return switch (failure) {
            case STEAM_NOT_FOUND -> "steamFailureSteamNotFound";
            case STEAM_USER_NOT_FOUND -> "steamFailureSteamUserNotFound";
            case MULTIPLE_USERS_UNRESOLVED -> "steamFailureMultipleUsersUnresolved";
            case STEAM_RUNNING -> steamRunningKey();
            case STEAM_SHUTDOWN_FAILED -> "steamFailureSteamShutdownFailed";
            case SHORTCUT_FILE_INVALID -> "steamFailureShortcutFileInvalid";
            case PERMISSION_DENIED -> "steamFailurePermissionDenied";
            case BACKUP_FAILED -> "steamFailureBackupFailed";
            case WRITE_FAILED -> "steamFailureWriteFailed";
            case VERIFY_FAILED -> "steamFailureVerifyFailed";
            case CONFIG_CHANGED_DURING_UPDATE -> "steamFailureConfigChangedDuringUpdate";
            case ARTWORK_FAILED -> "steamFailureArtworkFailed";
            case UNKNOWN_ERROR -> "steamFailureUnknownError";
        };
    }

    /**
     * Game mode is checked first, so it wins when flags overlap. For example, starting from Steam
     * inside game mode yields the game-mode key.
     */
    private static @NotNull String steamRunningKey() {
        if (Main.IS_IN_GAME_MODE) {
            return "steamFailureSteamRunningGameMode";
        }
        if (Main.IS_STARTED_BY_STEAM || Main.IS_IN_BIG_PICTURE_MODE) {
            return "steamFailureSteamRunningStartedBySteam";
        }
        return "steamFailureSteamRunning";
    }

    /**
     * A blank custom name, such as only spaces, falls back to the nickname, and a null nickname
     * gives the empty string, so the result is never null.
     */
    private @NotNull String getConsoleDisplayName(@NotNull PSRegistrationModel console) {
        String customName = console.getCustomName();
        if (customName != null && !customName.isBlank()) {
            return customName;
        }

        String nickname = console.getNickname();
        return nickname == null ? "" : nickname;
    }

    private void handleRenameDeviceButtonClick() {
        // Opens a one-field rename dialog prefilled with the current custom name, with a full
        // keyboard and a limit of 20 characters.
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        // The length call below needs the custom name to be non-null.
        String customName = psRegistrationModel.getCustomName();
        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        VBox renameDeviceContainer = new VBox();
        renameDeviceContainer.setAlignment(Pos.CENTER);
        renameDeviceContainer.getStyleClass().add("renameDeviceContainer");

        KeyboardTextField customNameTextField = new KeyboardTextField();
        customNameTextField.getStyleClass().add("customNameTextField");
        customNameTextField.setKeyboardType(Keyboard.KeyboardType.KEYBOARD_UPPER_LOWER);
        customNameTextField.setPromptText(LocalizationManager.getString("profileNickname"));
        customNameTextField.setText(customName);
        customNameTextField.positionCaret(customName.length());
        customNameTextField.setTextFormatter(
                () -> TextFieldUtil.buildLengthLimitTextFormatter(20)
        );
        renameDeviceContainer.getChildren().add(customNameTextField);

        // The field's focus action opens the on-screen keyboard, as with the PIN field.
        DialogDataTrampoline.FocusableElement focusableElement0 = new DialogDataTrampoline.FocusableElement(customNameTextField.getTextField(), event -> customNameTextField.showKeyboard(), true);
        focusableElements.add(focusableElement0);

        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "renameDeviceTitle",
                        null,
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "save",
                                () -> {
                                    // Save trims the text and stores the trimmed value even when
                                    // it is empty; an empty name makes the title label show the
                                    // nickname instead. For example, input of only spaces stores
                                    // an empty custom name. Profiles are saved and the rename
                                    // listener runs before the toast.
                                    buttonDeviceRenaming.requestFocus();
                                    String text = customNameTextField.getText();
                                    // A null text leaves the name unchanged, but focus has already
                                    // returned to the rename button.
                                    if (text == null) {
                                        return;
                                    }
                                    String validText = text.trim();
                                    menuViewAppLabel.setText(validText.isEmpty() ? psRegistrationModel.getNickname() : validText);
                                    psRegistrationModel.setCustomName(validText);
                                    PreferenceManager.getInstance().saveRemotePlayProfilePreference();

                                    if (renameListener != null) {
                                        renameListener.run();
                                    }

                                    ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("saved"));
                                    OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                                }
                        ),
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "cancel",
                                () -> buttonDeviceRenaming.requestFocus()
                        ),
                        DialogDataTrampoline.DialogData.DialogHeight.SMALL
                )
        );
        publishDialogElementData(dialogDataTrampoline, renameDeviceContainer, focusableElements);

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private ChangeListener<Boolean> createFocusDropDownChangeListener(List<DropDownBox<String>> dropDownBoxes) {
        // The one-element array is private to the returned listener, so each settings dialog gets
        // its own cache. On hide, the stored drop-down gets focus back once and the cache is
        // cleared; if no drop-down had focus, nothing happens.
        Node[] cachedFocusedNode = new Node[1];

        // Remembers the focused drop down when a UI view appears and restores its focus once it is gone
        return (observable, oldValue, newValue) -> {
            if (newValue) {
                cachedFocusedNode[0] = dropDownBoxes.stream()
                        .filter(Node::isFocused)
                        .findFirst()
                        .orElse(null);
            } else {
                if (cachedFocusedNode[0] == null) {
                    return;
                }
                cachedFocusedNode[0].requestFocus();
                cachedFocusedNode[0] = null;
            }
        };
    }

    private DropDownBox<String> createDropDownBox() {
        DropDownBox<String> connectionTypeComboBox = new DropDownBox<>();
        // Consuming presses stops them from bubbling further up the scene graph. Every box gets
        // the shared customSettingsComboBox style class.
        connectionTypeComboBox.setOnMousePressed(Event::consume);
        connectionTypeComboBox.getStyleClass().add("customSettingsComboBox");
        return connectionTypeComboBox;
    }

    /**
     * True unless the bitrate mode stored for the named connection type is AUTO. For example, a
     * REMOTE choice with mode AUTO returns false even if LOCAL uses a manual mode.
     */
    private boolean customBitrateValueVisible(String chosenConnectionType, CustomSettingsModel settings) {
        CustomSettingsModel.ConnectionType type = menuViewModel.getConnectionType(chosenConnectionType);
        Bitrate bitrateMode = settings.getCustomSettings(type).getBitrateMode();
        return !Bitrate.AUTO.equals(bitrateMode);
    }

    private void handleDialogElementVisibility(
            boolean customSettingsVisible,
            boolean manualBitrateVisible,
            DropDownBox<String> connectionTypeComboBox,
            DropDownBox<String> resolutionComboBox,
            DropDownBox<String> fpsComboBox,
            DropDownBox<String> bitrateModeComboBox,
            DropDownBox<String> bitrateValueComboBox,
            DropDownBox<String> framePacingComboBox
    ) {
        // Visible and managed are always set together. Manual bitrate needs both override and a
        // non-Auto mode, and frame pacing needs both override and platform support.
        connectionTypeComboBox.setVisible(customSettingsVisible);
        connectionTypeComboBox.setManaged(customSettingsVisible);
        resolutionComboBox.setVisible(customSettingsVisible);
        resolutionComboBox.setManaged(customSettingsVisible);
        bitrateModeComboBox.setVisible(customSettingsVisible);
        bitrateModeComboBox.setManaged(customSettingsVisible);
        bitrateValueComboBox.setVisible(customSettingsVisible && manualBitrateVisible);
        bitrateValueComboBox.setManaged(customSettingsVisible && manualBitrateVisible);
        fpsComboBox.setVisible(customSettingsVisible);
        fpsComboBox.setManaged(customSettingsVisible);
        boolean framePacingVisible = customSettingsVisible && AppUtil.doesPlatformAllowFramePacing();
        framePacingComboBox.setVisible(framePacingVisible);
        framePacingComboBox.setManaged(framePacingVisible);
    }

    private void publishDialogElementData(
            DialogDataTrampoline dialogDataTrampoline,
            VBox overrideSettingsContainer,
            List<DialogDataTrampoline.FocusableElement> focusableElements
    ) {
        // The body is always centered. The dialogs built here call this after publishData and
        // before showing the dialog overlay.
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(overrideSettingsContainer, Pos.CENTER, focusableElements));
    }

    private void handleDeleteButtonClick() {
        // Asks for confirmation, with the nickname as placeholder in both title and summary. Yes
        // closes the menu, then removes the profile by index and asks DesktopShortcutService to
        // remove its shortcut; an index below zero stops before either removal.
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "deletePsProfileTitle",
                        "deletePsProfile",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "yes",
                                () -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.MENU);

                                    int psRegistrationModelIndex = menuViewModel.getPsRegistrationModelIndex();
                                    if (psRegistrationModelIndex < 0) {
                                        return;
                                    }
                                    PreferenceManager.getInstance().deleteRemotePlayProfilePreference(psRegistrationModelIndex);
                                    DesktopShortcutService.removeForAsync(psRegistrationModel);
                                }
                        ),
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "no",
                                () -> { }
                        ),
                        new String[]{psRegistrationModel.getNickname()},
                        new String[]{psRegistrationModel.getNickname()},
                        DialogDataTrampoline.DialogData.DialogHeight.SMALL
                )
        );

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void handleSearchForConsole() {
        // Ignored while a local discovery is running. Otherwise it marks discovery as running,
        // resets retries, shows the finding overlay and asks the view model to discover. The
        // outcome arrives through the PS_FOUND, PS_NOT_FOUND or PS_DISCOVERY_ERROR subscriptions.
        if (localDiscoveryInProgress) {
            return;
        }
        localDiscoveryInProgress = true;
        localDiscoveryRetryCount = 0;

        LoadingDataTrampoline.getInstance().publishData("finding");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
        menuViewModel.performDiscoverPS();
    }

    private void endLocalDiscovery() {
        // Resets both discovery fields so the next local-connect press starts fresh. Called from
        // show, when a local stream opens, and on the not-found, error, invalid-address and
        // chooser-cancel paths.
        localDiscoveryInProgress = false;
        localDiscoveryRetryCount = 0;
    }

    private void handleDirectSearchForConsole(String ipAddress) {
        // Discovery aimed at one address, used after a wake-up sent without direct connect. It
        // does not touch localDiscoveryInProgress or the retry count.
        LoadingDataTrampoline.getInstance().publishData("finding");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
        menuViewModel.performDirectDiscoverPS(ipAddress);
    }

    private void handleRemoteConnect() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // The remote-connection preference decides between offering an automatic-or-manual choice
        // and going straight to address entry.
        if (preferenceManager.getRemotePreferenceModel().getRemoteConnection()) {
            handleAutomaticRemoteConnection();
        } else {
            handleManualRemoteConnect();
        }
    }

    private void handleAutomaticRemoteConnection() {
        // Shows a dialog with Automatic and Manual buttons in its body and only a Cancel button.
        // The two buttons get click and ENTER handlers from FocusManager after the dialog is
        // shown.
        FocusManager focusManager = FocusManager.getInstance();

        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        VBox remoteButtonContainer = new VBox();
        remoteButtonContainer.setAlignment(Pos.CENTER);
        remoteButtonContainer.getStyleClass().add("remoteButtonContainer");

        Button automaticRemoteConnectionButton = new Button(LocalizationManager.getString("automatic"));
        automaticRemoteConnectionButton.getStyleClass().add("remoteConnectButton");
        Button manualRemoteConnectionButton = new Button(LocalizationManager.getString("manual"));
        manualRemoteConnectionButton.getStyleClass().add("remoteConnectButton");

        remoteButtonContainer.getChildren().add(automaticRemoteConnectionButton);
        remoteButtonContainer.getChildren().add(manualRemoteConnectionButton);

        DialogDataTrampoline.FocusableElement focusableElement1 = new DialogDataTrampoline.FocusableElement(automaticRemoteConnectionButton, true);
        DialogDataTrampoline.FocusableElement focusableElement2 = new DialogDataTrampoline.FocusableElement(manualRemoteConnectionButton, false);
        focusableElements.add(focusableElement1);
        focusableElements.add(focusableElement2);

        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "remoteConnectionModeTitle",
                        "remoteConnectionModeQuestion",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "cancel",
                                () -> buttonRemoteConnect.requestFocus()
                        ),
                        null,
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                )
        );
        publishDialogElementData(dialogDataTrampoline, remoteButtonContainer, focusableElements);
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);

        focusManager.setOnClickAndEnterListener(
                automaticRemoteConnectionButton,
                mouseEvent -> {
                    // The dialog is hidden first, and the connection starts on a later pulse.
                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                    Platform.runLater(this::startAutomaticRemoteConnection);
                },
                keyEvent -> {
                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                    Platform.runLater(this::startAutomaticRemoteConnection);
                }
        );
        // Manual does not hide the dialog; handleManualRemoteConnect publishes new dialog data and
        // shows the dialog overlay again.
        focusManager.setOnClickAndEnterListener(
                manualRemoteConnectionButton,
                mouseEvent -> handleManualRemoteConnect(),
                keyEvent -> handleManualRemoteConnect()
        );
    }

    private void startAutomaticRemoteConnection() {
        // Looks up the stored PSN token for the console's account and refreshes it asynchronously
        // under a loading overlay. A null refreshed token leads to the expired-credentials dialog,
        // where OK opens the PSN login and Cancel returns focus.
        LoadingDataTrampoline.getInstance().publishData("pleaseWait");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

        long accountId = menuViewModel.getPsRegistrationModel().getAccountId();
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
        PsnUtil.asyncRefreshTokenInfo(
                tokenInfo,
                refreshedTokenInfo -> {
                    OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

                    if (refreshedTokenInfo == null) {
                        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                                "psnCredentialsExpiredTitle",
                                "psnCredentialsExpiredSummary",
                                false,
                                new DialogDataTrampoline.DialogData.DialogButtonData(
                                        "ok",
                                        this::handleRefreshPsnToken
                                ),
                                new DialogDataTrampoline.DialogData.DialogButtonData(
                                        "cancel",
                                        () -> buttonRemoteConnect.requestFocus()
                                ),
                                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                        ));
                        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                        return;
                    }

                    openRemoteViewForRemoteStreaming(refreshedTokenInfo);
                }
        );
    }

    private void handleRefreshPsnToken() {
        // Places a PSN login view over the root after removing any earlier one, so at most one
        // exists. On macOS the web view stack is padded by the title bar height. The view starts
        // transparent and fades in.
        Pane rootView = StageManager.getInstance().getRootView();
        if (rootView == null) {
            return;
        }

        removePossibleShownPsnLoginView(rootView);

        PsnLoginView psnLoginView = new PsnLoginView(
                psnLoginInfo -> {
                    // Whatever the result, the login view removes itself first. A null login info
                    // ends the flow there.
                    removePossibleShownPsnLoginView(rootView);
                    buttonRemoteConnect.requestFocus();

                    if (psnLoginInfo == null) {
                        return;
                    }

                    TokenModel.TokenInfo tokenInfo = PsnUtil.createTokenInfo(psnLoginInfo);
                    PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
                    // The new token must belong to the PSN account of the console registration;
                    // otherwise it is not saved and the wrong-credentials dialog is shown.
                    if (tokenInfo.getAccountId() != psRegistrationModel.getAccountId()) {
                        showWrongPsnCredentials();
                        return;
                    }

                    // A matching token is saved before streaming opens, so later automatic
                    // connections can find it through getTokenInfoForAccountId.
                    PreferenceManager.getInstance().saveOrUpdateTokenInfo(tokenInfo);
                    openRemoteViewForRemoteStreaming(tokenInfo);
                },
                true
        );
        psnLoginView.setOpacity(0);
        // Inserted at the index StageManager gives for on-demand views instead of being appended,
        // so its stacking position among the root's children comes from there.
        rootView.getChildren().add(StageManager.getInstance().getOnDemandViewIndex(), psnLoginView);

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            AppUtil.addTopPaddingToRegion(psnLoginView.getPsnWebViewStack(), Main.getCurrentTitelBarHeight());
        }

        playFadeInAnimation(psnLoginView);
    }

    private void showWrongPsnCredentials() {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "wrongPsnCredentialsTitle",
                "wrongPsnCredentialsSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData(
                        "ok",
                        () -> buttonRemoteConnect.requestFocus()
                ),
                null,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void removePossibleShownPsnLoginView(Pane rootView) {
        // Removes every PsnLoginView child, not only the first.
        rootView.getChildren().removeIf(node -> node instanceof PsnLoginView);
    }

    private void handleManualRemoteConnect() {
        // Address dialog prefilled with the address last saved for this console under the key from
        // getNickname. Input uses a numeric keypad with a dot and is limited to 45 characters.
        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        VBox enterIpAddressContainer = new VBox();
        enterIpAddressContainer.setAlignment(Pos.CENTER);
        enterIpAddressContainer.getStyleClass().add("enterIpAddressContainer");

        String nickname = getNickname(menuViewModel.getPsRegistrationModel());
        String savedDirectIp = PreferenceManager.getInstance().getSavedDirectIp(nickname);
        KeyboardTextField ipAddressTextField = new KeyboardTextField();
        ipAddressTextField.setKeyboardType(Keyboard.KeyboardType.NUMPAD_WITH_DOT);
        ipAddressTextField.setText(savedDirectIp);
        ipAddressTextField.positionCaret(savedDirectIp.length());
        ipAddressTextField.getStyleClass().add("ipAddressTextField");
        ipAddressTextField.setTextFormatter(
                () -> TextFieldUtil.buildLengthLimitTextFormatter(45)
        );
        ipAddressTextField.setPromptText(LocalizationManager.getString("ipAddress"));
        enterIpAddressContainer.getChildren().add(ipAddressTextField);

        DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(ipAddressTextField.getTextField(), event -> ipAddressTextField.showKeyboard(), savedDirectIp.isEmpty(), false);
        focusableElements.add(focusableElement);

        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "remoteConnect",
                        "ipHint",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "ok",
                                () -> {
                                    // OK accepts the text if it passes any one of the three
                                    // PatternUtil checks: IP address, web URL or URL. A rejected
                                    // entry only shows a toast. An accepted one is saved for this
                                    // console, and the connect-or-wake-up dialog opens on a later
                                    // pulse.
                                    String ipAddress = ipAddressTextField.getText();
                                    if (!PatternUtil.validateIpAddress(ipAddress)
                                            && !PatternUtil.validateWebURL(ipAddress)
                                            && !PatternUtil.validateURL(ipAddress)) {
                                        Platform.runLater(() -> {
                                            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("enterValidIpAddress"));
                                            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                                        });
                                    } else {
                                        PreferenceManager.getInstance().saveDirectIp(nickname, ipAddress);
                                        Platform.runLater(() -> handleConnectOrWakeupRequest(ipAddress));
                                    }
                                }
                        ),
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "cancel",
                                () -> buttonRemoteConnect.requestFocus()
                        ),
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                )
        );
        publishDialogElementData(dialogDataTrampoline, enterIpAddressContainer, focusableElements);
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void handleConnectOrWakeupRequest(String ipAddress) {
        // Just connect opens the stream at the address. Wake up and connect sends a wake-up with
        // directConnect true, so the PS_WAKEUP_SENT handler then opens the stream at the same
        // address without searching again.
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                        "sendWakupTitle",
                        "sendWakup",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "justConnect",
                                () -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                                    Platform.runLater(() -> openRemoteViewForLocalStreaming(ipAddress));
                                }
                        ),
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "wakupAndConnect",
                                () -> {
                                    // The PS5 or PS4 loading text comes from the selected
                                    // registration here, because this path has no discovery data.
                                    boolean isPS5 = menuViewModel.getPsRegistrationModel().isPS5();
                                    LoadingDataTrampoline.getInstance().publishData(isPS5 ? "sendingWakeUpPS5" : "sendingWakeUpPS4");
                                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                                    menuViewModel.performSendWakeUpCommand(ipAddress, true);
                                }
                        ),
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                )
        );

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void openRemoteViewForLocalStreaming(String ip) {
        // Opening a stream ends any local discovery. With native rendering the native window is
        // used and this view is passed to it; a null rendering type uses the regular window.
        endLocalDiscovery();
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        VideoRenderingType videoRenderingType = PreferenceManager.getInstance().getRemotePreferenceModel().getVideoRenderingType();
        if (videoRenderingType != null && videoRenderingType.usesNativeRendering()) {
            StageManager.getInstance().displayRemoteNativeWindow(this, psRegistrationModel, ip);
        } else {
            StageManager.getInstance().displayRemoteWindow(psRegistrationModel, ip);
        }
    }

    private void openRemoteViewForRemoteStreaming(TokenModel.TokenInfo tokenInfo) {
        // Same window choice as for local streaming, but with the PSN token instead of an address;
        // local discovery state is left as it is.
        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        VideoRenderingType videoRenderingType = PreferenceManager.getInstance().getRemotePreferenceModel().getVideoRenderingType();
        if (videoRenderingType != null && videoRenderingType.usesNativeRendering()) {
            StageManager.getInstance().displayRemoteNativeWindow(this, psRegistrationModel, tokenInfo);
        } else {
            StageManager.getInstance().displayRemoteWindow(psRegistrationModel, tokenInfo);
        }
    }

    private void handlePSDiscoveryModel(PSDiscoveryModel psDiscoveryModel) {
        // Nothing happens without a discovery model or a selected console. When a wake-up is
        // needed, it is sent with directConnect false, so the PS_WAKEUP_SENT handler follows with
        // a direct discovery of that address. Any other status opens the local stream on a later
        // pulse.
        if (psDiscoveryModel == null) {
            return;
        }

        PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
        if (psRegistrationModel == null) {
            return;
        }

        // Status 620: console is in standby and has to be woken up first
        if (psDiscoveryModel.getStatus() == 620) {
            // The loading text comes from the discovered device type.
            boolean isPS5 = Objects.equals(DeviceType.PS5, psDiscoveryModel.getDeviceType());
            LoadingDataTrampoline.getInstance().publishData(isPS5 ? "sendingWakeUpPS5" : "sendingWakeUpPS4");
            OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
            menuViewModel.performSendWakeUpCommand(psDiscoveryModel.getIp(), false);
        } else {
            Platform.runLater(() -> openRemoteViewForLocalStreaming(psDiscoveryModel.getIp()));
        }
    }

    private void handleDiscoveryResult(@NotNull DiscoveredConsoles discoveredConsoles) {
        // An exact MAC match with the selected registration is used at once. Otherwise, while the
        // registration has a MAC, discovery repeats up to three more times; a fourth round without
        // a match falls through. The filtered list then decides: empty ends discovery with a
        // toast, several open a chooser, and exactly one is used directly.
        PSRegistrationModel selected = menuViewModel.getPsRegistrationModel();
        List<PSDiscoveryModel> foundConsoles = discoveredConsoles.foundConsoles();

        PSDiscoveryModel macMatch = AppUtil.findDiscoveryModelByMac(foundConsoles, selected);
        if (macMatch != null) {
            localDiscoveryRetryCount = 0;
            handlePSDiscoveryModel(macMatch);
            return;
        }

        // A null registration or a null or blank MAC skips the retries and goes straight to the
        // filtered list.
        String mac = selected == null || selected.getMac() == null ? "" : selected.getMac().trim();
        if (!mac.isEmpty() && localDiscoveryRetryCount < MAX_LOCAL_DISCOVERY_RETRIES) {
            localDiscoveryRetryCount++;
            Logger.info(
                    "Selected console was not among the discovery responders, retrying ({} of {})",
                    localDiscoveryRetryCount,
                    MAX_LOCAL_DISCOVERY_RETRIES
            );
            LoadingDataTrampoline.getInstance().publishData("finding");
            OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
            menuViewModel.performDiscoverPS();
            return;
        }

        // The retry count is reset before the fallback. localDiscoveryInProgress stays set on the
        // chooser and single-console paths until a stream opens or the chooser is cancelled.
        localDiscoveryRetryCount = 0;
        List<PSDiscoveryModel> filteredDiscoveryModules = AppUtil.getFilteredDiscoveryModules(foundConsoles, selected);
        if (filteredDiscoveryModules.isEmpty()) {
            endLocalDiscovery();
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("psNotFound"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
        } else if (filteredDiscoveryModules.size() > 1) {
            showMultipleConsolesDialog(filteredDiscoveryModules);
        } else {
            handlePSDiscoveryModel(filteredDiscoveryModules.getFirst());
        }
    }

    private void showMultipleConsolesDialog(List<PSDiscoveryModel> filteredDiscoveryModules) {
        // Builds one focusable row per candidate, labelled with the model's toString. Click, ENTER
        // and the dialog's focus action each close the dialog and continue with that candidate.
        // Cancel ends local discovery so that local connect works again.
        VBox psDiscoveryContainer = new VBox();
        psDiscoveryContainer.setSpacing(10);
        psDiscoveryContainer.setAlignment(Pos.CENTER);
        psDiscoveryContainer.getStyleClass().add("discoveryContainer");

        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        for (PSDiscoveryModel filteredDiscoveryModule : filteredDiscoveryModules) {
            HBox discoverModuleElement = new HBox();
            discoverModuleElement.setFocusTraversable(true);
            discoverModuleElement.getStyleClass().add("discoverModuleElement");

            Label label = new Label(filteredDiscoveryModule.toString());
            label.getStyleClass().add("discoverModuleElementLabel");
            discoverModuleElement.getChildren().add(label);
            FocusManager.getInstance().setOnClickAndEnterListener(
                    discoverModuleElement,
                    mouseEvent -> {
                        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                        handlePSDiscoveryModel(filteredDiscoveryModule);
                    },
                    keyEvent -> {
                        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                        handlePSDiscoveryModel(filteredDiscoveryModule);
                    }
            );
            psDiscoveryContainer.getChildren().add(discoverModuleElement);

            discoverModuleElement.setOnMouseClicked(mouseEvent -> {
                        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                        handlePSDiscoveryModel(filteredDiscoveryModule);
                    }
            );
            // A mouse press moves focus to the row on the next pulse.
            discoverModuleElement.setOnMousePressed(mouseEvent -> Platform.runLater(discoverModuleElement::requestFocus));
            DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(discoverModuleElement, keyEvent -> {
                        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                        handlePSDiscoveryModel(filteredDiscoveryModule);
                    }
            );
            focusableElements.add(focusableElement);
        }

        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                        "multiplePSConsolesFoundTitle",
                        "multiplePSConsolesFound",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData(
                                "cancel",
                                this::endLocalDiscovery
                        ),
                        null,
                        DialogDataTrampoline.DialogData.DialogHeight.LARGE
                )
        );
        publishDialogElementData(dialogDataTrampoline, psDiscoveryContainer, focusableElements);
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private String getNickname(PSRegistrationModel registrationModel) {
        // Builds the key under which the direct address is saved: the device type's string form,
        // an underscore, then the host name. A missing registration or an empty host name gives
        // the empty string, so all such consoles share one key.
        if (registrationModel == null) {
            return "";
        }

        String hostName = registrationModel.getNickname();
        if (hostName == null || hostName.isEmpty()) {
            return "";
        }

        DeviceType deviceType = registrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
        return deviceType.toString().concat("_").concat(hostName);
    }

    private void initMenuView() {
        // A click on this pane that falls outside the menu container closes the menu overlay.
        setOnMouseClicked(event -> {
            Point2D point2D = new Point2D(event.getX(), event.getY());
            if (!menuViewContainer.contains(point2D)) {
                OverlayManager.getInstance().hideOverlay(OverlayType.MENU);
            }
        });
    }

    private void initMenuViewContainer() {
        // Binds the container's preferred height to this view's height, so the container always
        // fills it.
        menuViewContainer.prefHeightProperty().bind(heightProperty());
    }

    private void initMenuViewButtons() {
        // Local and remote connect go through StreamStartGuard, with true passed for local and
        // false for remote; the other buttons run their handlers directly. For each button, a
        // click and ENTER run the same action.
        FocusManager.getInstance().setOnClickAndEnterListener(
                buttonLocalConnect,
                event -> StreamStartGuard.runWhenAllowedToStream(this::handleSearchForConsole, true),
                event -> StreamStartGuard.runWhenAllowedToStream(this::handleSearchForConsole, true)
        );
        FocusManager.getInstance().setOnClickAndEnterListener(
                buttonRemoteConnect,
                event -> StreamStartGuard.runWhenAllowedToStream(this::handleRemoteConnect, false),
                event -> StreamStartGuard.runWhenAllowedToStream(this::handleRemoteConnect, false)
        );
        FocusManager.getInstance().setOnClickAndEnterListener(buttonWakeUp, event -> handleWakeUpButtonClick(), event -> handleWakeUpButtonClick());
        FocusManager.getInstance().setOnClickAndEnterListener(buttonCancel, event -> OverlayManager.getInstance().hideOverlay(OverlayType.MENU), event -> OverlayManager.getInstance().hideOverlay(OverlayType.MENU));
        FocusManager.getInstance().setOnClickAndEnterListener(buttonSettings, event -> handleSettingsButtonClick(), event -> handleSettingsButtonClick());
        FocusManager.getInstance().setOnClickAndEnterListener(buttonDeviceRenaming, event -> handleRenameDeviceButtonClick(), event -> handleRenameDeviceButtonClick());
        FocusManager.getInstance().setOnClickAndEnterListener(buttonDelete, event -> handleDeleteButtonClick(), event -> handleDeleteButtonClick());
    }

    private void initMenuViewButtonLabels() {
        buttonLabelLocalConnect.setText(LocalizationManager.getString("localConnect"));
        buttonLabelRemoteConnect.setText(LocalizationManager.getString("remoteConnect"));
        buttonLabelWakeUp.setText(LocalizationManager.getString("wakeUpConsole"));
        buttonLabelCancel.setText(LocalizationManager.getString("cancel"));
        buttonLabelSettings.setText(LocalizationManager.getString("settings"));
        buttonLabelRenameDevice.setText(LocalizationManager.getString("renameDevice"));
        buttonLabelDelete.setText(LocalizationManager.getString("delete"));
    }

    private void initPsRegistrationModelChangeHandler() {
        // On each registration update the title shows the custom name, or the nickname when the
        // custom name is empty.
        menuViewModel.subscribe("PS_REGISTRATION_MODEL_UPDATE", (key, payload) -> {
            PSRegistrationModel psRegistrationModel = menuViewModel.getPsRegistrationModel();
            if (psRegistrationModel == null) {
                return;
            }

            String customName = psRegistrationModel.getCustomName();
            if (customName.isEmpty()) {
                menuViewAppLabel.setText(psRegistrationModel.getNickname());
            } else {
                menuViewAppLabel.setText(customName);
            }
        });
    }

    private void initMenuViewButtonFocus() {
        // Registers all seven menu buttons with FocusManager under MENU_VIEW, including the
        // wake-up button when it is hidden.
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonLocalConnect);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonRemoteConnect);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonWakeUp);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonCancel);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonSettings);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonDeviceRenaming);
        focusManager.addFocusListener(FocusParent.MENU_VIEW, buttonDelete);
    }

    private void initDiscoveryEventListeners() {
        // Each handler hides the loading overlay first. PS_FOUND, PS_DISCOVERY_ERROR and
        // PS_WAKEUP_SENT also ignore payloads that are missing or of an unexpected type. PS_FOUND
        // passes the consoles to handleDiscoveryResult, which may start another round;
        // PS_NOT_FOUND and PS_DISCOVERY_ERROR end local discovery.
        menuViewModel.subscribe("PS_FOUND", (key, payload) -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

            if (payload == null || payload.length < 1) {
                return;
            }

            Object firstPayload = payload[0];
            if (!(firstPayload instanceof DiscoveredConsoles discoveredConsoles)) {
                return;
            }

            handleDiscoveryResult(discoveredConsoles);
        });
        menuViewModel.subscribe("PS_NOT_FOUND", (key, payload) -> {
            endLocalDiscovery();
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("psNotFound"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
        });
        menuViewModel.subscribe("PS_DISCOVERY_ERROR", (key, payload) -> {
            endLocalDiscovery();
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

            if (payload == null || payload.length < 1) {
                return;
            }

            Object firstPayload = payload[0];
            if (!(firstPayload instanceof PSDiscoveryErrorInfo psDiscoveryErrorInfo)) {
                return;
            }

            // The error type and the extra info become the dialog's placeholders, and its single
            // button runs nothing.
            String[] placeholdersTitle = new String[]{psDiscoveryErrorInfo.getErrorType().toString(), psDiscoveryErrorInfo.getAdditionalInfo()};
            DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                            "detectionErrorOccurredTitle",
                            "detectionErrorOccurred",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData(
                                    "yes",
                                    () -> {
                                    }
                            ),
                            null,
                            placeholdersTitle,
                            DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                    )
            );
            OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
        });
        menuViewModel.subscribe("PS_WAKEUP_SENT", (key, payload) -> {
            // The payload holds the address and the directConnect flag. An address failing all
            // three checks ends discovery with a toast. If directConnect is true, the stream
            // opens; if false, a direct discovery of the address runs, and its result comes back
            // through PS_FOUND.
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

            if (payload == null || payload.length < 2) {
                return;
            }

            Object firstPayload = payload[0];
            if (!(firstPayload instanceof String ipAddress)) {
                return;
            }

            Object secondPayload = payload[1];
            if (!(secondPayload instanceof Boolean directConnect)) {
                return;
            }

            if (!PatternUtil.validateIpAddress(ipAddress)
                    && !PatternUtil.validateWebURL(ipAddress)
                    && !PatternUtil.validateURL(ipAddress)) {
                ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("enterValidIpAddress"));
                OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                endLocalDiscovery();
            } else if (directConnect) {
                openRemoteViewForLocalStreaming(ipAddress);
            } else {
                handleDirectSearchForConsole(ipAddress);
            }
        });
    }

    private void initActionListener() {
        // MENU_ACTION events carry a MenuDataTrampoline.MenuAction. Each action runs the same
        // handler as its button, connect actions still pass through StreamStartGuard, and any
        // action not listed is ignored.
        menuViewModel.subscribe("MENU_ACTION", (key, payload) -> {
            if (payload == null || payload.length < 1) {
                return;
            }

            Object firstPayload = payload[0];
            if (!(firstPayload instanceof MenuDataTrampoline.MenuAction action)) {
                return;
            }

            switch (action) {
                case SETTINGS -> handleSettingsButtonClick();
                case LOCAL_CONNECT -> StreamStartGuard.runWhenAllowedToStream(this::handleSearchForConsole, true);
                case REMOTE_CONNECT -> StreamStartGuard.runWhenAllowedToStream(this::handleRemoteConnect, false);
                case DELETE -> handleDeleteButtonClick();
                case RENAME -> handleRenameDeviceButtonClick();
                case WAKE_UP -> handleWakeUpButtonClick();
                default -> {
                }
            }
        });
    }
}
