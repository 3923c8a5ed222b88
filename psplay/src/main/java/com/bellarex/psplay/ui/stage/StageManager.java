/*
 * Manages the one primary JavaFX stage and the remote-play stream windows opened from it. There
 * are two ways to show a stream. In the JavaFX path, a RemoteView runs on its own new Stage and
 * the primary stage is hidden. In the native path, a NativeRendererView is inserted into the
 * primary stage's root pane, and its ready handler hides the primary stage. Before a stream
 * starts, the fullscreen state, exit hint and (on the native path) maximized state and size of the
 * primary stage are cached in fields; the close handlers read those fields to restore the window.
 * initialize must run first, since several methods use main and primaryStage without a null check.
 */
package com.bellarex.psplay.ui.stage;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.launch.StreamWindowModeOverride;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.component.DisconnectingConsoleManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stream.CustomStreamWindowSize;
import com.bellarex.psplay.ui.stream.StreamSessionStarter;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.remote.NativeRendererView;
import com.bellarex.psplay.ui.view.remote.RemoteView;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.WindowUtil;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.studiohartman.jamepad.ControllerIndex;

import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.jetbrains.annotations.Nullable;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Keeps a single set of restore fields, so each stream start overwrites the state saved by the
 * previous one, and every close handler restores from whatever was cached last.
 */
public class StageManager {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static StageManager instance;

    /**
     * Fetched once in the constructor; it supplies the borderless preference, the focus-stream
     * flag, the video rendering type and the stored screen model.
     */
    private final PreferenceManager preferenceManager;

    /**
     * Null until initialize runs; getCurrentScreen returns null while it is unset.
     */
    private Stage primaryStage;
    /**
     * Null until initialize runs; getRootView, the gamepad accessors and the key-filter methods
     * dereference it directly, so they must only be called after initialize.
     */
    private Main main;

