package com.bellarex.psplay.ui.view.home;

import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.ConsoleContainer;
import com.bellarex.psplay.ui.component.CustomScrollPane;
import com.bellarex.psplay.ui.component.DisconnectingConsoleManager;
import com.bellarex.psplay.ui.component.PsnTokenWarningCard;
import com.bellarex.psplay.ui.component.RecentGamesContainer;
import com.bellarex.psplay.ui.component.RecentlyPlayedGamesManager;
import com.bellarex.psplay.ui.component.TopMenuContainer;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.psplay.util.StreamStartGuard;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

public class HomeView extends BorderPane implements FxmlView<HomeViewModel>, Initializable, OverlayElement {

    /**
     * Extra margin kept around a game card while scrolling it into view
     */
    private static final double CARD_REVEAL_MARGIN = 24;

    /**
     * Duration of the animation scrolling the home content back to its top
     */
    private static final Duration SCROLL_TO_TOP_DURATION = Duration.millis(220);

    /**
     * How long the home content keeps claiming the keyboard focus at start up. The first key or mouse press ends
     * the claim earlier.
     */
    private static final long START_UP_FOCUS_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);

    private final HomeViewModel homeViewModel;

    @FXML
    private TopMenuContainer topMenuContainer;
    @FXML
    private CustomScrollPane homeScrollPane;
    @FXML
    private PsnTokenWarningCard psnTokenWarningCard;
    @FXML
    private ConsoleContainer consoleContainer;
    @FXML
    private RecentGamesContainer recentGamesContainer;

    /**
     * Keeps claiming the keyboard focus for the console row every frame until the content holds the focus, an
     * input arrives or the deadline is hit.
     */
    private final AnimationTimer startUpFocusClaim = new AnimationTimer() {
        @Override
        public void handle(long now) {
            claimStartUpFocus(now);
        }
    };
    private long startUpFocusDeadline;
    private EventHandler<InputEvent> startUpFocusRelease;

    public HomeView() {
        homeViewModel = new HomeViewModel();
        FluentViewLoader.fxmlView(HomeView.class)
                .viewModel(homeViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registers the layout listener and applies the current state once, so the layout is right
        // before the first state change.
        initRecentGamesLayout();
        initRecentGamesNavigation();
        initWarningCardNavigation();
        // The claim only begins once the view is attached to a scene.
        initStartUpFocus();

        // Lets arrow keys reach the console and game rows instead of scrolling the pane.
        ScrollPaneUtil.passArrowKeysThrough(homeScrollPane);
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);

        // Applies a focus request that arrived while the view was hidden.
        consoleContainer.applyPendingFocus();
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    public void dispose() {
        topMenuContainer.dispose();
    }

    public void tryToFocusFirstConsoleWidgetElement() {
        // The focus is already within the content -> never steal it back
        if (isFocusInsideContent()) {
            return;
        }
        consoleContainer.tryToFocusFirstConsoleWidgetElement();
    }

    public void refreshConsoleWidgetElements() {
        consoleContainer.refreshConsoleWidgetElements();
    }

    /**
     * Delegates the refresh of a console's recent played game to the console container, see
     * {@link ConsoleContainer#refreshRecentPlayedGameAfterStream(PSRegistrationModel)}.
     *
     * @param streamedConsole the console that ended its session
     */
    public void refreshRecentPlayedGameAfterStream(PSRegistrationModel streamedConsole) {
        consoleContainer.refreshRecentPlayedGameAfterStream(streamedConsole);
    }

    /**
     * Snaps the home content back to its top while a session starts and, outside of mouse mode, focuses the last
     * focused console widget element again.
     */
    public void scrollContentToTopForStream() {
        // Jumps without animation, unlike scrollHomeContentToTop.
        homeScrollPane.setVvalue(0);

        if (!MouseModeManager.getInstance().isMouseModeEnabled()) {
            consoleContainer.focusLastFocusedConsoleWidgetElement();
        }
    }

    /**
     * @return true, if the currently focused node lives within the scrollable home content of this view
     */
    private boolean isFocusInsideContent() {
        Scene scene = getScene();
        // A null focus owner or an unattached view counts as outside.
        return scene != null && isDescendantOf(scene.getFocusOwner(), homeScrollPane);
    }

    /**
     * @param node     the node in question
     * @param ancestor the possible parent of the node in question
     * @return true, if the node is within the given ancestor
     */
    private static boolean isDescendantOf(Node node, Node ancestor) {
        Node currentNode = node;
        while (currentNode != null) {
            if (currentNode == ancestor) {
                return true;
            }
            currentNode = currentNode.getParent();
        }
        return false;
    }

    /**
     * Runs every frame until the home content holds the keyboard focus or the deadline is hit.
     *
     * @param now the current animation frame time in nanoseconds
     */
    private void claimStartUpFocus(long now) {
        // Zero means no deadline yet; the first frame fixes it to that frame time plus 10 seconds,
        // since the timer's clock is only known inside handle.
        if (startUpFocusDeadline == 0) {
            startUpFocusDeadline = now + START_UP_FOCUS_TIMEOUT_NANOS;
        }

        Scene scene = getScene();
        // Leaving the scene or passing the deadline releases the filters too, so they never
        // outlive the claim.
        if (scene == null || now > startUpFocusDeadline) {
            // Not in a scene anymore or out of time -> Stop claiming
            releaseStartUpFocus(scene);
            return;
        }

        Node focusOwner = scene.getFocusOwner();
        if (isDescendantOf(focusOwner, homeScrollPane)) {
            // The content already holds the focus -> Never steal it back
            releaseStartUpFocus(scene);
            return;
        }

        // Only take the focus while nothing or another part of this view holds it
        if (focusOwner == null || isDescendantOf(focusOwner, this)) {
            consoleContainer.tryToFocusFirstConsoleWidgetElement();
        }
    }

    /**
     * Ends the start up focus claim and removes its event filters from the scene.
     *
     * @param scene the scene the event filters are attached to. May be null
     */
    private void releaseStartUpFocus(Scene scene) {
        startUpFocusClaim.stop();
        // Guarding on startUpFocusRelease makes repeated releases harmless, since a key press and
        // a frame can both trigger it.
        if (scene != null && startUpFocusRelease != null) {
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, startUpFocusRelease);
            scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, startUpFocusRelease);
            // Cleared so a later scene change may install a new claim.
            startUpFocusRelease = null;
        }
    }

    /**
     * Animates the home content back to its top, unless mouse mode is enabled or it is already at the top.
     */
    private void scrollHomeContentToTop() {
        // A value of 0 or less means already at the top, so no animation is created.
        if (MouseModeManager.getInstance().isMouseModeEnabled() || homeScrollPane.getVvalue() <= 0) {
            return;
        }

        Timeline scrollToTop = new Timeline(new KeyFrame(SCROLL_TO_TOP_DURATION,
                new KeyValue(homeScrollPane.vvalueProperty(), 0, Interpolator.EASE_OUT)));
        scrollToTop.play();
    }

    /**
     * Brings a focused game card into view, unless mouse mode is enabled.
     *
     * @param card the focused game card
     */
    private void scrollGameCardIntoView(Node card) {
        if (MouseModeManager.getInstance().isMouseModeEnabled()) {
            return;
        }
        ScrollPaneUtil.scrollNodeIntoView(homeScrollPane, card, CARD_REVEAL_MARGIN);
    }

    /**
     * Resolves the console a recently played game was played on and starts a session with the game, once
     * streaming is allowed.
     *
     * @param game the recently played game that was opted to start
     */
    private void handleGameActivation(RecentlyPlayedGame game) {
        if (game == null) {
            return;
        }

        RecentlyPlayedGamesManager recentlyPlayedGamesManager = RecentlyPlayedGamesManager.getInstance();
        PSRegistrationModel console = recentlyPlayedGamesManager.findConsoleOf(game);
        if (console == null) {
            Logger.warn("The console a game was played on is no longer registered, {} cannot be started", game.name());
            return;
        }

        GameLaunchRequest gameLaunchRequest = new GameLaunchRequest(
                game.titleId(), game.name(), game.duid(), recentlyPlayedGamesManager.getLoadedAccountId()
        );

        // Runs only when streaming is allowed; each launch goes through the guard.
        StreamStartGuard.runWhenAllowedToStream(() -> openGameLaunchWindowAfterCooldown(console, gameLaunchRequest), false);
    }

    /**
     * Opens the remote play window with an armed game launch. If the console is still shutting down its previous
     * session, the game launch waits the remaining cooldown out.
     *
     * @param console           the registered console to start the game on
     * @param gameLaunchRequest the game launch request including its titleId and resolved account id
     */
    private void openGameLaunchWindowAfterCooldown(PSRegistrationModel console, GameLaunchRequest gameLaunchRequest) {
        // Zero or a negative value means the console can accept a new session immediately.
        long remainingCooldownInMillis = DisconnectingConsoleManager.getInstance().getRemainingCooldownInMillis(AppUtil.getConsoleId(console));
        if (remainingCooldownInMillis <= 0) {
            StageManager.getInstance().displayRemoteWindowForGameLaunch(this, console, gameLaunchRequest);
            return;
        }

        // The console was just released -> Wait until a new session can be established
        Logger.info("[GAME LAUNCH]: The console is still closing its previous session, {} follows in {} ms", gameLaunchRequest.gameName(), remainingCooldownInMillis);
        LoadingDataTrampoline.getInstance().publishData("gameLaunchReachingConsole");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

        // Waits on the JavaFX timeline, so the window opens on the application thread without
        // blocking it.
        PauseTransition cooldownWaiter = new PauseTransition(Duration.millis(remainingCooldownInMillis));
        cooldownWaiter.setOnFinished(event -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            StageManager.getInstance().displayRemoteWindowForGameLaunch(this, console, gameLaunchRequest);
        });
        cooldownWaiter.play();
    }

    /**
     * Arranges the home content for the current recently played games state. While games are shown, the console
     * row uses its compact mode and does not grow; otherwise it fills the scrollable area.
     *
     * @param state the current visibility state of the recently played games feed
     */
    private void applyRecentGamesLayout(RecentlyPlayedGamesManager.State state) {
        // Any state other than HIDDEN counts as visible, including states without loaded games.
        boolean recentGamesVisible = state != RecentlyPlayedGamesManager.State.HIDDEN;

        consoleContainer.setCompactMode(recentGamesVisible);
        // Growing only while no games are shown lets the console row fill the pane; otherwise both
        // rows share the scroll area.
        VBox.setVgrow(consoleContainer, recentGamesVisible ? Priority.NEVER : Priority.ALWAYS);

        if (!recentGamesVisible) {
            // Snap back to the very top
            homeScrollPane.setVvalue(0);
        }
    }

    private void initRecentGamesLayout() {
        consoleContainer.setCompactHeightSource(homeScrollPane.heightProperty());

        RecentlyPlayedGamesManager recentlyPlayedGamesManager = RecentlyPlayedGamesManager.getInstance();
        recentlyPlayedGamesManager.stateProperty().addListener((observable, oldValue, newValue) -> applyRecentGamesLayout(newValue));
        applyRecentGamesLayout(recentlyPlayedGamesManager.getState());
    }

    private void initStartUpFocus() {
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            // An existing release handler means a claim was already installed, so moving to
            // another scene does not start a second one.
            if (newScene == null || startUpFocusRelease != null) {
                return;
            }

            startUpFocusRelease = event -> releaseStartUpFocus(newScene);
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, startUpFocusRelease);
            newScene.addEventFilter(MouseEvent.MOUSE_PRESSED, startUpFocusRelease);
            // Reset so claimStartUpFocus sets a fresh deadline from the next frame time.
            startUpFocusDeadline = 0;
            startUpFocusClaim.start();
        });
    }

    private void initWarningCardNavigation() {
        // The warning card sits between the top menu and the console row in keyboard navigation.
        topMenuContainer.setNavigateDownHandler(psnTokenWarningCard::requestFocusOnFirstButton);
        consoleContainer.setNavigateUpHandler(psnTokenWarningCard::requestFocusOnFirstButton);
        psnTokenWarningCard.setNavigateDownHandler(consoleContainer::focusLastFocusedConsoleWidgetElement);
    }

    private void initRecentGamesNavigation() {
        // Installed before initWarningCardNavigation sets the up handler; each handler slot is set
        // only once.
        consoleContainer.setNavigateDownHandler(recentGamesContainer::requestFocusOnFirstCard);
        // Scroll back to the top whenever the console row gets the focus
        consoleContainer.setRowFocusHandler(this::scrollHomeContentToTop);
        recentGamesContainer.setNavigateUpHandler(consoleContainer::focusLastFocusedConsoleWidgetElement);
        recentGamesContainer.setCardFocusHandler(this::scrollGameCardIntoView);
        recentGamesContainer.setGameActivationHandler(this::handleGameActivation);
    }
}
