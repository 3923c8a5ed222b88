/*
 * Shows a settings overlay with a left menu of eight category buttons, each paired with a sub-view
 * stacked in one container. Focusing a menu button hides every sub-view, refreshes that button's
 * sub-view and shows it, so at most one sub-view is visible at a time. The constructor loads the
 * FXML with this object as both root and code-behind, so initialize() runs during construction: it
 * sets the labels, wires the focus and key handlers, creates the sub-views and registers the
 * buttons with the FocusManager. The show, hide, enable and disable overrides implement
 * OverlayElement. show() fades the view in, slides the menu back from the offset left by hide(),
 * focuses the first button and may open a one-time hint dialog.
 */
package com.bellarex.psplay.ui.view.setting;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.setting.audio.AudioSettingsView;
import com.bellarex.psplay.ui.view.setting.experimental.ExperimentalSettingsView;
import com.bellarex.psplay.ui.view.setting.gamepad.GamepadSettingsView;
import com.bellarex.psplay.ui.view.setting.keyboard.KeyboardSettingsView;
import com.bellarex.psplay.ui.view.setting.logging.LoggingSettingsView;
import com.bellarex.psplay.ui.view.setting.streaming.StreamingSettingsView;
import com.bellarex.psplay.ui.view.setting.ui.UISettingsView;
import com.bellarex.psplay.ui.view.setting.video.VideoSettingsView;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.GamepadUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.util.Duration;

import oshi.PlatformEnum;

/**
 * Settings root node; it extends VBox and is itself the FXML root, so the FXML content becomes its
 * children.
 */
public class SettingView extends VBox implements FxmlView<SettingViewModel>, Initializable, OverlayElement {

    /**
     * Created before the FXML load and handed to the loader, so it exists by the time initialize()
     * runs.
     */
    private final SettingViewModel settingViewModel;
    /**
     * Each sub-view field is assigned in initSpecificSettingsContainer(), which runs after the
     * focus listeners that read these fields are registered. The listeners only read them on later
     * focus changes.
     */
    private StreamingSettingsView streamingSettingsView;
    private VideoSettingsView videoSettingsView;
    private AudioSettingsView audioSettingsView;
    private GamepadSettingsView gamepadSettingsView;
    private KeyboardSettingsView keyboardSettingsView;
    private UISettingsView uiSettingsView;
    private ExperimentalSettingsView experimentalSettingsView;
    private LoggingSettingsView loggingSettingsView;
    @FXML
    VBox homeBackButtonWrapper;
    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;
    @FXML
    Label homeBackButtonLabel;
    @FXML
    VBox settingViewButtonContainer;
    @FXML
    HBox buttonStreamingSettings;
    @FXML
    Label buttonLabelStreamingSetting;
    @FXML
    HBox buttonVideoSettings;
    @FXML
    Label buttonLabelVideoSetting;
    @FXML
    HBox buttonAudioSettings;
    @FXML
    Label buttonLabeAudioSettings;
    @FXML
    HBox buttonGamepadSettings;
    @FXML
    Label buttonLabelGamepadSetting;
    @FXML
    HBox buttonKeyboardSettings;
    @FXML
    Label buttonLabelKeyboardSettings;
    @FXML
    HBox buttonUISettings;
    @FXML
    Label buttonLabelUISettings;
    @FXML
    HBox buttonExperimentalSettings;
    @FXML
    Label buttonLabeExperimentalSettings;
    @FXML
    HBox buttonLoggingSettings;
    @FXML
    Label buttonLabeLoggingSettings;
    /**
     * A StackPane lays all sub-views on top of each other, so visibility alone decides which one
     * the user sees.
     */
    @FXML
    StackPane specificSettingsContainer;

