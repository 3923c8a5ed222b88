/*
 * The top menu bar: a profile chip and seven menu buttons that open help, browser pages or
 * overlays. After the FXML loader injects the fields, initialize wires click/Enter actions through
 * FocusManager, down-arrow navigation into the content below, and a caption that appears beneath
 * whichever menu button has focus, shifted to that button's left edge. Tooltips exist only while
 * mouse mode is on, and the link-console button is shown or hidden from a preference and refreshed
 * whenever the console list appearance changes. The view registers itself with MouseModeManager
 * and ConsoleListAppearanceManager, and dispose removes both registrations.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.util.BrowserUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class TopMenuContainer extends VBox implements FxmlView<TopMenuContainerViewModel>, Initializable, MouseModeManager.MouseModeListener,
        ConsoleListAppearanceManager.ConsoleListAppearanceListener {

    private final TopMenuContainerViewModel topMenuContainerViewModel;

    /**
     * One listener instance is shared by all seven menu buttons; any focus change on them
     * re-evaluates the caption.
     */
    private ChangeListener<Boolean> menuButtonFocusChangeListener;

    /**
     * Optional hook tried first on a down-arrow press; returning true means it moved focus itself.
     */
    private BooleanSupplier navigateDownHandler;

    @FXML
    HBox topMenuButtonContainerWrapper;

    @FXML
    HBox topMenuButtonContainerLeft;

    @FXML
    HBox topMenuButtonContainerRight;

    @FXML
    ProfileChip profileChip;

    @FXML
    Region profileChipSeparator;

    @FXML
    TopMenuButton helpButton;

    @FXML
    TopMenuButton redditButton;

    @FXML
    TopMenuButton internetButton;

    @FXML
    TopMenuButton settingsButton;

    @FXML
    TopMenuButton linkConsoleButton;

    @FXML
    Region linkConsoleSeparator;

    @FXML
    TopMenuButton aboutButton;

    @FXML
    TopMenuButton shopButton;

    @FXML
    HBox buttonLabelContainer;

    @FXML
    Label buttonLabel;

    private static final String HELP_URL = "https://help.example/index";
    private static final String PSPLAY_REDDIT_URL = "https://forum.example/r/app/hot";
    private static final String PSPLAY_SHOP_URL = "https://shop.example/list";
    /**
     * Key in each node's properties map that holds the installed tooltip. It also marks whether
     * one is already present.
     */
    private static final String TOOLTIP_KEY = "customTooltip";

    public TopMenuContainer() {
        this.topMenuContainerViewModel = new TopMenuContainerViewModel();

        FluentViewLoader.fxmlView(TopMenuContainer.class)
                .viewModel(topMenuContainerViewModel)
                .codeBehind(this)
                .root(this)
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs after FXML injection, so every @FXML field is set before any of these steps use it.
        initProfileChip();
        initButtonHandlers();
        initMouseMode();
        initButtonKeyNavigation();
        initMenuButtonFocusChangeHandler();
        initLinkConsoleButton();
        initStageResizeListeners();
    }

    @Override
    public void onMouseModeChange(boolean mouseModeEnabled) {
        if(mouseModeEnabled) {
            installTooltip();
        } else {
            uninstallTooltip();
        }
    }

    @Override
    public void onConsoleListAppearanceChange() {
        handleLinkConsoleButtonVisibility();
    }

    public void setNavigateDownHandler(BooleanSupplier navigateDownHandler) {
        this.navigateDownHandler = navigateDownHandler;
    }

    /**
     * Call when the view is discarded; until then both singleton managers keep a reference to this
     * view and keep calling it.
     */
    public void dispose() {
        MouseModeManager.getInstance().removeListener(this);
        ConsoleListAppearanceManager.getInstance().removeListener(this);
    }

    private void setButtonDownNavigation(Node topMenuButton) {
        // An event filter runs before the button's own key handlers. The event is consumed only
        // when either the hook or FocusManager reports that focus moved, otherwise the down press
        // carries on.
        topMenuButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if(event.getCode() == KeyCode.DOWN) {

                if(navigateDownHandler != null && navigateDownHandler.getAsBoolean()) {
                    event.consume();
                }
                else if(FocusManager.getInstance().requestFocusOnFirstElementInConsoleContainer()) {
                    event.consume();
                }
            }
        });
    }

    private void checkMenuButtonFocus() {

        // The profile chip is not part of this check, so focusing it hides the caption.
        boolean isOneMenuButtonFocused = isOneMenuButtonFocused();

        if(isOneMenuButtonFocused) {
            buttonLabelContainer.setVisible(true);
            buttonLabel.setText(getButtonLabelString());
            double menuButtonLeftPadding = getMenuButtonLeftPadding();
            // The caption is shifted by the focused button's left edge in scene coordinates; for a
            // button starting at scene x 120 the container is translated by 120.
            buttonLabelContainer.setTranslateX(menuButtonLeftPadding);

        } else {
            buttonLabelContainer.setVisible(false);
            buttonLabel.setText("");
        }
    }

    /**
     * The first focused button in this fixed order picks the key. The empty fallback key is not
     * reached from checkMenuButtonFocus, which calls this only after a focused button is found.
     */
    private String getButtonLabelString() {
        String stringKey = "";
        if(helpButton.isFocused()) {
            stringKey = "menuHeaderHelp";
        } else if(redditButton.isFocused()) {
            stringKey = "menuHeaderReddit";
        } else if(internetButton.isFocused()) {
            stringKey = "menuHeaderInternetSettings";
        } else if(settingsButton.isFocused()) {
            stringKey = "menuHeaderSettings";
        } else if(linkConsoleButton.isFocused()) {
            stringKey = "linkConsole";
        } else if(aboutButton.isFocused()) {
            stringKey = "menuHeaderAbout";
        } else if(shopButton.isFocused()) {
            stringKey = "menuHeaderShop";
        }
        return LocalizationManager.getString(stringKey);
    }

    private boolean isOneMenuButtonFocused() {
        boolean result = false;
        if(helpButton.isFocused()) {
            result = true;
        } else if(redditButton.isFocused()) {
            result = true;
        } else if(internetButton.isFocused()) {
            result = true;
        } else if(settingsButton.isFocused()) {
            result = true;
        } else if(linkConsoleButton.isFocused()) {
            result = true;
        } else if(aboutButton.isFocused()) {
            result = true;
        } else if(shopButton.isFocused()) {
            result = true;
        }
        return result;
    }

    /**
     * Maps each button's local bounds into the scene and takes the minimum X, i.e. its left edge
     * measured from the scene origin; 0.0 when no menu button has focus.
     */
    private double getMenuButtonLeftPadding() {
        double result = 0.0;
        if(helpButton.isFocused()) {
            result = helpButton.localToScene(helpButton.getBoundsInLocal()).getMinX();
        } else if(redditButton.isFocused()) {
            result = redditButton.localToScene(redditButton.getBoundsInLocal()).getMinX();
        } else if(internetButton.isFocused()) {
            result = internetButton.localToScene(internetButton.getBoundsInLocal()).getMinX();
        } else if(settingsButton.isFocused()) {
            result = settingsButton.localToScene(settingsButton.getBoundsInLocal()).getMinX();
        } else if(linkConsoleButton.isFocused()) {
            result = linkConsoleButton.localToScene(linkConsoleButton.getBoundsInLocal()).getMinX();
        } else if(aboutButton.isFocused()) {
            result = aboutButton.localToScene(aboutButton.getBoundsInLocal()).getMinX();
        } else if(shopButton.isFocused()) {
            result = shopButton.localToScene(shopButton.getBoundsInLocal()).getMinX();
        }
        return result;
    }

    private void installTooltip() {
        installTooltip(profileChip, LocalizationManager.getString("menuHeaderProfiles"));
        installTooltip(helpButton, LocalizationManager.getString("menuHeaderHelp"));
        installTooltip(redditButton, LocalizationManager.getString("menuHeaderReddit"));
        installTooltip(internetButton, LocalizationManager.getString("menuHeaderInternetSettings"));
        installTooltip(settingsButton, LocalizationManager.getString("menuHeaderSettings"));
        installTooltip(linkConsoleButton, LocalizationManager.getString("linkConsole"));
        installTooltip(aboutButton, LocalizationManager.getString("menuHeaderAbout"));
        installTooltip(shopButton, LocalizationManager.getString("menuHeaderShop"));
    }

    private void uninstallTooltip() {
        uninstallTooltip(profileChip);
        uninstallTooltip(helpButton);
        uninstallTooltip(redditButton);
        uninstallTooltip(internetButton);
        uninstallTooltip(settingsButton);
        uninstallTooltip(linkConsoleButton);
        uninstallTooltip(aboutButton);
        uninstallTooltip(shopButton);
    }

    /**
     * Skipping nodes that already have the key keeps repeated mouse-mode notifications from
     * stacking tooltips. The text is fixed when the tooltip is made, so new text needs an
     * uninstall and reinstall.
     */
    private void installTooltip(Node node, String text) {
        if (node.getProperties().containsKey(TOOLTIP_KEY)) {
            return;
        }

        Tooltip tooltip = new Tooltip(text);
        // Appears after one second of hover, stays while the pointer remains, and hides 100 ms
        // after it leaves.
        tooltip.setShowDelay(Duration.seconds(1));
        tooltip.setShowDuration(Duration.INDEFINITE);
        tooltip.setHideDelay(Duration.millis(100));
        node.getProperties().put(TOOLTIP_KEY, tooltip);
        Tooltip.install(node, tooltip);
    }

    private void uninstallTooltip(Node node) {
        // Removing the key first means a later install builds a fresh tooltip; nodes that never
        // had one are left alone.
        Object value = node.getProperties().remove(TOOLTIP_KEY);
        if (value instanceof Tooltip tooltip) {
            Tooltip.uninstall(node, tooltip);
        }
    }

    private void initButtonHandlers() {

        FocusManager focusManager = FocusManager.getInstance();

        // Each button gets two handlers: the first also focuses the button before acting, the
        // second only acts. Help, the forum-style link and shop open web pages, while the rest
        // open overlays.
        focusManager.setOnClickAndEnterListener(helpButton, event -> {
            helpButton.requestFocus();
            BrowserUtil.openUrlInDefaultBrowser(HELP_URL);
        }, event -> {
            BrowserUtil.openUrlInDefaultBrowser(HELP_URL);
        });

        focusManager.setOnClickAndEnterListener(redditButton, event -> {
            redditButton.requestFocus();
            BrowserUtil.openUrlInDefaultBrowser(PSPLAY_REDDIT_URL);
        }, event -> {
            BrowserUtil.openUrlInDefaultBrowser(PSPLAY_REDDIT_URL);
        });

        focusManager.setOnClickAndEnterListener(internetButton, event -> {
            internetButton.requestFocus();
            OverlayManager.getInstance().showOverlay(OverlayType.PORT_MAPPING);
        }, event -> {
            OverlayManager.getInstance().showOverlay(OverlayType.PORT_MAPPING);
        });

        focusManager.setOnClickAndEnterListener(settingsButton, event -> {
            settingsButton.requestFocus();
            OverlayManager.getInstance().showOverlay(OverlayType.SETTING);
        }, event -> {
            OverlayManager.getInstance().showOverlay(OverlayType.SETTING);
        });

        focusManager.setOnClickAndEnterListener(linkConsoleButton, event -> {
            linkConsoleButton.requestFocus();
            OverlayManager.getInstance().showOverlay(OverlayType.REGISTER);
        }, event -> {
            OverlayManager.getInstance().showOverlay(OverlayType.REGISTER);
        });

        focusManager.setOnClickAndEnterListener(aboutButton, event -> {
            aboutButton.requestFocus();
            OverlayManager.getInstance().showOverlay(OverlayType.ABOUT);
        }, event -> {
            OverlayManager.getInstance().showOverlay(OverlayType.ABOUT);
        });

        focusManager.setOnClickAndEnterListener(shopButton, event -> {
            shopButton.requestFocus();
            BrowserUtil.openUrlInDefaultBrowser(PSPLAY_SHOP_URL);
        }, event -> {
            BrowserUtil.openUrlInDefaultBrowser(PSPLAY_SHOP_URL);
        });
    }

    private void initMouseMode() {

        MouseModeManager mouseModeManager = MouseModeManager.getInstance();

        // Applies the current mode before registering, so tooltips match the mode even if no
        // change is ever reported.
        if(mouseModeManager.isMouseModeEnabled()) {
            installTooltip();
        } else {
            uninstallTooltip();
        }
        mouseModeManager.addListener(this);
    }

    private void initProfileChip() {
        // Binding both properties makes the separator disappear and give up its space together
        // with the chip; the separator's own visible and managed values can no longer be set
        // directly.
        profileChipSeparator.visibleProperty().bind(profileChip.visibleProperty());
        profileChipSeparator.managedProperty().bind(profileChip.managedProperty());

        profileChip.setOnEditProfilesAction(() -> {
            OverlayManager.getInstance().showOverlay(OverlayType.EDIT_PROFILES);
        });
    }

    private void initButtonKeyNavigation() {
        setButtonDownNavigation(profileChip);
        setButtonDownNavigation(helpButton);
        setButtonDownNavigation(redditButton);
        setButtonDownNavigation(internetButton);
        setButtonDownNavigation(settingsButton);
        setButtonDownNavigation(linkConsoleButton);
        setButtonDownNavigation(aboutButton);
        setButtonDownNavigation(shopButton);
    }

    private void initMenuButtonFocusChangeHandler() {

        topMenuButtonContainerWrapper.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Deferred so the button positions are read after the width change has been processed,
            // keeping the caption aligned when the bar resizes.
            Platform.runLater(this::checkMenuButtonFocus);
        });

        menuButtonFocusChangeListener = (observable, oldValue, newValue) -> {
            checkMenuButtonFocus();
        };

        FocusManager focusManager = FocusManager.getInstance();

        // The profile chip is registered with no focus listener, so its focus never drives the
        // caption.
        focusManager.addFocusListener(FocusParent.HOME_VIEW, profileChip);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, helpButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, redditButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, internetButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, settingsButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, linkConsoleButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, aboutButton, menuButtonFocusChangeListener);
        focusManager.addFocusListener(FocusParent.HOME_VIEW, shopButton, menuButtonFocusChangeListener);

        // Deferred initial check sets the caption for whatever has focus once the view is attached
        // and laid out.
        Platform.runLater(this::checkMenuButtonFocus);
    }

    private void initLinkConsoleButton() {
        handleLinkConsoleButtonVisibility();
        ConsoleListAppearanceManager.getInstance().addListener(this);
    }

    private void handleLinkConsoleButtonVisibility() {
        // The link-console button and its separator are shown only when the hideRegisterCard
        // preference returns true.
        boolean showButton = PreferenceManager.getInstance().hideRegisterCard();

        linkConsoleButton.setVisible(showButton);
        // Unmanaging removes the button's space, so the buttons to its right shift, which is why
        // the caption position is rechecked afterwards.
        linkConsoleButton.setManaged(showButton);
        linkConsoleSeparator.setVisible(showButton);
        linkConsoleSeparator.setManaged(showButton);

        Platform.runLater(this::checkMenuButtonFocus);
    }

    private void initStageResizeListeners() {
        // Main.getMainStage() must already return a stage when initialize runs. Maximizing or
        // restoring moves the buttons, so the caption is realigned.
        Main.getMainStage().maximizedProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(this::checkMenuButtonFocus);
        });
    }

}
