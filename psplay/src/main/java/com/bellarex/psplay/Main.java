/*
 * Starts the JavaFX application and sends each launch either to DirectStreamCoordinator
 * (direct-stream or rejected requests) or to the normal windowed UI. The normal UI is a StackPane
 * root that holds the home view at first; the other overlay views are appended once the window is
 * shown and then registered with OverlayManager. A gamepad consumer compares successive controller
 * snapshots to find new button presses and stick deflections, and posts the resulting navigation
 * to the FX thread. The theme is resolved from the OS dark setting and the user preference. stop()
 * releases resources and counts down a latch that awaitShutdown waits on.
 */
package com.bellarex.psplay;

import com.bellarex.psplay.data.FirmwareWarning;
import com.bellarex.psplay.gamepad.GamepadEventListener;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.integration.IntegrationStatusExport;
import com.bellarex.psplay.launch.AotTrainingRun;
import com.bellarex.psplay.launch.ApplicationLaunchRequest;
import com.bellarex.psplay.launch.DirectStreamCoordinator;
import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.psplay.launch.LaunchRequestHandoffWatcher;
import com.bellarex.psplay.launch.LaunchRequestStreamStarter;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.Theme;
import com.bellarex.psplay.system.AsyncRecordingAppDetector;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.system.WifiAccessPointLock;
import com.bellarex.psplay.ui.component.CustomScrollPane;
import com.bellarex.psplay.ui.component.RecentlyPlayedGamesManager;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayElementInfo;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.theme.ThemeChangeListener;
import com.bellarex.psplay.ui.theme.ThemeManager;
import com.bellarex.psplay.ui.view.about.AboutView;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.dialog.DialogView;
import com.bellarex.psplay.ui.view.editprofiles.EditProfilesView;
import com.bellarex.psplay.ui.view.home.HomeView;
import com.bellarex.psplay.ui.view.keyboard.KeyboardView;
import com.bellarex.psplay.ui.view.loading.LoadingView;
import com.bellarex.psplay.ui.view.menu.MenuView;
import com.bellarex.psplay.ui.view.portmapping.PortMappingView;
import com.bellarex.psplay.ui.view.register.RegisterView;
import com.bellarex.psplay.ui.view.remote.NativeRendererView;
import com.bellarex.psplay.ui.view.setting.SettingView;
import com.bellarex.psplay.ui.view.toast.ToastView;
import com.bellarex.psplay.ui.view.ui.UiView;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.DirectoryUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.GlfwWindowUtil;
import com.bellarex.psplay.util.PlaceboLibUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.SingleInstanceUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.util.TempDirLibUtil;
import com.bellarex.psplay.util.WindowUtil;
import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.env.EnvVariableManager;
import com.bellarex.streamutils.macos.MacOSThemeManager;
import com.bellarex.streamutils.windows.WindowsThemeManager;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;
import com.sun.javafx.application.LauncherImpl;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

import oshi.PlatformEnum;
import oshi.SystemInfo;

/**
 * Registers itself as gamepad, theme and mouse-mode listener. Gamepad connection callbacks are
 * moved to the FX thread with Platform.runLater before they touch any node, and the OS theme
 * callback is handled on the FX thread too.
 */
public class Main extends Application implements GamepadEventListener, ThemeChangeListener, MouseModeManager.MouseModeListener {

    /**
     * Assigned at the very start of start() and null before it. Static so that other classes and
     * the Windows title-bar code can reach the stage without an instance.
     */
    private static Stage MAIN_STAGE;

    // region UI
    private StackPane rootView;
    /**
     * Created only on the normal UI path. The direct-stream path leaves it null, which is why
     * several handlers check it first.
     */
    private HomeView homeView;
    /**
     * This and the other overlay views stay null until initPXPlayUi runs, and they remain null if
     * their constructor throws.
     */
    private RegisterView registerView;
    private PortMappingView portMappingView;
    private AboutView aboutView;
    private SettingView settingView;
    private EditProfilesView editProfilesView;
    private MenuView menuView;
    private LoadingView loadingView;
    private DialogView dialogView;
    private ToastView toastView;
    private UiView uiView;
    private KeyboardView keyboardView;
    // endregion

    public static final PlatformEnum CURRENT_PLATFORM = SystemInfo.getCurrentPlatform();

    // region Main stage Helpers
    private static final int MIN_WIDTH = 900;
    /**
     * Used both as the stage's minimum size and as the initial size of the Scene built in
     * initPrimaryStage.
     */
    private static final int MIN_HEIGHT = 600;
    /**
     * Applied only when the primary screen is at least this large. A 1366x768 screen gets
     * 1280x720; a 1280x700 screen keeps the default size.
     */
    private static final int PREF_WIDTH = 1280;
    private static final int PREF_HEIGHT = 720;
    /**
     * Resolved relative to Main's package through getClass().getResource; requireNonNull makes a
     * missing stylesheet fail initRootView.
     */
    private static final String MAIN_CSS_FILE = "AppStyle.css";
    private static final String ROOT_CLASS = "rootView";
    // endregion

    // region Streaming Helpers
    private PSConnectionHandler connectionHandler;
    // endregion

    // region App Status Helpers
    private volatile boolean isMainWindowInvisible = false; // Set while the main window is iconified
    /**
     * Set first thing in stop(). Deferred runnables and the gamepad starter thread check it so
     * that late callbacks do nothing after shutdown began.
     */
    private volatile boolean isApplicationClosed = false;
    /**
     * Count of one, counted down only in stop()'s finally block, so awaitShutdown returns true
     * even when a cleanup step threw.
     */
    private static final CountDownLatch SHUTDOWN_COMPLETED = new CountDownLatch(1);
    /**
     * Five seconds, the delay before the system-info logger thread writes its entry.
     */
    private static final long SYSTEM_INFO_DELAY_IN_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Set when the exit dialog is published and cleared only by its "no" button. Together with a
     * visible dialog it blocks a second close request.
     */
    private boolean closeDialogVisible = false;
    /**
     * Read once from preferences in initSharedServices and forced to false in Game Mode. It picks
     * the fullscreen path in handleFullscreenRequest and the UNDECORATED stage style.
     */
    private boolean startedInBorderlessFullscreenMode;
    /**
     * Keeps initPXPlayUi from adding a second set of views when more than one show path reaches
     * it.
     */
    private boolean isPXPlayUiCreated = false;
    // endregion

    // region Theme Helpers
    private ThemeManager themeManager;
    // endregion

    // region Gamepad Helpers
    private volatile GamepadManager gamepadManager;
    /**
     * Snapshot filled on every gamepad poll. Axis values are stored as whole percentages from -100
     * to 100.
     */
    private final ControllerRemoteState currentControllerState = new ControllerRemoteState();
    /**
     * Only its button mask is updated, and only when the mask changed, so each press is seen as a
     * change exactly once.
     */
    private final ControllerRemoteState lastControllerState = new ControllerRemoteState();
    /**
     * Reused buffer that GamepadUtil.getPressedDPadButtons fills with the D-pad buttons newly
     * pressed since the last mask.
     */
    private final List<ControllerButton> pressedDPadButtons = new ArrayList<>();
    private final CustomScrollPane.ScrollPaneTrampoline scrollPaneTrampoline = CustomScrollPane.ScrollPaneTrampoline.getInstance();
    /**
     * Shared by both scroll directions, so flipping the right stick does not bypass the scroll
     * timeout.
     */
    private long lastScrollTime = System.currentTimeMillis();
    // endregion

    // region Demo
    private boolean didShowDemoDialog = false;
    // endregion