    public SettingView() {
        // The view model is created before loading so it is available when initialize() runs.
        settingViewModel = new SettingViewModel();

        // Binding this object as root and code-behind means FXML injection and initialize() both
        // complete inside this call. Code after load() can rely on every @FXML field.
        FluentViewLoader.fxmlView(SettingView.class)
                .viewModel(settingViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    /**
     * The order matters. Labels and handlers are set on the injected nodes, then the sub-views are
     * created, and focus registration comes last, once every button is wired.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initBackButtonFocusBehaviour();
        initSettingsMenuButtonFocusBehaviour();
        initSpecificSettingsContainer();
        initFocusManager();
    }

    /**
     * Resets the view to hidden, disabled and fully transparent, so the fade in show() always
     * starts from opacity 0.
     */
    @Override
    public void hide() {
        this.setVisible(false);
        this.setDisable(true);
        this.setOpacity(0);
        // Hiding every sub-view means that when the first button is focused on the next show(),
        // its listener does not return early and refreshes the content again.
        hideAllSpecificSettingViews();

        // Moves the menu left by its own width. For example, a 300-pixel-wide container ends up at
        // translateX -300, and show() later animates it back to 0. The width is read inside the
        // queued runnable rather than immediately.
        Platform.runLater(() -> {
            settingViewButtonContainer.setTranslateX(-settingViewButtonContainer.getWidth());
        });
    }

    /**
     * Each call restarts both animations and refocuses the first menu button, whatever was focused
     * before the view was hidden.
     */
    @Override
    public void show() {
        this.setVisible(true);
        this.setDisable(false);
        this.playFadeInAnimation();
        this.playMenuViewContainerAnimation();
        this.requestFocusOnFirstSettingButton();

        // Queued to run after the current event processing, so the hint dialog opens after the
        // focus request queued just before it.
        Platform.runLater(this::checkIfShownForTheFirstTime);
    }

    /**
     * Only toggles input handling; visibility and opacity stay as they are, unlike show() and
     * hide().
     */
    @Override
    public void enable() {
        this.setDisable(false);
    }

    @Override
    public void disable() {
        this.setDisable(true);
    }

    /**
     * Applies the same top padding value to the back-button wrapper, the menu column and the
     * sub-view container, so all three columns stay aligned vertically.
     */
    public void setTopPaddingToElements(double topPadding) {
        AppUtil.addTopPaddingToRegion(homeBackButtonWrapper, topPadding);
        AppUtil.addTopPaddingToRegion(settingViewButtonContainer, topPadding);
        AppUtil.addTopPaddingToRegion(specificSettingsContainer, topPadding);
    }

    /**
     * Explicitly animates opacity from 0 to 1 over 150 ms, overriding whatever opacity the node
     * had.
     */
    private void playFadeInAnimation() {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), this);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    /**
     * The timeline has only an end key frame, so it interpolates from the current translateX to 0
     * over 250 ms. After hide() that is from -width to 0. If hide() never ran, the value is
     * already 0 and nothing visibly moves.
     */
    private void playMenuViewContainerAnimation() {
        Duration animationDuration = Duration.millis(250);
        Timeline timeline = new Timeline();
        KeyFrame end = new KeyFrame(animationDuration, new KeyValue(settingViewButtonContainer.translateXProperty(), 0));
        timeline.getKeyFrames().add(end);
        timeline.play();
    }

    /**
     * Deferred so the visibility and disable changes in show() take effect first. Focusing the
     * streaming button fires its focus listener, which makes the streaming sub-view the visible
     * one.
     */
    private void requestFocusOnFirstSettingButton() {
        Platform.runLater(() -> buttonStreamingSettings.requestFocus());
    }

    /**
     * Iterates every child of the container, not just the eight known sub-views, so any node
     * placed there is hidden too.
     */
    private void hideAllSpecificSettingViews() {
        for (Node specificSettingView : specificSettingsContainer.getChildren()) {
            specificSettingView.setVisible(false);
        }
    }

    /**
     * The hint appears only when the preference flag is set and the platform is neither Windows
     * nor macOS. The flag is cleared before the dialog is published, so the hint shows at most
     * once.
     */
    private void checkIfShownForTheFirstTime() {
        if (PreferenceManager.getInstance().isSettingsShownForTheFirstTime()
                && !PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
                && !PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            PreferenceManager.getInstance().disableSettingsShownForTheFirstTime();
            // The dialog's single button returns focus to the element last focused under
            // SETTING_VIEW; that group is populated in initFocusManager().
            DialogDataTrampoline.DialogData.DialogButtonData dialogButtonData = new DialogDataTrampoline.DialogData.DialogButtonData(
                    "ok",
                    () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)
            );
            // The dialog content is published to the trampoline first and the DIALOG overlay is
            // shown afterwards, with a large height and the fourth argument left null.
            DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                    "settingsHintTitle",
                    getSettingsHintSummary(),
                    false,
                    dialogButtonData,
                    null,
                    DialogDataTrampoline.DialogData.DialogHeight.LARGE
            ));
            OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
        }
    }

    /**
     * Windows gets its own summary identifier; every other platform gets the Linux one.
     */
    private String getSettingsHintSummary() {
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return "settingsHintSummary";
        } else {
            return "settingsHintLinuxSummary";
        }
    }

    /**
     * Opens the sub settings view by simulating a right arrow key press.
     */
    private void navigateToRight() {
        Robot robot = GamepadUtil.getRobot();
        // Without a robot, nothing happens. The Enter key that led here has already been consumed,
        // so the press has no effect at all.
        if (robot == null) {
            return;
        }
        // The synthesized RIGHT press goes to the still-focused menu button, whose key filter
        // consumes it and calls initRightNavigation() on the matching sub-view. Enter therefore
        // behaves exactly like the right arrow.
        robot.keyPress(KeyCode.RIGHT);
        robot.keyRelease(KeyCode.RIGHT);
    }

    /**
     * Fills every label from the localization bundle by key; the text is set once, at
     * initialization.
     */
    private void initLocalization() {
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        buttonLabelStreamingSetting.setText(LocalizationManager.getString("remoteSettingsTitle"));
        buttonLabelVideoSetting.setText(LocalizationManager.getString("videoSettingsTitle"));
        buttonLabeAudioSettings.setText(LocalizationManager.getString("audioSettingsTitle"));
        buttonLabelGamepadSetting.setText(LocalizationManager.getString("gamepadSettingsTitle"));
        buttonLabelKeyboardSettings.setText(LocalizationManager.getString("keyboardSettingsTitle"));
        buttonLabelUISettings.setText(LocalizationManager.getString("uiSettingsTitle"));
        buttonLabeExperimentalSettings.setText(LocalizationManager.getString("experimentalSettingsTitle"));
        buttonLabeLoggingSettings.setText(LocalizationManager.getString("loggingSettingsTitle"));
    }

    /**
     * The back button leaves the settings overlay; it does not navigate within the menu.
     */
    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();

        // Up and down key events do nothing while the back button is focused.
        focusManager.setFocusEventForElementForKeyUpAndDown(homeBackButtonContainer, (e) -> {
        }, (e) -> {
        });

        // A mouse click on the inner homeBackButton and Enter on the focused container both hide
        // the SETTING overlay.
        focusManager.setOnClickAndEnterListener(
                homeBackButtonContainer,
                FocusManager.clicksOn(homeBackButton, event ->
                        OverlayManager.getInstance().hideOverlay(OverlayType.SETTING)
                ),
                (e) -> OverlayManager.getInstance().hideOverlay(OverlayType.SETTING)
        );
    }

    /**
     * Each of the eight menu buttons gets the same three handlers: a focus listener that swaps the
     * visible sub-view, a click handler that moves focus to the button, and a key filter for RIGHT
     * and ENTER.
     */
    private void initSettingsMenuButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();

        // The listener fires on both focus gain and focus loss. When focus leaves for the
        // sub-view, that sub-view is still visible, so the early return leaves the active style on
        // this button. When the button gains focus while another sub-view is showing, it hides
        // all, refreshes, shows its own sub-view and marks itself active.
        buttonStreamingSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (streamingSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                streamingSettingsView.updateValues();
                streamingSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonStreamingSettings);
        });
        // A click only requests focus, which drives the listener above. The Enter callback is
        // empty because Enter is already consumed by the key filter below.
        focusManager.setOnClickAndEnterListener(buttonStreamingSettings, (event) -> buttonStreamingSettings.requestFocus(), (e) -> {
        });
        // An event filter runs in the capture phase, before handlers on the button itself.
        // Consuming RIGHT and ENTER stops default focus traversal and any later handlers from
        // seeing them.
        buttonStreamingSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                streamingSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern as the streaming button, bound to videoSettingsView.
        buttonVideoSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (videoSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                videoSettingsView.updateValues();
                videoSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonVideoSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonVideoSettings, (event) -> buttonVideoSettings.requestFocus(), (e) -> {
        });
        buttonVideoSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                videoSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern, bound to audioSettingsView.
        buttonAudioSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (audioSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                audioSettingsView.updateValues();
                audioSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonAudioSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonAudioSettings, (event) -> buttonAudioSettings.requestFocus(), (e) -> {
        });
        buttonAudioSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                audioSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern, bound to gamepadSettingsView.
        buttonGamepadSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (gamepadSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                gamepadSettingsView.updateValues();
                gamepadSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonGamepadSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonGamepadSettings, (event) -> buttonGamepadSettings.requestFocus(), (e) -> {
        });
        buttonGamepadSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                gamepadSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern, bound to keyboardSettingsView.
        buttonKeyboardSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (keyboardSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                keyboardSettingsView.updateValues();
                keyboardSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonKeyboardSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonKeyboardSettings, (event) -> buttonKeyboardSettings.requestFocus(), (e) -> {
        });
        buttonKeyboardSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                keyboardSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern, bound to uiSettingsView.
        buttonUISettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (uiSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                uiSettingsView.updateValues();
                uiSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonUISettings);
        });
        focusManager.setOnClickAndEnterListener(buttonUISettings, (event) -> buttonUISettings.requestFocus(), (e) -> {
        });
        buttonUISettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                uiSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern, bound to experimentalSettingsView.
        buttonExperimentalSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (experimentalSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                experimentalSettingsView.updateValues();
                experimentalSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonExperimentalSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonExperimentalSettings, (event) -> buttonExperimentalSettings.requestFocus(), (e) -> {
        });
        buttonExperimentalSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                experimentalSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });

        // Same pattern for the last menu button, bound to loggingSettingsView. Any new category
        // needs its own copy of all three handlers plus entries in
        // initSpecificSettingsContainer(), initFocusManager() and setActiveStyleClassToButton().
        buttonLoggingSettings.focusedProperty().addListener((observableValue, wasFocused, isFocused) -> {
            if (loggingSettingsView.isVisible()) {
                // No need to change the style and content if we are already active.
                return;
            }
            if (isFocused) {
                hideAllSpecificSettingViews();
                loggingSettingsView.updateValues();
                loggingSettingsView.setVisible(true);
            }
            setActiveStyleClassToButton(buttonLoggingSettings);
        });
        focusManager.setOnClickAndEnterListener(buttonLoggingSettings, (event) -> buttonLoggingSettings.requestFocus(), (e) -> {
        });
        buttonLoggingSettings.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.RIGHT) {
                event.consume();
                loggingSettingsView.initRightNavigation();
            } else if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                navigateToRight();
            }
        });
    }

    /**
     * Each sub-view receives its own menu button in its constructor and is added hidden. Stack
     * order follows insertion order, with logging on top, but only one child is visible at a time.
     */
    private void initSpecificSettingsContainer() {
        streamingSettingsView = new StreamingSettingsView(buttonStreamingSettings);
        streamingSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(streamingSettingsView);

        videoSettingsView = new VideoSettingsView(buttonVideoSettings);
        videoSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(videoSettingsView);

        audioSettingsView = new AudioSettingsView(buttonAudioSettings);
        audioSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(audioSettingsView);

        gamepadSettingsView = new GamepadSettingsView(buttonGamepadSettings);
        gamepadSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(gamepadSettingsView);

        keyboardSettingsView = new KeyboardSettingsView(buttonKeyboardSettings);
        keyboardSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(keyboardSettingsView);

        uiSettingsView = new UISettingsView(buttonUISettings);
        uiSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(uiSettingsView);

        experimentalSettingsView = new ExperimentalSettingsView(buttonExperimentalSettings);
        experimentalSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(experimentalSettingsView);

        loggingSettingsView = new LoggingSettingsView(buttonLoggingSettings);
        loggingSettingsView.setVisible(false);
        specificSettingsContainer.getChildren().add(loggingSettingsView);
    }

    /**
     * Registers the back button and all eight menu buttons under SETTING_VIEW. The hint dialog
     * uses this group to restore the last focused element.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, homeBackButtonContainer);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonStreamingSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonVideoSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonAudioSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonGamepadSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonKeyboardSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonUISettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonExperimentalSettings);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, buttonLoggingSettings);
    }

    /**
     * Clears the "active" class from all eight menu buttons, then adds it to activeButton alone.
     * For example, moving focus from streaming to video strips "active" from the streaming button
     * and gives it to the video button.
     */
    private void setActiveStyleClassToButton(Node activeButton) {
        List<HBox> buttonHBoxes = List.of(
                buttonStreamingSettings,
                buttonVideoSettings,
                buttonAudioSettings,
                buttonGamepadSettings,
                buttonKeyboardSettings,
                buttonUISettings,
                buttonExperimentalSettings,
                buttonLoggingSettings
                );
        // The null filter skips unset buttons. removeAll drops every occurrence of "active", so an
        // earlier duplicate entry on a button is cleared too and activeButton ends with exactly
        // one.
        buttonHBoxes.stream()
                .filter(Objects::nonNull)
                .forEach(hb -> hb.getStyleClass().removeAll("active"));
        activeButton.getStyleClass().add("active");
    }
}