    // State of the main stage before a stream was started, restored when the stream closes
    private double previousWidthCache = 1280;
    private double previousHeightCache = 720;
    /**
     * Written and read only by the native-renderer path; the JavaFX path leaves it untouched.
     */
    private boolean maximizedCache = false;
    private boolean fullScreenCache = false;
    /**
     * Holds the exit hint captured before it is blanked for the stream, so close handlers can put
     * it back; both stream paths overwrite it.
     */
    private String cachedFullscreenHint = "";

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private StageManager() {
        preferenceManager = PreferenceManager.getInstance();
    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static StageManager getInstance() {
        if (instance == null) {
            instance = new StageManager();
        }
        return instance;
    }

    /**
     * Only the first call takes effect; later calls, even with a different stage or Main, return
     * early because primaryStage is already set.
     */
    public void initialize(Stage primaryStage, Main main) {
        if (this.primaryStage != null) {
            return;
        }

        this.primaryStage = primaryStage;
        this.main = main;
    }

    /**
     * No null check on main, so this throws before initialize.
     */
    public Pane getRootView() {
        return main.getRootView();
    }

    /**
     * Returns 0 before initialize, which callers that insert into the root pane treat as the front
     * of the child list.
     */
    public int getOnDemandViewIndex() {
        if (main == null) return 0;
        return main.getOnDemandViewIndex();
    }

    /**
     * Silently ignored if initialize has not run yet.
     */
    public void requestEditProfilesViewAfterStream() {
        if (main == null) return;
        main.requestEditProfilesViewAfterStream();
    }

    /**
     * Returns the root view's gamepad input handler
     * (see {@link Main#getGamepadInputHandler()}).
     */
    public Consumer<ControllerIndex> getRootViewGamepadInputHandler() {
        return main.getGamepadInputHandler();
    }

    /**
     * Allows or blocks gamepad back navigation on the root view
     * (see {@link Main#setAllowGamepadBackNavigation(boolean)}).
     */
    public void setRootViewAllowGamepadBackNavigation(boolean value) {
        main.setAllowGamepadBackNavigation(value);
    }

    /**
     * Adds a KeyEvent.KEY_PRESSED event filter to the root view.
     * Does nothing if the root view is null.
     *
     * @param eventFilter The filter to add to the root view
     */
    public void addKeyPressedEventFilterToRootView(EventHandler<KeyEvent> eventFilter) {
        // The root view is a Pane; it is read on each call rather than cached, so a replaced root
        // view still receives the filter.
        Node rootView = main.getRootView();
        if (rootView == null) {
            return;
        }
        rootView.addEventFilter(KeyEvent.KEY_PRESSED, eventFilter);
    }

    /**
     * Removes a KeyEvent.KEY_PRESSED event filter that was added to the root view.
     * More information on {@link #addKeyPressedEventFilterToRootView(EventHandler)}
     *
     * @param eventFilter The filter to remove from the root view
     */
    public void removeKeyPressedEventFilterToRootView(EventHandler<KeyEvent> eventFilter) {
        // Must receive the same handler instance that was added, because removeEventFilter matches
        // by identity.
        Node rootView = main.getRootView();
        if (rootView == null) {
            return;
        }
        rootView.removeEventFilter(KeyEvent.KEY_PRESSED, eventFilter);
    }

    /**
     * JavaFX-renderer path for a direct address. The lambda captures ip and defers construction
     * until the shared method has created the stage and the callbacks.
     */
    public void displayRemoteWindow(PSRegistrationModel psRegistrationModel, String ip) {
        displayRemoteWindow(
                psRegistrationModel,
                (stage, closeEvent, disconnectedMessageHandler, screenInfoModel) -> new RemoteView(
                        psRegistrationModel,
                        ip,
                        stage,
                        closeEvent,
                        disconnectedMessageHandler,
                        screenInfoModel
                )
        );
    }

    /**
     * Same as the address variant, but the RemoteView is built to launch the given game.
     */
    public void displayRemoteWindow(PSRegistrationModel psRegistrationModel, GameLaunchRequest gameLaunchRequest) {
        displayRemoteWindow(
                psRegistrationModel,
                (stage, closeEvent, disconnectedMessageHandler, screenInfoModel) -> new RemoteView(
                        psRegistrationModel,
                        gameLaunchRequest,
                        stage,
                        closeEvent,
                        disconnectedMessageHandler,
                        screenInfoModel
                )
        );
    }

    /**
     * Creates a fresh stream stage and builds the view with a close callback that restores the
     * primary stage. It then hands both to handleShowRemoteStage, which caches the fullscreen
     * state and hides the primary stage.
     */
    private void displayRemoteWindow(PSRegistrationModel psRegistrationModel, RemoteViewFactory viewFactory) {
        Stage remotePlayStage = new Stage();
        Runnable showDisconnectedMessageHandler = getShowDisconnectedMessageHandler(psRegistrationModel);
        RemoteView remoteView = viewFactory.create(
                remotePlayStage,
                view -> {
                    handleNavigateBackToRoot(psRegistrationModel);
                    closeMenuOverlay();
                    // On macOS the stream stage leaves fullscreen before the primary stage is
                    // shown again.
                    if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                        remotePlayStage.setFullScreen(false);
                    }

                    // restore the main stage
                    WindowUtil.showRestored(primaryStage);
                    // On macOS this also clears fullscreen on the restored main stage; it is
                    // re-entered below through runLater if it was fullscreen before the stream.
                    if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                        primaryStage.setFullScreen(false);
                    }

                    // The stream stage is closed only after the main stage has been shown again.
                    remotePlayStage.close();

                    // Applies only if the main stage was fullscreen before the stream and is not
                    // now. The hint is blanked while fullscreen is re-entered and the cached hint
                    // is restored after 5 seconds, so later fullscreen entries show it again.
                    if (fullScreenCache && !primaryStage.isFullScreen()) {
                        primaryStage.setFullScreenExitHint("");
                        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                            // On macOS, re-entry is deferred to a later pulse so that it follows
                            // the setFullScreen(false) calls above.
                            Platform.runLater(() -> primaryStage.setFullScreen(true));
                        } else {
                            primaryStage.setFullScreen(true);
                        }

                        PauseTransition pause = new PauseTransition(Duration.seconds(5));
                        pause.setOnFinished(event -> primaryStage.setFullScreenExitHint(cachedFullscreenHint));
                        pause.play();
                    }

                    // When the console ended the session, no disconnecting overlay is started; the
                    // disconnected toast comes from the separate handler passed to the view.
                    if (view.wasDisconnectedByPlayStation()) {
                        return;
                    }

                    showDisconnectingOverlay(psRegistrationModel);
                },
                showDisconnectedMessageHandler,
                StageManager.getInstance().getCurrentScreenInfoModel()
        );

        handleShowRemoteStage(remotePlayStage, remoteView);
    }

    /**
     * Token-based JavaFX variant. It builds the RemoteView directly with a copy of the close
     * callback used by the factory variant, so any change to one must be mirrored in the other.
     */
    public void displayRemoteWindow(PSRegistrationModel psRegistrationModel, TokenModel.TokenInfo tokenInfo) {
        Stage remotePlayStage = new Stage();
        Runnable showDisconnectedMessageHandler = getShowDisconnectedMessageHandler(psRegistrationModel);
        RemoteView remoteView = new RemoteView(
                psRegistrationModel,
                tokenInfo,
                remotePlayStage,
                view -> {
                    handleNavigateBackToRoot(psRegistrationModel);
                    closeMenuOverlay();
                    if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                        remotePlayStage.setFullScreen(false);
                    }

                    // restore the main stage
                    WindowUtil.showRestored(primaryStage);
                    if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                        primaryStage.setFullScreen(false);
                    }

                    remotePlayStage.close();

                    // Same fullscreen re-entry as the factory variant: blank hint now, cached hint
                    // restored after 5 seconds.
                    if (fullScreenCache && !primaryStage.isFullScreen()) {
                        primaryStage.setFullScreenExitHint("");
                        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                            Platform.runLater(() -> primaryStage.setFullScreen(true));
                        } else {
                            primaryStage.setFullScreen(true);
                        }

                        PauseTransition pause = new PauseTransition(Duration.seconds(5));
                        pause.setOnFinished(event -> primaryStage.setFullScreenExitHint(cachedFullscreenHint));
                        pause.play();
                    }

                    if (view.wasDisconnectedByPlayStation()) {
                        return;
                    }

                    showDisconnectingOverlay(psRegistrationModel);
                },
                showDisconnectedMessageHandler,
                StageManager.getInstance().getCurrentScreenInfoModel()
        );

        // Caches fullscreen state and hides the primary stage, as in the factory variant.
        handleShowRemoteStage(remotePlayStage, remoteView);
    }

    /**
     * Native-renderer path for a direct address. The lambda receives the fullscreen flags and
     * handlers computed by the shared method.
     */
    public void displayRemoteNativeWindow(Node callerView, PSRegistrationModel psRegistrationModel, String ip) {
        displayRemoteNativeWindow(
                callerView,
                psRegistrationModel,
                (fullScreen, borderlessFullScreen, closeHandler, readyHandler, disconnectedMessageHandler, screenInfoModel) ->
                        new NativeRendererView(
                                psRegistrationModel,
                                ip,
                                fullScreen,
                                borderlessFullScreen,
                                closeHandler,
                                readyHandler,
                                disconnectedMessageHandler,
                                screenInfoModel
                        )
        );
    }

    /**
     * Same as the address variant, but the NativeRendererView launches the given game.
     */
    public void displayRemoteNativeWindow(
            Node callerView,
            PSRegistrationModel psRegistrationModel,
            GameLaunchRequest gameLaunchRequest
    ) {
        displayRemoteNativeWindow(
                callerView,
                psRegistrationModel,
                (fullScreen, borderlessFullScreen, closeHandler, readyHandler, disconnectedMessageHandler, screenInfoModel) ->
                        new NativeRendererView(
                                psRegistrationModel,
                                gameLaunchRequest,
                                fullScreen,
                                borderlessFullScreen,
                                closeHandler,
                                readyHandler,
                                disconnectedMessageHandler,
                                screenInfoModel
                        )
        );
    }

    /**
     * Shows the stream inside the primary stage's root pane instead of on a new stage. The order
     * matters. First the current state is cached and the view is created and inserted. Next the
     * size is cached and the window is maximized. Close requests are then redirected to
     * closeHandler. Finally the stage is brought to front.
     */
    private void displayRemoteNativeWindow(
            Node callerView,
            PSRegistrationModel psRegistrationModel,
            NativeRendererViewFactory viewFactory
    ) {
        // Without a root view it returns before navigating or touching any cached state.
        Pane rootView = main.getRootView();
        if (rootView == null) {
            return;
        }

        handleNavigateToRemoteView();

        // Runs when the stream ends, and also from the close-request handler installed below; it
        // undoes every change made to the primary stage while starting.
        Consumer<NativeRendererView> closeHandler = nativeRendererView -> {
            // Remember the windowed-mode stream window size and place.
            CustomStreamWindowSize.rememberNativeWindow(
                    primaryStage,
                    nativeRendererView.getWindowedStreamWindowSize(),
                    nativeRendererView.getWindowedStreamWindowPlace()

            );
            setCallerViewDisabled(callerView, false);
            // Removes every NativeRendererView child, not only this one.
            removeNativeRendererViews(rootView);
            primaryStage.setAlwaysOnTop(false);
            // Drops the intercepting close handler, so closing the main window afterwards behaves
            // normally again.
            primaryStage.setOnCloseRequest(null);

            // Restore the main window the user had before launching the stream.
            WindowUtil.leaveIconified(primaryStage);
            // Restores the maximized state first; the size is only reapplied in the non-fullscreen
            // branch.
            primaryStage.setMaximized(maximizedCache);
            boolean windowFullscreen = nativeRendererView.isWindowFullscreen();
            // Three cases. If the window was fullscreen and the stream ended fullscreen, the hint
            // stays blank for now and is restored in a later pulse. If it was fullscreen and the
            // stream ended windowed, the hint is restored and fullscreen is left. If it was not
            // fullscreen, the cached size is reapplied.
            if (fullScreenCache) {
                if (windowFullscreen) {
                    primaryStage.setFullScreenExitHint("");
                } else {
                    primaryStage.setFullScreenExitHint(cachedFullscreenHint);
                    primaryStage.setFullScreen(false);
                }
            } else {
                // Reset the exit-fullscreen hint, re-apply the pre-stream window size,
                // and recenter the primary window unless borderless mode is used.
                primaryStage.setFullScreenExitHint(cachedFullscreenHint);
                // For example, a 1280x720 window that was maximized for the stream returns to
                // 1280x720 here.
                primaryStage.setWidth(previousWidthCache);
                primaryStage.setHeight(previousHeightCache);
                if (!preferenceManager.useBorderlessFullscreenMode()) {
                    setPrimaryStagePositionToCenter(primaryStage, getCurrentScreen());
                }
            }

            // Hides any dialog still open from the stream before the main view returns.
            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            closeMenuOverlay();

            // The window is shown only after its size and fullscreen state are settled.
            WindowUtil.showRestored(primaryStage);
            handleNavigateBackToRoot(psRegistrationModel);

            // Turns implicit exit back on; readyHandler turned it off while the primary stage was
            // hidden.
            Platform.setImplicitExit(true);

            // The hint is restored in a later pulse, so re-showing the fullscreen window above
            // happens with a blank hint.
            if (fullScreenCache && windowFullscreen) {
                Platform.runLater(() -> primaryStage.setFullScreenExitHint(cachedFullscreenHint));
            }

            // A renderer error shows its dialog instead of the disconnecting overlay.
            if (nativeRendererView.wasRendererError()) {
                showRendererErrorDialog();
                return;
            }

            if (nativeRendererView.wasDisconnectedByPlayStation()) {
                return;
            }

            showDisconnectingOverlay(psRegistrationModel);
        };
        // Runs once the native renderer is ready: it drops the placeholder views and hides the
        // primary stage while the stream is shown.
        Runnable readyHandler = () -> {
            primaryStage.setAlwaysOnTop(false);
            removeNativeRendererViews(rootView);
            // With implicit exit off, the JavaFX runtime keeps running when the primary stage, the
            // last visible window, is hidden.
            Platform.setImplicitExit(false);
            // On macOS the hide waits 250 ms and then one more pulse; elsewhere it happens
            // immediately.
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                PauseTransition delay = new PauseTransition(Duration.millis(250));
                delay.setOnFinished(event -> Platform.runLater(() -> WindowUtil.hideForNativeRenderer(primaryStage)));
                delay.play();
            } else {
                WindowUtil.hideForNativeRenderer(primaryStage);
            }
        };
        Runnable showDisconnectedMessageHandler = getShowDisconnectedMessageHandler(psRegistrationModel);

        // The hint and fullscreen state are cached before the hint is blanked and before the view
        // is created, because the close handler reads them.
        cachedFullscreenHint = primaryStage.getFullScreenExitHint();
        fullScreenCache = primaryStage.isFullScreen();
        primaryStage.setFullScreenExitHint("");
        // Always-on-top is set only while the stream starts; readyHandler and closeHandler both
        // clear it.
        if (preferenceManager.getRemotePreferenceModel().getFocusStreamWindow()) {
            primaryStage.setAlwaysOnTop(true);
        }
        // The caller stays disabled until closeHandler enables it again; a null caller is skipped.
        setCallerViewDisabled(callerView, true);

        // The override may replace the stored borderless preference.
        boolean borderlessFullscreen = StreamWindowModeOverride.resolveBorderlessFullscreen(
                preferenceManager.useBorderlessFullscreenMode()
        );
        // Stream fullscreen follows whether the main stage was fullscreen, as filtered by the
        // override.
        boolean streamFullScreen = StreamWindowModeOverride.resolveFullScreen(fullScreenCache);
        NativeRendererView nativeRendererView = viewFactory.create(
                streamFullScreen,
                borderlessFullscreen,
                closeHandler,
                readyHandler,
                showDisconnectedMessageHandler,
                StageManager.getInstance().getCurrentScreenInfoModel()
        );
        // Inserted at the on-demand index so it sits at the same position in the child list as
        // other on-demand views.
        rootView.getChildren().add(main.getOnDemandViewIndex(), nativeRendererView);
        // A null result means no custom size is wanted; the primary stage is then maximized below.
        Dimension2D customStreamWindowSize = CustomStreamWindowSize.wantedForNativeWindow(primaryStage, borderlessFullscreen, streamFullScreen);
        nativeRendererView.initNativeView(customStreamWindowSize);

        // Maximized state and size are cached before setMaximized(true) below changes them, so
        // they still hold the pre-stream values.
        maximizedCache = primaryStage.isMaximized();
        previousWidthCache = primaryStage.getWidth();
        previousHeightCache = primaryStage.getHeight();
        // Without a custom stream window size the main stage is maximized.
        if (customStreamWindowSize == null) {
            primaryStage.setMaximized(true);
        }

        // The close request is consumed so the application does not close. The renderer is
        // disposed and closeHandler then restores the main view.
        primaryStage.setOnCloseRequest(event -> {
            event.consume();
            nativeRendererView.disposeNativeRendererView();
            closeHandler.accept(nativeRendererView);
        });

        // On macOS the stage is raised immediately; on every platform it is raised again 250 ms
        // later.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            primaryStage.toFront();
        }
        PauseTransition delay = new PauseTransition(Duration.millis(250));
        delay.setOnFinished(event -> Platform.runLater(() -> primaryStage.toFront()));
        delay.play();
    }

    /**
     * Token-based native variant that repeats the factory variant's handlers. Its readyHandler
     * hides the primary stage immediately on every platform, without the macOS delay, so shared
     * changes must be applied to both.
     */
    public void displayRemoteNativeWindow(
            Node callerView,
            PSRegistrationModel psRegistrationModel,
            TokenModel.TokenInfo tokenInfo
    ) {
        Pane rootView = main.getRootView();
        if (rootView == null) {
            return;
        }

        handleNavigateToRemoteView();

        // Same restore steps as the factory variant's close handler.
        Consumer<NativeRendererView> closeHandler = nativeRendererView -> {
            // Remember the windowed-mode stream window size and place.
            CustomStreamWindowSize.rememberNativeWindow(
                    primaryStage,
                    nativeRendererView.getWindowedStreamWindowSize(),
                    nativeRendererView.getWindowedStreamWindowPlace()
            );
            setCallerViewDisabled(callerView, false);
            removeNativeRendererViews(rootView);
            primaryStage.setAlwaysOnTop(false);
            primaryStage.setOnCloseRequest(null);

            // Restore the main window the user had before launching the stream.
            WindowUtil.leaveIconified(primaryStage);
            primaryStage.setMaximized(maximizedCache);
            boolean windowFullscreen = nativeRendererView.isWindowFullscreen();
            if (fullScreenCache) {
                if (windowFullscreen) {
                    primaryStage.setFullScreenExitHint("");
                } else {
                    primaryStage.setFullScreenExitHint(cachedFullscreenHint);
                    primaryStage.setFullScreen(false);
                }
            } else {
                // Reset the exit-fullscreen hint, re-apply the pre-stream window size,
                // and recenter the primary window unless borderless mode is used.
                primaryStage.setFullScreenExitHint(cachedFullscreenHint);
                primaryStage.setWidth(previousWidthCache);
                primaryStage.setHeight(previousHeightCache);
                if (!preferenceManager.useBorderlessFullscreenMode()) {
                    setPrimaryStagePositionToCenter(primaryStage, getCurrentScreen());
                }
            }

            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            closeMenuOverlay();

            WindowUtil.showRestored(primaryStage);
            handleNavigateBackToRoot(psRegistrationModel);

            Platform.setImplicitExit(true);

            if (fullScreenCache && windowFullscreen) {
                Platform.runLater(() -> primaryStage.setFullScreenExitHint(cachedFullscreenHint));
            }

            if (nativeRendererView.wasRendererError()) {
                showRendererErrorDialog();
                return;
            }

            if (nativeRendererView.wasDisconnectedByPlayStation()) {
                return;
            }

            showDisconnectingOverlay(psRegistrationModel);
        };
        // Hides the primary stage at once, even on macOS.
        Runnable readyHandler = () -> {
            primaryStage.setAlwaysOnTop(false);
            removeNativeRendererViews(rootView);
            Platform.setImplicitExit(false);
            WindowUtil.hideForNativeRenderer(primaryStage);
        };
        Runnable showDisconnectedMessageHandler = getShowDisconnectedMessageHandler(psRegistrationModel);

        // Cached before the hint is blanked, for the close handler to restore.
        cachedFullscreenHint = primaryStage.getFullScreenExitHint();
        fullScreenCache = primaryStage.isFullScreen();
        primaryStage.setFullScreenExitHint("");
        if (preferenceManager.getRemotePreferenceModel().getFocusStreamWindow()) {
            primaryStage.setAlwaysOnTop(true);
        }
        setCallerViewDisabled(callerView, true);

        boolean borderlessFullscreen = StreamWindowModeOverride.resolveBorderlessFullscreen(
                preferenceManager.useBorderlessFullscreenMode()
        );
        boolean streamFullScreen = StreamWindowModeOverride.resolveFullScreen(fullScreenCache);
        NativeRendererView nativeRendererView = new NativeRendererView(
                psRegistrationModel,
                tokenInfo,
                streamFullScreen,
                borderlessFullscreen,
                closeHandler,
                readyHandler,
                showDisconnectedMessageHandler,
                StageManager.getInstance().getCurrentScreenInfoModel()
        );
        rootView.getChildren().add(main.getOnDemandViewIndex(), nativeRendererView);
        Dimension2D customStreamWindowSize = CustomStreamWindowSize.wantedForNativeWindow(primaryStage, borderlessFullscreen, streamFullScreen);
        nativeRendererView.initNativeView(customStreamWindowSize);

        // Cached before maximizing, so the close handler gets the pre-stream size.
        maximizedCache = primaryStage.isMaximized();
        previousWidthCache = primaryStage.getWidth();
        previousHeightCache = primaryStage.getHeight();
        // Without a custom stream window size the main stage is maximized.
        if (customStreamWindowSize == null) {
            primaryStage.setMaximized(true);
        }

        // Consumes the close request, disposes the renderer and restores the main view, as in the
        // factory variant.
        primaryStage.setOnCloseRequest(event -> {
            event.consume();
            nativeRendererView.disposeNativeRendererView();
            closeHandler.accept(nativeRendererView);
        });

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            primaryStage.toFront();
        }
        PauseTransition delay = new PauseTransition(Duration.millis(250));
        delay.setOnFinished(event -> Platform.runLater(() -> primaryStage.toFront()));
        delay.play();
    }

    /**
     * Opens a remote-play stream window that launches the given game,
     * choosing the native or JavaFX renderer from the user's video-rendering preference.
     *
     * @param psRegistrationModel the console to connect to
     * @param gameLaunchRequest   the game to launch; nothing is opened if it is {@code null} or invalid
     */
    public void displayRemoteWindowForGameLaunch(
            Node callerView,
            PSRegistrationModel psRegistrationModel,
            GameLaunchRequest gameLaunchRequest
    ) {
        // Unlike the other entry points, this also rejects a null console model before any window
        // state is touched.
        if (psRegistrationModel == null || gameLaunchRequest == null || !gameLaunchRequest.isValid()) {
            Logger.warn("A game cannot be started with what the card knows about it, {}", gameLaunchRequest);
            return;
        }

        // A null rendering type selects the JavaFX path.
        if (usesNativeRendering(preferenceManager.getRemotePreferenceModel().getVideoRenderingType())) {
            displayRemoteNativeWindow(callerView, psRegistrationModel, gameLaunchRequest);
        } else {
            displayRemoteWindow(psRegistrationModel, gameLaunchRequest);
        }
    }

    /**
     * Opens a remote window for the given address or, without one, the given credentials,
     * choosing the native or JavaFX renderer from the user's video-rendering preference;
     * returns {@code false} — doing nothing — when neither an address nor credentials are given.
     */
    public boolean displayRemoteWindowForLaunchRequest(
            PSRegistrationModel psRegistrationModel,
            String ip,
            TokenModel.TokenInfo tokenInfo
    ) {
        // The rendering type is read once and decides the path for both the address and the token
        // case.
        boolean nativeRendering = usesNativeRendering(
                preferenceManager.getRemotePreferenceModel().getVideoRenderingType()
        );
        // An address takes precedence over credentials; an empty address counts as absent. For
        // example, ip "" with a token present takes the token branch.
        if (ip != null && !ip.isEmpty()) {
            if (nativeRendering) {
                // No caller view is passed, so nothing is disabled or re-enabled.
                displayRemoteNativeWindow(null, psRegistrationModel, ip);
            } else {
                displayRemoteWindow(psRegistrationModel, ip);
            }
            return true;
        }
        // Nothing is opened and false is returned only when the address is missing and the token
        // is null.
        if (tokenInfo == null) {
            Logger.warn("A handed over request names neither an address nor credentials to connect with");
            return false;
        }
        if (nativeRendering) {
            displayRemoteNativeWindow(null, psRegistrationModel, tokenInfo);
        } else {
            displayRemoteWindow(psRegistrationModel, tokenInfo);
        }
        return true;
    }

    /**
     * @return The screen info model of the current screen or null if there is no current screen
     */
    @Nullable
    public ScreenInfoModel getCurrentScreenInfoModel() {
        Screen currentScreen = getCurrentScreen();

        if (currentScreen == null) {
            return null;
        }

        // A new model is built from the chosen screen on every call.
        return new ScreenInfoModel(currentScreen);
    }

    /**
     * @return The screen that has the most overlap with the current primary stage, or null if the primary stage
     * is not initialized yet or overlaps no screen
     */
    @Nullable
    public Screen getCurrentScreen() {
        if (primaryStage == null) {
            return null;
        }
        
        // Uses the stage's window bounds, including decorations.
        Rectangle2D stageBounds = new Rectangle2D(
                primaryStage.getX(),
                primaryStage.getY(),
                primaryStage.getWidth(),
                primaryStage.getHeight()
        );

        Screen bestScreen = null;
        // It starts at 0 and only a strictly larger overlap replaces the current best. A stage
        // that overlaps no screen therefore gives null, and on a tie the earlier screen in
        // Screen.getScreens() wins.
        double maxOverlapArea = 0.0;

        for (Screen screen : Screen.getScreens()) {
            Rectangle2D screenBounds = screen.getBounds();

            // Per-axis overlap is clamped at 0. Example: a screen spanning 0–1920 and a stage
            // spanning 1800–2600 give min(1920,2600) − max(0,1800) = 120. A neighbouring screen
            // spanning 1920–3840 gives 2600 − 1920 = 680, so with equal heights the second screen
            // wins.
            double overlapX = Math.max(0, Math.min(screenBounds.getMaxX(), stageBounds.getMaxX()) - Math.max(screenBounds.getMinX(), stageBounds.getMinX()));
            double overlapY = Math.max(0, Math.min(screenBounds.getMaxY(), stageBounds.getMaxY()) - Math.max(screenBounds.getMinY(), stageBounds.getMinY()));

            double overlapArea = overlapX * overlapY;
            if (overlapArea > maxOverlapArea) {
                maxOverlapArea = overlapArea;
                bestScreen = screen;
            }
        }

        return bestScreen;
    }

    /**
     * Returns the first screen the stored model matches, or the primary screen when the model is
     * null or matches none.
     */
    public Screen getLastActiveScreen(ScreenInfoModel screenInfoModel) {
        if (screenInfoModel == null) {
            return Screen.getPrimary();
        }
        List<Screen> screens = Screen.getScreens();
        for (Screen screen : screens) {
            if (screenInfoModel.matchingScreen(screen)) {
                return screen;
            }
        }

        return Screen.getPrimary();
    }

    /**
     * The parameter shadows the field, so the given stage is moved. Nothing happens until a screen
     * model has been stored in preferences.
     */
    public void setPrimaryStagePositionToCenter(Stage primaryStage) {
        StageManager stageManager = StageManager.getInstance();

        ScreenInfoModel screenInfoModel = preferenceManager.getScreenInfoModel();
        if (screenInfoModel == null) {
            // Do nothing, there is no stored screen model yet
            return;
        }

        // stageManager is this same singleton; the lookup falls back to the primary screen.
        Screen lastActiveScreen = stageManager.getLastActiveScreen(screenInfoModel);
        setPrimaryStagePositionToCenter(primaryStage, lastActiveScreen);
    }

    /**
     * A null screen leaves the stage where it is.
     */
    public void setPrimaryStagePositionToCenter(Stage primaryStage, Screen screen) {
        if (screen == null) {
            return;
        }

        // Visual bounds exclude areas such as task bars, so the stage is centred in the usable
        // area.
        Rectangle2D screenBounds = screen.getVisualBounds();

        double stageWidth = primaryStage.getWidth();
        double stageHeight = primaryStage.getHeight();

        // Example: visual bounds starting at x 0 with width 1920 and a stage width of 1280 give
        // (1920 − 1280) / 2 = 320. A stage wider than the screen gets a negative offset and
        // extends past both edges.
        double newX = screenBounds.getMinX() + (screenBounds.getWidth() - stageWidth) / 2;
        double newY = screenBounds.getMinY() + (screenBounds.getHeight() - stageHeight) / 2;

        primaryStage.setX(newX);
        primaryStage.setY(newY);
    }

    /**
     * Lets the stage cover the given screen (see {@link StreamSessionStarter#coverScreen}).
     *
     * @param stage target stage
     * @param currentScreen target screen
     */
    public void setBorderlessFullscreen(Stage stage, Screen currentScreen) {
        StreamSessionStarter.coverScreen(stage, currentScreen);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Null-safe: a missing rendering type counts as non-native.
     */
    private static boolean usesNativeRendering(VideoRenderingType videoRenderingType) {
        return videoRenderingType != null && videoRenderingType.usesNativeRendering();
    }

    /**
     * isPS5 is read when the handler runs, not when it is created; the toast data is published
     * before the toast overlay is shown.
     */
    private Runnable getShowDisconnectedMessageHandler(PSRegistrationModel psRegistrationModel) {
        return () -> {
            boolean isPs5 = psRegistrationModel.isPS5();
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(isPs5 ? "ps5Disconnected" : "ps4Disconnected"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
        };
    }

    /**
     * The fullscreen state and hint are cached before anything changes, and the main stage is
     * hidden only after the stream stage has been prepared and shown.
     */
    private void handleShowRemoteStage(Stage remotePlayStage, RemoteView remoteView) {
        handleNavigateToRemoteView();

        cachedFullscreenHint = primaryStage.getFullScreenExitHint();
        fullScreenCache = primaryStage.isFullScreen();

        boolean borderlessFullscreen = StreamWindowModeOverride.resolveBorderlessFullscreen(
                preferenceManager.useBorderlessFullscreenMode()
        );
        // Borderless mode disables taking over fullscreen unless the override says otherwise.
        boolean takeOverFullscreen = StreamWindowModeOverride.resolveFullScreen(
                !borderlessFullscreen && primaryStage.isFullScreen()
        );

        // Borderless streams use the screen the stage overlaps most, otherwise the screen
        // the stage's top-left corner is on.
        Screen targetScreen = borderlessFullscreen ? currentScreenOrPrimary() : getScreenForPrimaryStage();

        // On macOS the main stage leaves fullscreen before the stream takes it over.
        if (takeOverFullscreen && PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            // Only when the stream takes over fullscreen; the primary stage's fullscreen flag was
            // already cached above.
            primaryStage.setFullScreen(false);
        }

        // The custom size is derived from the primary stage before it is hidden.
        StreamSessionStarter.prepareStreamStage(
                remotePlayStage,
                remoteView,
                targetScreen,
                borderlessFullscreen,
                takeOverFullscreen,
                CustomStreamWindowSize.wantedForStage(primaryStage, borderlessFullscreen, takeOverFullscreen)
        );
        StreamSessionStarter.showStreamStage(remotePlayStage, remoteView);

        // hide the main stage while streaming
        primaryStage.hide();
    }

    /**
     * Falls back to the primary screen when the stage overlaps none.
     */
    private Screen currentScreenOrPrimary() {
        Screen currentScreen = getCurrentScreen();
        return currentScreen == null ? Screen.getPrimary() : currentScreen;
    }

    /**
     * Navigation is skipped before initialize.
     */
    private void handleNavigateToRemoteView() {
        Main currentMain = main;
        if (currentMain == null) {
            return;
        }

        currentMain.handleRemoteViewForwardNavigation();
    }

    /**
     * Navigation back is skipped before initialize; the console model is passed on to Main.
     */
    private void handleNavigateBackToRoot(PSRegistrationModel psRegistrationModel) {
        Main currentMain = main;
        if (currentMain == null) {
            return;
        }

        currentMain.handleRemoteViewBackNavigation(psRegistrationModel);
    }

    /**
     * Hides the menu only when it is visible; otherwise nothing happens.
     */
    private void closeMenuOverlay() {
        OverlayManager overlayManager = OverlayManager.getInstance();
        if (!overlayManager.isOverlayVisible(OverlayType.MENU)) {
            return;
        }

        overlayManager.hideOverlay(OverlayType.MENU);
    }

    /**
     * The screen containing the main stage's top-left corner, or the primary screen if there is none.
     */
    private Screen getScreenForPrimaryStage() {
        double stageX = primaryStage.getX();
        double stageY = primaryStage.getY();
        // A 1x1 rectangle at the top-left corner; a stage whose corner lies off every screen
        // yields an empty list and the primary screen.
        List<Screen> screens = Screen.getScreensForRectangle(stageX, stageY, 1, 1);

        return screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
    }

    /**
     * Lets the two public JavaFX variants share one body while each supplies its own RemoteView
     * constructor.
     */
    @FunctionalInterface
    private interface RemoteViewFactory {
        RemoteView create(
                Stage stage,
                Consumer<RemoteView> closeEvent,
                Runnable disconnectedMessageHandler,
                ScreenInfoModel screenInfoModel
        );
    }

    /**
     * Lets the address and game-launch native variants share one body.
     */
    @FunctionalInterface
    private interface NativeRendererViewFactory {
        NativeRendererView create(
                boolean fullScreen,
                boolean borderlessFullScreen,
                Consumer<NativeRendererView> closeHandler,
                Runnable readyHandler,
                Runnable disconnectedMessageHandler,
                ScreenInfoModel screenInfoModel
        );
    }

    /**
     * Publishes the dialog data first and then shows the dialog overlay; the single button's
     * action is empty.
     */
    private void showRendererErrorDialog() {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "videoRendererErrorTitle",
                "videoRendererErrorSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {}),
                null,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void showDisconnectingOverlay(PSRegistrationModel psRegistrationModel) {
        // The console id comes from AppUtil, so the overlay is keyed by console rather than by
        // view.
        DisconnectingConsoleManager.getInstance().startForConsole(AppUtil.getConsoleId(psRegistrationModel));
    }

    /**
     * A null caller is ignored, as for launch requests that have no caller view.
     */
    private static void setCallerViewDisabled(Node callerView, boolean disabled) {
        if (callerView == null) {
            return;
        }

        callerView.setDisable(disabled);
    }

    /**
     * True while any NativeRendererView is a child of the root pane; false before initialize or
     * without a root view.
     */
    public boolean isStreamViewAttached() {
        if (main == null) return false;
        Pane rootView = main.getRootView();
        if (rootView == null) return false;

        return rootView.getChildren()
                .stream()
                .anyMatch(node -> node instanceof NativeRendererView);
    }

    private static void removeNativeRendererViews(Pane rootView) {
        // Removes every NativeRendererView child, whichever stream added it.
        rootView.getChildren().removeIf(node -> node instanceof NativeRendererView);
    }
}