    // region Joystick Navigation Delay Helpers
    private long lastNavigationTime = 0;
    /**
     * Set once the stick has been held past NAVIGATION_COOLDOWN_MS after the first event; after
     * that, repeats use the shorter timeout.
     */
    private boolean initialCooldownCompleted = false;
    /**
     * Marks that the current stick deflection already fired its immediate first event; reset when
     * the left stick returns to neutral.
     */
    private boolean firstEventTriggered = false;
    /**
     * Set by handleRemoteViewBackNavigation and cleared only when a later gamepad poll runs
     * through to the end of the handler. While set, the fullscreen button is ignored.
     */
    private boolean wasInitBackNavigationCall = false;
    /**
     * Volatile because it is set from outside through requestEditProfilesViewAfterStream and read
     * when back navigation from a stream happens.
     */
    private volatile boolean editProfilesViewRequestedAfterStream = false;
    /**
     * Toggled from outside through setAllowGamepadBackNavigation; while false, the back button
     * press is dropped in gamepadInputHandler.
     */
    private volatile boolean allowGamepadBackNavigation = true;
    /**
     * True during the five-second pause after starting in fullscreen. While true, hint changes are
     * stored in cachedFullscreenExitHint instead of being applied to the stage.
     */
    private boolean fullscreenExitHintTransitionRunning = false;
    /**
     * Holds the hint to apply once the startup pause ends. It starts with the macOS-specific text
     * on macOS and is replaced by gamepad connect and disconnect events.
     */
    private String cachedFullscreenExitHint = PlatformEnum.MACOS.equals(CURRENT_PLATFORM) ? LocalizationManager.getString("fullscreenExitHintMacOS") : LocalizationManager.getString("fullscreenExitHint");
    // endregion

    // region Start Status Helpers
    public static boolean APP_STATUS = true;

    /**
     * Set by resolveStartEnvironment from the XDG_CURRENT_DESKTOP value "gamescope".
     */
    public static boolean IS_IN_GAME_MODE = false;
    /**
     * True in Game Mode or when either gamepad-UI environment flag is set.
     */
    public static boolean IS_IN_BIG_PICTURE_MODE = false;
    /**
     * True in Game Mode or when any of the launch-related environment flags checked by
     * isSteamLaunchedProcess is set.
     */
    public static boolean IS_STARTED_BY_STEAM = false;

    /**
     * Stays null on Windows and macOS, and when loading fails. initRootView applies it as a font
     * family only when it is non-null.
     */
    private static Font LOADED_FONT = null;

    /**
     * The OS dark setting as last reported. On Linux it is derived from the preference instead, in
     * handleThemeChangeLinux.
     */
    private static volatile boolean IS_DARK_MODE = false;
    /**
     * The effective theme after the user preference is applied; this is the value isIsDarkMode
     * returns.
     */
    private static volatile boolean IS_CURRENT_THEME_DARK = false;
    /**
     * Written asynchronously by the recording-app detection callback, so it reads false until
     * detection reports.
     */
    private static boolean IS_BLACK_LISTED_RECORDING_APP_INSTALLED = false;

    /**
     * Static so that the title-bar padding is added to the views only once, even if the stage is
     * shown again.
     */
    private static boolean DID_APPLY_TOOLBAR_WINDOW_EFFECTS = false;
    /**
     * Height measured on macOS after the window is shown; zero until then and zero on other
     * platforms.
     */
    private static double CURRENT_MACOS_TITEL_BAR_HEIGHT = 0;
    // endregion

    // region Main
    public static void main(String[] args) {
        // Runs before launch so that LOADED_FONT is ready when initRootView builds the root style.
        loadFont();
        // splashScreenClass may return null, in which case no preloader class is handed to the
        // launcher.
        LauncherImpl.launchApplication(Main.class, splashScreenClass(args), args);
    }

    private static Class<? extends Preloader> splashScreenClass(String[] args) {
        // A request set on Launcher wins; otherwise the raw command-line arguments are parsed.
        // getLaunchRequest repeats this rule from inside the instance.
        ApplicationLaunchRequest requestFromLauncher = Launcher.getLaunchRequest();
        ApplicationLaunchRequest launchRequest = requestFromLauncher == null ? LaunchArgumentParser.parse(args) : requestFromLauncher;

        // Direct-stream and rejected launches never show the splash screen, whatever the
        // preference says.
        if (launchRequest.isDirectStream() || launchRequest.isRejected()) {
            return null;
        }

        return PreferenceManager.getInstance().isShowSplashScreen() ? com.bellarex.psplay.SplashScreen.class : null;
    }
    // endregion

    // region Getter
    public static Font getLoadedFont() {
        return LOADED_FONT;
    }

    public static boolean isBlackListedRecordingAppInstalled() {
        return IS_BLACK_LISTED_RECORDING_APP_INSTALLED;
    }

    public static boolean isIsDarkMode() {
        return IS_CURRENT_THEME_DARK;
    }

    public static double getCurrentTitelBarHeight() {
        return CURRENT_MACOS_TITEL_BAR_HEIGHT;
    }

    public static boolean isGameModeSession() {
        // Exact comparison, so any other desktop value, or an unset variable, yields false.
        return Objects.equals(EnvVariableManager.getEnv("XDG_CURRENT_DESKTOP"), "gamescope");
    }
    // endregion

    // region Application Start
    @Override
    public void start(Stage primaryStage) throws Exception {
        Logger.info("Start application");

        // Assigned before anything else so that getMainStage and the Windows title-bar handler can
        // see the stage during initialisation.
        MAIN_STAGE = primaryStage;

        // Runs for both launch kinds, so gamepad input, the connection service and host services
        // exist even on the direct-stream path.
        initSharedServices();

        ApplicationLaunchRequest launchRequest = getLaunchRequest();
        if (launchRequest.isRejected() || launchRequest.isDirectStream()) {
            // Rejected and direct stream launches are handled by the coordinator instead of the normal UI
            DirectStreamCoordinator.startFor(launchRequest, primaryStage);
            return;
        }

        startNormalUi(primaryStage);
    }

    private void initSharedServices() {
        // Disposed in stop(); whether dispose returns true decides which closing message is
        // logged.
        connectionHandler = ConnectionServiceBuilder.buildConnectionService();
        // Must be read before resolveStartEnvironment, which may override it to false in Game
        // Mode.
        startedInBorderlessFullscreenMode = PreferenceManager.getInstance().useBorderlessFullscreenMode();
        themeManager = ThemeManager.getInstance();

        // Sets the static theme flags before any view exists, so views built later can query
        // isIsDarkMode.
        resolveCurrentTheme();
        resolveStartEnvironment();

        PlaceboLibUtil.setUpAsync();

        // Runs asynchronously; until it reports, isBlackListedRecordingAppInstalled returns false.
        performRecordingAppDetection();
        initGamepadManager();
        initHostServices();
    }

    private void resolveStartEnvironment() {
        // Game Mode implies the other two flags. For example, XDG_CURRENT_DESKTOP=gamescope with
        // no other variables makes all three true.
        IS_IN_GAME_MODE = isGameModeSession();
        IS_IN_BIG_PICTURE_MODE = IS_IN_GAME_MODE || isSteamGamepadUiSession();
        IS_STARTED_BY_STEAM = IS_IN_GAME_MODE || isSteamLaunchedProcess();

        Logger.info(
            "PXPlay start environment, game mode: {}, big picture: {}, started by Steam: {}",
            IS_IN_GAME_MODE,
            IS_IN_BIG_PICTURE_MODE,
            IS_STARTED_BY_STEAM
        );

        if (!IS_IN_GAME_MODE) {
            return;
        }

        // Game Mode always starts in regular fullscreen, without borderless fullscreen
        Logger.info("PXPlay is launched in Game Mode");
        // The preference changes below are applied without saving, so the stored settings of a
        // normal desktop session are not overwritten.
        startedInBorderlessFullscreenMode = false;

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        preferenceManager.setStartInFullscreenWithoutSaving();
        preferenceManager.unsetUseBorderlessFullscreenWithoutSaving();
    }


    /**
     * On Linux IS_DARK_MODE is not read from the OS here and keeps its current value. Example:
     * macOS in dark mode with the AUTO preference gives dark; Windows in light mode with the DARK
     * preference gives dark; Linux with AUTO always gives light.
     */
    private static void resolveCurrentTheme() {
        // Resolve the initial theme
        if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
            IS_DARK_MODE = MacOSThemeManager.isDarkMode();
        } else if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM)) {
            IS_DARK_MODE = WindowsThemeManager.isDarkMode();
        }

        Theme appTheme = PreferenceManager.getInstance().getAppTheme();
        if (Objects.equals(Theme.DARK, appTheme)) {
            IS_CURRENT_THEME_DARK = true;
        } else if (Objects.equals(Theme.LIGHT, appTheme)) {
            IS_CURRENT_THEME_DARK = false;
        } else {
            // Linux always uses the light theme in auto mode
            IS_CURRENT_THEME_DARK =
                !PlatformEnum.LINUX.equals(CURRENT_PLATFORM) && IS_DARK_MODE;
        }
    }

    private ApplicationLaunchRequest getLaunchRequest() {
        ApplicationLaunchRequest launchRequest = Launcher.getLaunchRequest();
        // Uses getParameters because the main args are not passed to the instance.
        return launchRequest == null ? LaunchArgumentParser.parse(getRawParameters()) : launchRequest;
    }

    /**
     * Always returns a non-null array; empty when JavaFX supplies no parameters or reading them
     * throws.
     */
    private String[] getRawParameters() {
        try {
            Parameters parameters = getParameters();
            return parameters == null ? new String[0] : parameters.getRaw().toArray(new String[0]);
        } catch (Exception e) {
            Logger.warn(e, "Could not read the arguments this process was started with");
            return new String[0];
        }
    }

    /**
     * Order matters: rootView must exist before initPrimaryStage wraps it in a Scene, and the home
     * view becomes the first, bottom-most child of the StackPane. The other overlays are appended
     * on top of it later, when the window is shown.
     */
    private void startNormalUi(Stage primaryStage) {
        initRootView(primaryStage);
        initAppIcon(primaryStage);
        initPrimaryStageSize(primaryStage);
        initPrimaryStage(primaryStage);
        initStageManager(primaryStage);

        // Called before initRefreshPsnTokens, whose callback for the selected account calls
        // refresh on the same manager.
        RecentlyPlayedGamesManager.getInstance().prepareForRefresh();

        initHomeView();

        initRefreshPsnTokens();
        initStartUpMessages();
        LocalNetworkAccessHint.install();

        // This step shows the stage, directly or through the splash preloader, so it comes after
        // all stage setup.
        initSplashScreenNotifier(primaryStage);

        // Hand each incoming launch request over to the stream starter
        LaunchRequestHandoffWatcher.start(LaunchRequestStreamStarter::start);
    }

    private void initAppIcon(Stage primaryStage) {
        AppUtil.setAppIconToStage(primaryStage);
    }
    // endregion

    // region Application Close
    @Override
    public void stop() {
        Logger.info("Close application");
        isApplicationClosed = true;

        try {
            // The first cleanup step; the remaining steps follow in order inside the same try
            // block.
            WifiAccessPointLock.getInstance().releaseAfterStream();

            // Stop the launch request watcher so no new stream request is handed over
            LaunchRequestHandoffWatcher.stop();

            // A null handler counts as a successful dispose. The result is kept until the end so
            // that only the log message depends on it.
            boolean wasDisposedSuccessfully = connectionHandler == null || connectionHandler.dispose();
            connectionHandler = null;
            // Application.stop runs on the FX thread, so the gamepad manager is normally closed
            // right here instead of being deferred.
            stopGamepadManager();

            if (themeManager != null) {
                themeManager.removeThemeChangeListener(this);
            }
            if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM)) {
                WindowsThemeManager.stopListeningForThemeChanges();
            }
            // Null on the direct-stream path, where no home view is created.
            if (homeView != null) {
                homeView.dispose();
            }
            MouseModeManager.getInstance().removeListener(this);

            // Save current monitor information before closing the app
            saveCurrentActiveScreen();

            // Clean up the consistency certificate directory in the temp dir
            TempDirLibUtil.cleanupConsistencyCertDir();

            // Remove GLFW Resources
            GlfwWindowUtil.performGlfwTerminate();

            // Release the single-instance lock
            SingleInstanceUtil.releaseLock();

            // Only the log level and message differ; the cleanup itself has already run either
            // way.
            if (!wasDisposedSuccessfully) {
                Logger.warn("[FAILED: CLOSING EVENT]: Closed application not successfully");
            } else {
                Logger.info("[SUCCESSFUL: CLOSING EVENT]: Closed application successfully");
            }
        } finally {
            // Released in finally so that awaitShutdown returns even when a cleanup step above
            // throws.
            SHUTDOWN_COMPLETED.countDown();
        }
    }

    /**
     * Waits until {@link #stop()} has completed or the timeout has elapsed.
     */
    public static boolean awaitShutdown(long timeoutInMs) {
        // Returns false on timeout, or on interruption, in which case the thread's interrupt flag
        // is set again for the caller.
        try {
            return SHUTDOWN_COMPLETED.await(timeoutInMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
    // endregion

    @Override
    public void onMouseModeChange(boolean value) {
        handleMouseModeState(value);
    }

    // region Home View Navigation
    public void handleRemoteViewForwardNavigation() {
        // Does nothing after shutdown began, or on the direct-stream path, where homeView is null.
        if (isApplicationClosed || homeView == null) {
            return;
        }

        homeView.scrollContentToTopForStream();
    }

    public void requestEditProfilesViewAfterStream() {
        editProfilesViewRequestedAfterStream = true;
    }

    /**
     * Called when a stream view is left. It reinstalls this class's handler as the gamepad input
     * handler, refreshes the home view's recently played entry, refreshes the recently played list
     * only when the console reports isPS5(), and then shows a pending edit-profiles request.
     */
    public void handleRemoteViewBackNavigation(PSRegistrationModel streamedConsole) {
        if (isApplicationClosed) {
            return;
        }

        // Suppresses the fullscreen button until a later gamepad poll reaches the end of
        // gamepadInputHandler, so the button press that ended the stream does not also toggle
        // fullscreen.
        wasInitBackNavigationCall = true;
        GamepadManager currentGamepadManager = GamepadManager.getInstance();
        if (currentGamepadManager != null) {
            currentGamepadManager.setGamepadInputHandler(gamepadInputHandler);
        }

        if (homeView != null) {
            homeView.refreshRecentPlayedGameAfterStream(streamedConsole);
        }

        if (streamedConsole != null && streamedConsole.isPS5()) {
            RecentlyPlayedGamesManager.getInstance().refreshAfterStream();
        }

        handleRequestedEditProfilesView();
    }
    // endregion

    // region Getter
    public static Stage getMainStage() {
        return MAIN_STAGE;
    }

    public Pane getRootView() {
        return rootView;
    }

    /**
     * Index at which views created on demand are inserted so that they sit beneath the loading
     * view. With every view created, loading is the eighth child, so this returns 7. If the
     * loading view is absent, the index is the end of the child list.
     */
    public int getOnDemandViewIndex() {
        int loadingViewIndex = rootView.getChildren().indexOf(loadingView);
        return loadingViewIndex < 0 ? rootView.getChildren().size() : loadingViewIndex;
    }

    public Consumer<ControllerIndex> getGamepadInputHandler() {
        return gamepadInputHandler;
    }

    public void setAllowGamepadBackNavigation(boolean value) {
        allowGamepadBackNavigation = value;
    }
    // endregion

    // region Event Listener
    @Override
    public void onThemeChanged() {
        handleThemeChange();
    }

    @Override
    public void onGamepadConnected() {
        // GamepadManager callbacks can arrive off the FX thread, so the style and hint changes are
        // posted with runLater.
        Platform.runLater(() -> handleGamepadConnectionState(true));
    }

    @Override
    public void onGamepadDisconnected() {
        Platform.runLater(() -> handleGamepadConnectionState(false));
    }

    private void handleGamepadConnectionState(boolean connected) {
        // Null on the direct-stream path, where no root view or main-window hint exists to update.
        if (rootView == null) {
            return;
        }

        String exitHint = LocalizationManager.getString(connected ? "fullscreenExitHintGamepad" : "fullscreenExitHint");

        // During the startup pause the hint is only cached; the pause's finish handler applies the
        // latest cached value.
        if (fullscreenExitHintTransitionRunning) {
            cachedFullscreenExitHint = exitHint;
        } else {
            MAIN_STAGE.setFullScreenExitHint(exitHint);
        }

        if (connected) {
            rootView.getStyleClass().add("controllerConnected");
        } else {
            // removeAll clears every copy of the class, including duplicates left by repeated
            // connect events.
            rootView.getStyleClass().removeAll("controllerConnected");
        }
    }
    // endregion

    // region Handle Overlay Events
    public void handleCloseDialogEvent() {
        if (isApplicationClosed) {
            return;
        }
        if (!MAIN_STAGE.isShowing()) {
            return;
        }
        if (!OverlayManager.getInstance().isOverlayVisible(OverlayType.DIALOG)) {
            return;
        }

        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
    }

    /**
     * Guards run in a fixed order: an exit dialog already open, shutdown, no root, hidden window,
     * a visible loading overlay or any visible dialog each stop the request. UI and keyboard
     * overlays are closed before the exit dialog is shown.
     */
    private void handleCloseActionButtonEvent() {
        if (closeDialogVisible && OverlayManager.getInstance().isOverlayVisible(OverlayType.DIALOG)) {
            return;
        }

        if (isApplicationClosed) {
            return;
        }
        if (rootView == null) {
            return;
        }
        if (!MAIN_STAGE.isShowing()) {
            return;
        }
        if (OverlayManager.getInstance().isOverlayVisible(OverlayType.LOADING)) {
            return;
        }
        if (OverlayManager.getInstance().isOverlayVisible(OverlayType.DIALOG)) {
            return;
        }
        if (OverlayManager.getInstance().isOverlayVisible(OverlayType.UI)) {
            OverlayManager.getInstance().hideOverlay(OverlayType.UI);
        }
        if (OverlayManager.getInstance().isOverlayVisible(OverlayType.KEYBOARD)) {
            OverlayManager.getInstance().hideOverlay(OverlayType.KEYBOARD);
        }

        // A running stream is closed instead of asking to exit the app
        Optional<Node> nativeRendererView = rootView
                .getChildren()
                .stream()
                .filter(node -> node instanceof NativeRendererView)
                .findFirst();
        // Only the first NativeRendererView child is closed, and the exit dialog is not shown on
        // that press.
        if (nativeRendererView.isPresent()) {
            ((NativeRendererView) nativeRendererView.get()).closeFromOutside();
            return;
        }

        // Set before the dialog is published, so another close press while it is visible returns
        // at the first guard.
        closeDialogVisible = true;
        DialogDataTrampoline.getInstance().publishData(
            new DialogDataTrampoline.DialogData(
                "exitPSPlayTitle",
                "exitPSPlaySummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    // On macOS the window leaves fullscreen first, and exit is queued with
                    // runLater so that it runs after this handler has returned.
                    if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
                        Stage primaryStage = StageManager
                                .getInstance()
                                .getPrimaryStage();
                        if (primaryStage != null && primaryStage.isFullScreen()) {
                            primaryStage.setFullScreen(false);
                        }
                        Platform.runLater(Platform::exit);
                    } else {
                        Platform.exit();
                    }
                }),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> closeDialogVisible = false),
                DialogDataTrampoline.DialogData.DialogHeight.SMALL
            )
        );
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * The request is consumed once: the flag is cleared before the overlay is queued, so a second
     * back navigation does not reopen it.
     */
    private void handleRequestedEditProfilesView() {
        if (!editProfilesViewRequestedAfterStream) {
            return;
        }

        editProfilesViewRequestedAfterStream = false;
        Platform.runLater(() -> OverlayManager.getInstance().showOverlay(OverlayType.EDIT_PROFILES));
    }
    // endregion

    // region UI Event Handler
    private final Consumer<ControllerIndex> gamepadInputHandler = controllerIndex -> {
        // Each call samples one controller. Nothing happens while the main window is iconified.
        // New button presses are found by comparing the mask with the previous one, and stick
        // positions drive scrolling and navigation. A ControllerUnpluggedException ends the poll
        // silently, and so does either early return, which skips the reset of
        // wasInitBackNavigationCall at the end.
        try {
            if (isMainWindowInvisible) {
                return;
            }

            // get current state
            currentControllerState.buttons = GamepadUtil.getButtonStateFast(controllerIndex);
            // Axis floats are scaled to whole percentages: a reading of 0.47 becomes 47 and is
            // then compared with MIN_JOYSTICK_DISTANCE.
            currentControllerState.leftX = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTX) * 100.0f);
            currentControllerState.leftY = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTY) * 100.0f);
            currentControllerState.rightY = (int) (controllerIndex.getAxisStateFast(ControllerAxis.RIGHTY) * 100.0f);

            // Buttons are examined only when the mask changed, so a held button fires once and
            // does not fire on every poll.
            if (currentControllerState.buttons != lastControllerState.buttons) {
                GamepadUtil.getPressedDPadButtons(currentControllerState.buttons, lastControllerState.buttons, pressedDPadButtons);

                boolean confirmActionButtonPressed = GamepadUtil.isConfirmActionButtonPressed(currentControllerState.buttons, lastControllerState.buttons);
                boolean backActionButtonPressed = GamepadUtil.isBackActionButtonPressed(currentControllerState.buttons, lastControllerState.buttons);
                boolean fullscreenActionButtonPressed = GamepadUtil.isFullscreenActionButtonPressed(currentControllerState.buttons, lastControllerState.buttons);
                boolean closeActionButtonPressed = GamepadUtil.isCloseActionButtonPressed(currentControllerState.buttons, lastControllerState.buttons);

                // Each newly pressed D-pad button gets its own runLater task; the loop variable is
                // captured per iteration.
                for (ControllerButton dPadButton : pressedDPadButtons) {
                    Platform.runLater(() -> GamepadUtil.handleDPadButtonEvent(dPadButton));
                }

                if (confirmActionButtonPressed) {
                    Platform.runLater(GamepadUtil::handleConfirmActionButtonEvent);
                }

                if (backActionButtonPressed && allowGamepadBackNavigation) {
                    Platform.runLater(GamepadUtil::handleBackActionButtonEvent);
                }

                // Ignored right after a return from a stream; see wasInitBackNavigationCall.
                if (fullscreenActionButtonPressed && !wasInitBackNavigationCall) {
                    Platform.runLater(GamepadUtil::handleFullscreenActionButtonEvent);
                }

                if (closeActionButtonPressed) {
                    Platform.runLater(this::handleCloseActionButtonEvent);
                }

                // Updated only after every press check above has compared against the old mask.
                lastControllerState.buttons = currentControllerState.buttons;
            }

            // While the UI overlay is visible the sticks do nothing, but the button presses above
            // were already dispatched.
            if (OverlayManager.getInstance().isOverlayVisible(OverlayType.UI)) {
                return;
            }

            long currentTime = System.currentTimeMillis();

            // A positive rightY, meaning the stick is pushed down, scrolls down. One timestamp
            // throttles both directions to one event per MIN_SCROLL_EVENT_TIMEOUT_MS.
            if (currentControllerState.rightY > GamepadUtil.MIN_JOYSTICK_DISTANCE) {
                if (currentTime - lastScrollTime >= GamepadUtil.MIN_SCROLL_EVENT_TIMEOUT_MS) {
                    Platform.runLater(() -> handleScrollEvent(true));
                    lastScrollTime = currentTime;
                }
            } else if (currentControllerState.rightY < -GamepadUtil.MIN_JOYSTICK_DISTANCE) {
                if (currentTime - lastScrollTime >= GamepadUtil.MIN_SCROLL_EVENT_TIMEOUT_MS) {
                    Platform.runLater(() -> handleScrollEvent(false));
                    lastScrollTime = currentTime;
                }
            }

            handleJoystickNavigation(currentTime);

        } catch (ControllerUnpluggedException ignored) {
            // ignored
        }

        // Reached only when neither early return above was taken.
        wasInitBackNavigationCall = false;
    };
    // endregion

    // region Event Handler
    private void handleScrollEvent(boolean scrollDown) {
        scrollPaneTrampoline.notifyToScroll(scrollDown);
    }

    /**
     * The horizontal axis is checked first, so a diagonal beyond the threshold on both axes
     * navigates left or right. Negative leftY means up. Only a neutral stick resets the repeat
     * state, so changing direction while deflected keeps the current repeat phase.
     */
    private void handleJoystickNavigation(long currentTime) {
        if (currentControllerState.leftX < -GamepadUtil.MIN_JOYSTICK_DISTANCE) {
            handleNavigation(currentTime, GamepadUtil::handleLeftNavigation);
        } else if (currentControllerState.leftX > GamepadUtil.MIN_JOYSTICK_DISTANCE) {
            handleNavigation(currentTime, GamepadUtil::handleRightNavigation);
        } else if (currentControllerState.leftY < -GamepadUtil.MIN_JOYSTICK_DISTANCE) {
            handleNavigation(currentTime, GamepadUtil::handleUpNavigation);
        } else if (currentControllerState.leftY > GamepadUtil.MIN_JOYSTICK_DISTANCE) {
            handleNavigation(currentTime, GamepadUtil::handleDownNavigation);
        } else {
            initialCooldownCompleted = false;
            firstEventTriggered = false;
            lastNavigationTime = currentTime;
        }
    }

    /**
     * Implements the repeat rhythm: the first deflection fires at once, then nothing fires until
     * NAVIGATION_COOLDOWN_MS has passed, then events repeat every MIN_NAVIGATION_EVENT_TIMEOUT_MS.
     * If these were 400 and 150 ms, holding from t=0 fires at 0; the first poll at or after 400
     * only marks the cooldown as done; the next event fires at the first poll at or after 550.
     */
    private void handleNavigation(long currentTime, Runnable runnable) {
        if (!firstEventTriggered) {
            Platform.runLater(runnable);
            lastNavigationTime = currentTime;
            firstEventTriggered = true;
        } else if (!initialCooldownCompleted) {
            if (currentTime - lastNavigationTime >= GamepadUtil.NAVIGATION_COOLDOWN_MS) {
                initialCooldownCompleted = true;
                lastNavigationTime = currentTime;
            }
        } else if (currentTime - lastNavigationTime >= GamepadUtil.MIN_NAVIGATION_EVENT_TIMEOUT_MS) {
            Platform.runLater(runnable);
            lastNavigationTime = currentTime;
        }
    }

    private static boolean isSteamGamepadUiSession() {
        // Either of the two gamepad-UI flags is enough; the flags use the same value rules as
        // isEnvironmentFlagSet.
        return isEnvironmentFlagSet("SteamGamepadUI") || isEnvironmentFlagSet("SteamTenfoot");
    }

    private static boolean isSteamLaunchedProcess() {
        return isEnvironmentFlagSet("SteamGameId")
                || isEnvironmentFlagSet("SteamOverlayGameId")
                || isEnvironmentFlagSet("SteamAppId")
                || isEnvironmentFlagSet("SteamClientLaunch");
    }

    /**
     * Unset, blank and "0" (after trimming) count as not set. For example " 0 " is false, while
     * "1" and "false" are both true.
     */
    private static boolean isEnvironmentFlagSet(String name) {
        String value = EnvVariableManager.getEnv(name);
        return value != null && !value.isBlank() && !"0".equals(value.trim());
    }

    private static void logMainWindowShown() {
        // The process start instant can be unavailable, in which case only the plain message is
        // logged. The elapsed time compares it with the wall clock.
        Optional<Instant> processStart = ProcessHandle.current().info().startInstant();
        if (processStart.isEmpty()) {
            Logger.info("The main window is on the screen");
            return;
        }

        Logger.info(
            "The main window is on the screen, {} ms after the process started",
            System.currentTimeMillis() - processStart.get().toEpochMilli()
        );
    }
    // endregion

    // region Demo Helpers
    private static void loadFont() {
        // The bundled font is only loaded on platforms other than Windows and macOS
        if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
            return;
        }

        // A missing resource or a null Font is logged, and LOADED_FONT stays null. Size 10 affects
        // only the returned Font; initRootView uses only its family name.
        try {
            String fontPath = getFontPath();
            URL resource = Main.class.getResource(fontPath);

            if (resource != null) {
                Font font = Font.loadFont(resource.toExternalForm(), 10);

                if (font == null) {
                    Logger.warn("Font loaded but returned null: " + fontPath);
                    return;
                }

                LOADED_FONT = font;
                return;
            }

            Logger.warn("Font resource not found: " + fontPath);
        } catch (Exception e) {
            Logger.error("Could not load font", e);
        }
    }

    @NotNull
    private static String getFontPath() {
        // Exact tag matches only; both hyphen and underscore script forms are listed. For example
        // "zh_Hant" picks the TC file, while "ja-JP" or "en-US" fall to the default file.
        return switch (LocalizationManager.getCurrentLocaleLanguageTag()) {
            case "zh-CN", "zh_Hans" -> "font/NotoSansSC-Regular.ttf";
            case "zh-TW", "zh_Hant" -> "font/NotoSansTC-Regular.ttf";
            case "ja" -> "font/NotoSansJP-Regular.ttf";
            case "ko" -> "font/NotoSansKR-Regular.ttf";
            default -> "font/NotoSans-Regular.ttf";
        };
    }

    /**
     * Reached from the Windows and Linux onShown paths and from the macOS splash pause; the flag
     * keeps it to one display per run. The second button opens a web page in the default browser.
     */
    private void showDemoDialog() {
        if (didShowDemoDialog) {
            return;
        }

        didShowDemoDialog = true;
        DialogDataTrampoline.getInstance().publishData(
            new DialogDataTrampoline.DialogData(
                "welcomeDemoTitle",
                "welcomeDemoSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {}),
                new DialogDataTrampoline.DialogData.DialogButtonData(
                    "purchaseLicense",
                    () -> BrowserUtil.openUrlInDefaultBrowser("https://vendor.example/shop-list-ns.html")
                ),
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
            )
        );
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }
    // endregion

    private void handleStartUpMessageResults(String versionCode, String ps5Result, String ps4Result) {
        // Only the exact string "1" counts as a warning; the caller has already dropped null
        // results.
        boolean wasThereAPS5Warning = ps5Result.equals("1");
        boolean wasThereAPS4Warning = ps4Result.equals("1");

        // With a warning, the version check is deferred until the warning dialog's ok button is
        // pressed.
        FirmwareWarning firmwareWarning = getFirmwareWarning(wasThereAPS5Warning, wasThereAPS4Warning);

        if (Objects.equals(FirmwareWarning.NONE, firmwareWarning)) {
            handleVersionContent(versionCode);
            return;
        }

        handleFirmwareWarning(firmwareWarning, versionCode);
    }

    private void handleFirmwareWarning(FirmwareWarning firmwareWarning, String versionCode) {
        String message = firmwareWarning.getMessage();
        DialogDataTrampoline.getInstance().publishData(
            new DialogDataTrampoline.DialogData(
                "pswarningMessageTitle",
                "pswarningMessage",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> Platform.runLater(() -> handleVersionContent(versionCode))),
                null,
                new String[]{message},
                new String[]{message},
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
            )
        );

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Maps the two flags to one value: both true gives PS5_PS4, one true gives PS5 or PS4, and
     * neither gives NONE.
     */
    private FirmwareWarning getFirmwareWarning(boolean wasThereAPS5Warning, boolean wasThereAPS4Warning) {
        FirmwareWarning result = FirmwareWarning.NONE;

        if (!wasThereAPS5Warning && !wasThereAPS4Warning) {
            return result;
        }

        if (wasThereAPS5Warning && wasThereAPS4Warning) {
            result = FirmwareWarning.PS5_PS4;
        } else if (wasThereAPS5Warning) {
            result = FirmwareWarning.PS5;
        } else {
            result = FirmwareWarning.PS4;
        }

        return result;
    }

    /**
     * A new version code is stored; an unchanged one is left as it is. For example, stored "41"
     * and received "42" stores "42". In both cases the first console widget is focused only once
     * the rename hint has been shown. Relies on homeView, which exists on this normal-UI-only
     * path.
     */
    private void handleVersionContent(String versionCode) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        String recentVersionCode =PreferenceManager.getInstance().getVersionCodeCheck();

        if (Objects.equals(versionCode, recentVersionCode)) {
            if (preferenceManager.wasRenameHintAlreadyShown()) {
                homeView.tryToFocusFirstConsoleWidgetElement();
            }
            return;
        }
        preferenceManager.updateVersionCodeCheck(versionCode);

        if (preferenceManager.wasRenameHintAlreadyShown()) {
            homeView.tryToFocusFirstConsoleWidgetElement();
        }
    }

    /**
     * Adding is guarded against duplicates; removeAll clears any copies left behind.
     */
    private void handleMouseModeState(boolean mouseModeEnabled) {
        if (mouseModeEnabled) {
            if (rootView.getStyleClass().contains("mouseMode")) {
                return;
            }

            rootView.getStyleClass().add("mouseMode");
        } else {
            rootView.getStyleClass().removeAll("mouseMode");
        }
    }

    // region Init
    private void initHostServices() {
        // Both utilities receive the same HostServices so they can open pages and folders through
        // JavaFX.
        HostServices hostServices = getHostServices();
        BrowserUtil.setHostServices(hostServices);
        DirectoryUtil.setHostServices(hostServices);
    }

    /**
     * Builds the root's style: the font family inline, mouse mode as the opposite of handheld
     * mode, and per-platform classes. On macOS and Windows the OS dark setting is read and applied
     * at once. The OS theme listener is registered only after a runLater nested in another
     * runLater, and is skipped if shutdown has already begun.
     */
    private void initRootView(Stage primaryStage) {
        rootView = new StackPane();
        rootView.getStyleClass().add(ROOT_CLASS);

        if (LOADED_FONT != null) {
            rootView.setStyle("-fx-font-family: '" + LOADED_FONT.getName() + "';");
        }

        if (AppUtil.useNotBoldUiStyle()) {
            rootView.getStyleClass().add("notBold");
        }

        MouseModeManager mouseModeManager = MouseModeManager.getInstance();
        boolean useMouseMode = !PreferenceManager.getInstance().useHandheldMode();
        handleMouseModeState(useMouseMode);
        mouseModeManager.setMouseModeEnabled(useMouseMode);
        mouseModeManager.addListener(this);

        if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
            rootView.getStyleClass().add("mac");

            IS_DARK_MODE = MacOSThemeManager.isDarkMode();
            // At this point MAIN_STAGE has no scene yet, so the Windows title-bar step inside
            // returns early; onShown applies it later.
            handleThemeChange();

            Platform.runLater(() -> Platform.runLater(() -> {
                if (isApplicationClosed) {
                    return;
                }

                MacOSThemeManager.setListener(this::onThemeChanged);
                MacOSThemeManager.startListeningForThemeChanges();
            }));
        } else if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM)) {
            rootView.getStyleClass().add("windows");

            IS_DARK_MODE = WindowsThemeManager.isDarkMode();
            handleThemeChange();

            Platform.runLater(() -> Platform.runLater(() -> {
                if (isApplicationClosed) {
                    return;
                }

                WindowsThemeManager.setListener(this::onThemeChanged);
                WindowsThemeManager.startListeningForThemeChanges();
            }));

            // The fullscreen style class is kept in sync with the stage on Windows only.
            primaryStage
                .fullScreenProperty()
                .addListener((observable, wasFullScreen, isFullScreen) -> {
                    if (isFullScreen) {
                        rootView.getStyleClass().add("fullscreen");
                    } else {
                        rootView.getStyleClass().removeAll("fullscreen");
                    }
                });

        } else if (PlatformEnum.LINUX.equals(CURRENT_PLATFORM)) {
            rootView.getStyleClass().add("linux");
            // Linux follows only the preference, with AUTO treated as light.
            handleThemeChangeLinux();
        }

        // Removed again in stop().
        themeManager.addThemeChangeListener(this);

        rootView
            .getStylesheets()
            .add(Objects.requireNonNull(getClass().getResource(MAIN_CSS_FILE)).toExternalForm());
    }

    private void initPrimaryStageSize(Stage primaryStage) {
        primaryStage.setMinWidth(MIN_WIDTH);
        primaryStage.setMinHeight(MIN_HEIGHT);

        // Use the preferred size only if the primary screen is large enough
        Screen primary = Screen.getPrimary();
        if (primary == null) {
            return;
        }

        Rectangle2D screenBounds = primary.getBounds();
        double width = screenBounds.getWidth();
        double height = screenBounds.getHeight();

        if (width < PREF_WIDTH || height < PREF_HEIGHT) {
            return;
        }

        primaryStage.setWidth(PREF_WIDTH);
        primaryStage.setHeight(PREF_HEIGHT);
    }

    private void initPrimaryStage(Stage primaryStage) {
        // The Scene starts at the minimum size; the fill colour is what shows behind the root.
        Scene scene = new Scene(rootView, MIN_WIDTH, MIN_HEIGHT);
        scene.setFill(Color.web("#1c1c1e"));

        primaryStage.setScene(scene);
        primaryStage.setTitle("PXPlay - Demo");

        // Feeds the iconified state to gamepadInputHandler, which ignores input while the window
        // is minimised.
        primaryStage.iconifiedProperty().addListener((observable, oldValue, newValue) -> isMainWindowInvisible = newValue);
        primaryStage.setFullScreenExitHint(cachedFullscreenExitHint);

        // F11 & F12 for fullscreen
        primaryStage.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // F11 and F12 both toggle fullscreen. Escape only closes a dialog in mouse mode but
            // asks to exit otherwise. Alt hides the current overlay.
            if (KeyCode.F11.equals(event.getCode())) {
                handleFullscreenRequest(primaryStage, !primaryStage.isFullScreen());
            } else if (KeyCode.F12.equals(event.getCode())) {
                handleFullscreenRequest(primaryStage, !primaryStage.isFullScreen());
            } else if (KeyCode.ESCAPE.equals(event.getCode())) {
                if (MouseModeManager.getInstance().isMouseModeEnabled()) {
                    handleCloseDialogEvent();
                } else {
                    handleCloseActionButtonEvent();
                }
            } else if (KeyCode.ALT.equals(event.getCode())) {
                OverlayManager.getInstance().hideCurrentOverlay();
            }
        });
        StageManager.getInstance().setPrimaryStagePositionToCenter(primaryStage);

        // Handheld devices on the approved list start maximised.
        if (SystemIdentifierUtil.isApprovedHandheld()) {
            primaryStage.setMaximized(true);
        }

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // Game Mode forces fullscreen even if the preference is off. initStyle must run before the
        // stage is first shown, which happens later in initSplashScreenNotifier.
        if (preferenceManager.isStartInFullscreen() || IS_IN_GAME_MODE) {
            if (startedInBorderlessFullscreenMode) {
                primaryStage.initStyle(StageStyle.UNDECORATED);
            }

            // Suppress the initial fullscreen hint and add the delay
            fullscreenExitHintTransitionRunning = true;
            primaryStage.setFullScreenExitHint("");
            handleFullscreenRequest(primaryStage, true);

            // After five seconds the latest cached hint is applied. It may differ from the startup
            // value if a gamepad connected or disconnected meanwhile.
            Platform.runLater(() -> {
                PauseTransition pause = new PauseTransition(Duration.seconds(5));
                pause.setOnFinished(event -> {
                    fullscreenExitHintTransitionRunning = false;
                    primaryStage.setFullScreenExitHint(cachedFullscreenExitHint);
                });
                pause.play();
            });
        }

        // On macOS without a valid native window handle the handler returns early, before the
        // views are created or the title bar is adjusted.
        primaryStage.setOnShown(event -> {
            if (isApplicationClosed) {
                return;
            }

            logMainWindowShown();

            if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
                long nsWindowHandle = WindowUtil.getNSWindowHandle(primaryStage);
                if (nsWindowHandle <= 0) {
                    return;
                }

                WindowUtil.applyUnifiedTitlebar(nsWindowHandle);
                initPXPlayUi();

                // The title-bar height is read one pulse later. The padding goes into a try block
                // because views whose init failed are null.
                Platform.runLater(() -> {
                    if (isApplicationClosed) {
                        return;
                    }

                    CURRENT_MACOS_TITEL_BAR_HEIGHT = WindowUtil.getWindowTitlebarHeight(nsWindowHandle);

                    if (!DID_APPLY_TOOLBAR_WINDOW_EFFECTS) {
                        try {
                            AppUtil.addTopPaddingToRegion(homeView, CURRENT_MACOS_TITEL_BAR_HEIGHT);
                            AppUtil.addTopPaddingToRegion(registerView, CURRENT_MACOS_TITEL_BAR_HEIGHT);
                            AppUtil.addTopPaddingToRegion(portMappingView, CURRENT_MACOS_TITEL_BAR_HEIGHT);
                            AppUtil.addTopPaddingToRegion(aboutView, CURRENT_MACOS_TITEL_BAR_HEIGHT);
                            AppUtil.addTopPaddingToRegion(editProfilesView, CURRENT_MACOS_TITEL_BAR_HEIGHT);
                            settingView.setTopPaddingToElements(CURRENT_MACOS_TITEL_BAR_HEIGHT);
                        } catch (Exception e) {
                            Logger.error(e, "Could not add the title bar padding to all views");
                        }
                    }
                    DID_APPLY_TOOLBAR_WINDOW_EFFECTS = true;
                });
            } else {
                // The scene now exists, so the Windows title-bar colour can be applied. Windows
                // creates the views one pulse later; Linux creates them immediately.
                handleWindowsWindowThemeChange();

                if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM)) {
                    Platform.runLater(() -> {
                        if (isApplicationClosed) {
                            return;
                        }

                        initPXPlayUi();
                        showDemoDialog();
                    });
                } else {
                    if (isApplicationClosed) {
                        return;
                    }

                    initPXPlayUi();
                    showDemoDialog();
                }
            }
        });
    }

    private void initStageManager(Stage primaryStage) {
        StageManager.getInstance().initialize(primaryStage, this);
    }

    private void initHomeView() {
        // The home view is the first child, so it stays beneath every overlay appended later.
        homeView = new HomeView();
        rootView.getChildren().add(homeView);
    }

    /**
     * Child order sets stacking order in the StackPane: later views lie on top, so the keyboard
     * view is uppermost. getOnDemandViewIndex relies on the loading view's position in this order.
     */
    private void initPXPlayUi() {
        // Guard against creating the views more than once
        if (isPXPlayUiCreated) {
            return;
        }
        isPXPlayUiCreated = true;

        // A view that fails to initialize is skipped, so the home view stays usable
        initView(this::initRegisterView, "register");
        initView(this::initPortMapperView, "port mapping");
        initView(this::initAboutView, "about");
        initView(this::initSettingView, "setting");
        initView(this::initEditProfilesView, "edit profiles");
        initView(this::initMenuView, "menu");
        initView(this::initLoadingView, "loading");
        initView(this::initDialogView, "dialog");
        initView(this::initToastView, "toast");
        initView(this::initUiView, "ui");
        initView(this::initKeyboardView, "keyboard");

        hideOverlaysBelowHome();
        // The manager receives only the views that were actually created.
        initOverlayManager();

        AotTrainingRun.onApplicationReady();
    }

    /**
     * One failing view is logged and skipped, and the remaining views are still created.
     */
    private void initView(Runnable init, String name) {
        try {
            init.run();
        } catch (Exception e) {
            Logger.error(e, "Could not create the {} view, PXPlay continues without it", name);
        }
    }

    // Every overlay except the home view starts invisible and disabled
    private void hideOverlaysBelowHome() {
        // Children that are not OverlayElement instances are left as they are.
        for (Node child: rootView.getChildren()) {
            if (child == homeView || !(child instanceof OverlayElement)) {
                continue;
            }
            child.setVisible(false);
            child.setDisable(true);
        }
    }

    private void initRegisterView() {
        registerView = new RegisterView();
        rootView.getChildren().add(registerView);
    }

    private void initPortMapperView() {
        portMappingView = new PortMappingView();
        rootView.getChildren().add(portMappingView);
    }

    private void initAboutView() {
        aboutView = new AboutView();
        rootView.getChildren().add(aboutView);
    }

    private void initSettingView() {
        settingView = new SettingView();
        rootView.getChildren().add(settingView);
    }

    private void initEditProfilesView() {
        editProfilesView = new EditProfilesView();
        rootView.getChildren().add(editProfilesView);
    }

    private void initMenuView() {
        menuView = new MenuView();
        // A rename in the menu refreshes the console widgets, provided the home view exists.
        menuView.setRenameListener(() -> {
            if (homeView == null) {
                return;
            }
            homeView.refreshConsoleWidgetElements();
        });
        rootView.getChildren().add(menuView);
    }

    private void initLoadingView() {
        loadingView = new LoadingView();
        rootView.getChildren().add(loadingView);
    }

    private void initDialogView() {
        dialogView = new DialogView();
        rootView.getChildren().add(dialogView);
    }

    private void initToastView() {
        toastView = new ToastView();
        // Hidden before it is added, independently of hideOverlaysBelowHome.
        toastView.setVisible(false);
        rootView.getChildren().add(toastView);
    }

    private void initUiView() {
        uiView = new UiView();
        rootView.getChildren().add(uiView);
    }

    private void initKeyboardView() {
        keyboardView = new KeyboardView();
        rootView.getChildren().add(keyboardView);
    }

    private void initOverlayManager() {
        OverlayManager overlayManager = OverlayManager.getInstance();
        List<OverlayElementInfo> overlayElements = new ArrayList<>(Arrays.asList(
                new OverlayElementInfo(homeView, OverlayType.HOME),
                new OverlayElementInfo(registerView, OverlayType.REGISTER),
                new OverlayElementInfo(portMappingView, OverlayType.PORT_MAPPING),
                new OverlayElementInfo(aboutView, OverlayType.ABOUT),
                new OverlayElementInfo(settingView, OverlayType.SETTING),
                new OverlayElementInfo(editProfilesView, OverlayType.EDIT_PROFILES),
                new OverlayElementInfo(menuView, OverlayType.MENU, false),
                new OverlayElementInfo(loadingView, OverlayType.LOADING, false),
                new OverlayElementInfo(dialogView, OverlayType.DIALOG, false),
                new OverlayElementInfo(toastView, OverlayType.TOAST, false, false),
                new OverlayElementInfo(uiView, OverlayType.UI, false, false),
                new OverlayElementInfo(keyboardView, OverlayType.KEYBOARD, false, true)
        ));

        // Views that failed to initialize are left out
        overlayElements.removeIf(overlayElementInfo -> overlayElementInfo.getOverlayElement() == null);

        overlayManager.initialize(overlayElements);
    }

    /**
     * Creates the manager on a daemon thread, which does not keep the JVM alive. The field is
     * published before the second closed check, so a stop() that overlaps either finds the field
     * set or leaves the starter to see the flag and close the manager itself.
     */
    private void initGamepadManager() {
        Thread starter = new Thread(() -> {
            if (isApplicationClosed) {
                return;
            }

            GamepadManager currentGamepadManager = GamepadManager.getInstance();
            currentGamepadManager.addGamepadEventListener(this);
            currentGamepadManager.setGamepadInputHandler(gamepadInputHandler);
            gamepadManager = currentGamepadManager;

            // stop() may have run while the gamepad manager was being created
            if (isApplicationClosed) {
                currentGamepadManager.close();
                return;
            }

            currentGamepadManager.start();
        }, "gamepad-startup");
        starter.setDaemon(true);
        starter.start();
    }


    /**
     * Example: three stored accounts with one selected: two are refreshed together, and the
     * selected one separately, with a callback that refreshes recently played games. With no
     * selection, or no token for it, all accounts are refreshed and no callback is given.
     */
    private void initRefreshPsnTokens() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        List<TokenModel.TokenInfo> allTokenInfo = preferenceManager.getAllTokenInfo();

        // If an account is selected, refresh its token first so Recently Played can initialize faster.
        Long selectedAccountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        TokenModel.TokenInfo selectedTokenInfo = selectedAccountId == null ? null : preferenceManager.getTokenInfoForAccountId(selectedAccountId);

        if (selectedTokenInfo == null) {
            PsnUtil.asyncRefreshTokenInfo(allTokenInfo);
            return;
        }

        // Removed so that the selected token is not refreshed twice by the bulk call below.
        allTokenInfo.remove(selectedTokenInfo);

        PsnUtil.asyncRefreshTokenInfo(allTokenInfo); // Async refresh all except the selected one
        PsnUtil.asyncRefreshTokenInfo(selectedTokenInfo, tokenInfo -> RecentlyPlayedGamesManager.getInstance().refresh()); // Refresh the selected account first
    }

    /**
     * Reads the version and then the two firmware codes one after another. A null result at any
     * step ends the chain silently, so neither the warning dialog nor the version check runs.
     */
    private void initStartUpMessages() {
        AppUtil.readVersionContentAsync(versionCode -> {
            if (versionCode == null) {
                return;
            }

            AppUtil.readFirmwareWarningAsync("code_ps5", ps5Result -> {
                if (ps5Result == null) {
                    return;
                }

                AppUtil.readFirmwareWarningAsync("code_ps4", ps4Result -> {
                    if (ps4Result == null) {
                        return;
                    }

                    handleStartUpMessageResults(versionCode, ps5Result, ps4Result);
                });
            });
        });
    }

    /**
     * On macOS the stage is shown fully transparent at once and made opaque later; elsewhere it is
     * shown only after the pause. With the splash screen, the preloader receives the stage through
     * the notification. macOS shows the welcome dialog here because its onShown path does not.
     */
    private void initSplashScreenNotifier(Stage primaryStage) {

        // On macOS the stage is shown transparent first and made visible later
        if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
            primaryStage.setOpacity(0);
            primaryStage.show();
        }

        Platform.runLater(() -> {
            processSystemInfoAsync();
            IntegrationStatusExport.update(false);

            // Should the splash screen be shown?
            boolean showSplashScreen = PreferenceManager.getInstance().isShowSplashScreen();

            // One second with the splash screen, a tenth of a second without.
            PauseTransition pause = new PauseTransition(showSplashScreen ? Duration.seconds(1) : Duration.seconds(0.1));
            pause.setOnFinished(event -> {
                PreferenceManager.getInstance().deleteOpenDetails();

                if (showSplashScreen) {
                    notifyPreloader(new com.bellarex.psplay.SplashScreen.SplashScreenNotification(primaryStage));
                } else {
                    if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
                        primaryStage.setOpacity(1);
                    } else {
                        primaryStage.show();
                    }
                }

                if (PlatformEnum.MACOS.equals(CURRENT_PLATFORM)) {
                    showDemoDialog();
                }
            });
            pause.play();
        });
    }

    private void performRecordingAppDetection() {
        // RUNNING and INSTALLED set the flag; NOT_FOUND and ERROR leave it false.
        AsyncRecordingAppDetector.asyncDetectRecordingApps(status -> {
            boolean recordingAppFound = false;

            switch (status) {
                case RUNNING -> {
                    recordingAppFound = true;
                    Logger.warn("[RECORDING]: Warning: OBS or Bandicam is currently running.");
                }
                case INSTALLED -> {
                    recordingAppFound = true;
                    Logger.warn("[RECORDING]: OBS or Bandicam is installed but not running.");
                }
                case NOT_FOUND -> Logger.info("[RECORDING]: No known recording apps found.");
                case ERROR -> Logger.error("[RECORDING]: Error occurred during detection.");
            }

            IS_BLACK_LISTED_RECORDING_APP_INSTALLED = recordingAppFound;
        });
    }
    // endregion

    // region Threads
    private void processSystemInfoAsync() {
        // A virtual thread waits five seconds before logging; interruption restores the flag, and
        // any other throwable is dropped.
        Thread.ofVirtual().name("system-info-logger").start(() -> {
            try {
                Thread.sleep(SYSTEM_INFO_DELAY_IN_MS);
                SystemIdentifierUtil.tryToLogSystemInfo();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
                // ignored
            }
        });
    }
    // endregion

    // region Handle Requests
    private void handleFullscreenRequest(Stage primaryStage, boolean fullscreen) {
        // In borderless mode, entering fullscreen sizes the stage to the last active screen stored
        // in preferences and does nothing if no screen is found. Otherwise the JavaFX fullscreen
        // flag is set directly.
        if (startedInBorderlessFullscreenMode) {
            if (fullscreen) {
                ScreenInfoModel screenInfoModel = PreferenceManager.getInstance().getScreenInfoModel();
                Screen currentScreen = StageManager.getInstance().getLastActiveScreen(screenInfoModel);
                if (currentScreen == null) {
                    return;
                }
                StageManager.getInstance().setBorderlessFullscreen(primaryStage, currentScreen);
                rootView.getStyleClass().add("borderlessFullscreen");
            }
        } else {
            primaryStage.setFullScreen(fullscreen);
        }
    }

    /**
     * Stores the screen the window is on so the next start can find it through
     * getLastActiveScreen.
     */
    private void saveCurrentActiveScreen() {
        Screen currentScreen = StageManager.getInstance().getCurrentScreen();
        if (currentScreen == null) {
            return;
        }

        PreferenceManager.getInstance().storeScreenInformation(currentScreen);
    }

    // region Handle Theme Change
    private void handleThemeChange() {
        // AUTO follows IS_DARK_MODE: an OS switch to dark with AUTO adds "darkMode", while DARK
        // and LIGHT ignore the OS value. The Windows title bar is updated after the class change.
        Theme appTheme = PreferenceManager.getInstance().getAppTheme();

        if (Objects.equals(Theme.AUTO, appTheme)) {
            if (IS_DARK_MODE) {
                IS_CURRENT_THEME_DARK = true;
                rootView.getStyleClass().add("darkMode");
            } else {
                IS_CURRENT_THEME_DARK = false;
                rootView.getStyleClass().removeAll("darkMode");
            }
        } else if (Objects.equals(Theme.DARK, appTheme)) {
            IS_CURRENT_THEME_DARK = true;
            if (!rootView.getStyleClass().contains("darkMode")) {
                rootView.getStyleClass().add("darkMode");
            }
        } else if (Objects.equals(Theme.LIGHT, appTheme)) {
            IS_CURRENT_THEME_DARK = false;
            rootView.getStyleClass().removeAll("darkMode");
        }

        handleWindowsWindowThemeChange();
    }

    /**
     * Sets both flags from the preference alone. AUTO and LIGHT give light, DARK gives dark.
     */
    private void handleThemeChangeLinux() {
        Theme appTheme = PreferenceManager.getInstance().getAppTheme();

        if (Objects.equals(Theme.AUTO, appTheme)) {
            IS_DARK_MODE = false;
            IS_CURRENT_THEME_DARK = false;
            rootView.getStyleClass().removeAll("darkMode");
        } else if (Objects.equals(Theme.DARK, appTheme)) {
            IS_DARK_MODE = true;
            IS_CURRENT_THEME_DARK = true;
            if (!rootView.getStyleClass().contains("darkMode")) {
                rootView.getStyleClass().add("darkMode");
            }
        } else if (Objects.equals(Theme.LIGHT, appTheme)) {
            IS_DARK_MODE = false;
            IS_CURRENT_THEME_DARK = false;
            rootView.getStyleClass().removeAll("darkMode");
        }
    }

    /**
     * Only on Windows, and only once the stage has a scene and a non-zero native handle; otherwise
     * nothing changes.
     */
    private void handleWindowsWindowThemeChange() {
        if (PlatformEnum.WINDOWS.equals(CURRENT_PLATFORM)) {
            if (MAIN_STAGE == null) {
                return;
            }

            Scene scene = MAIN_STAGE.getScene();
            if (scene == null) {
                return;
            }

            long windowHandle = WindowUtil.getWindowHandle(scene);
            if (windowHandle != 0) {
                WindowsThemeManager.setImmersiveDarkTitleBar(windowHandle, IS_CURRENT_THEME_DARK);
            }
        }
    }
    // endregion
    // endregion

    private void stopGamepadManager() {
        // Re-posts itself when called off the FX thread, so the manager is released only on the FX
        // thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::stopGamepadManager);
            return;
        }

        GamepadManager currentGamepadManager = gamepadManager;
        if (currentGamepadManager != null) {
            gamepadManager.removeGamepadEventListener();
            gamepadManager.removeGamepadInputHandler();
            gamepadManager.close();
            gamepadManager = null;
        }
    }

    // region Platform Helpers
    private void onThemeChanged(boolean isDarkMode) {
        // Receives the OS dark setting. A repeated identical value, or any value after shutdown
        // began, is ignored. The update runs inline on the FX thread and is otherwise posted
        // there.
        Runnable runnable = () -> {
            if (isApplicationClosed || IS_DARK_MODE == isDarkMode) {
                return;
            }

            IS_DARK_MODE = isDarkMode;
            handleThemeChange();
        };

        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
    // endregion
}
