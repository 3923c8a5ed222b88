package com.bellarex.psplay.ui.stream;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.launch.LaunchPanelMode;
import com.bellarex.psplay.launch.StreamWindowModeOverride;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.dialog.DialogView;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingView;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.WindowUtil;
import com.bellarex.streamutils.windows.WindowsThemeManager;

import java.util.ArrayList;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.tinylog.Logger;

import oshi.PlatformEnum;

public final class LauncherStreamHost implements StreamHost {

    private static final String APP_CSS_FILE = "AppStyle.css";
    private static final String REMOTE_CSS_FILE = "RemoteStyle.css";

    private static final int PREF_WIDTH = 1280;
    private static final int PREF_HEIGHT = 720;

    // gives macOS time to leave fullscreen before the stage is hidden
    private static final int MACOS_HIDE_DELAY_IN_MS = 250;

    // delay before the stage is raised over the renderer window once more
    private static final int RAISE_DELAY_IN_MS = 250;

    // the stage is checked every tick while the front is watched
    private static final int RAISE_TICK_IN_MS = 16;
    /**
     * Together with the tick this gives 500 / 16 = 31 checks, about half a second of watching.
     */
    private static final int RAISE_WATCH_IN_MS = 500;

    private final Stage stage;
    private final StackPane root;
    private final LoadingView loadingView;
    private final LaunchPanelMode panelMode;

    // stream views are put below the loading view
    private int streamViewIndex;
    private PauseTransition pendingHide;
    private boolean platformFullscreenWasAskedFor;
    private Timeline frontWatch;
    private PauseTransition pendingRaise;

    public LauncherStreamHost(Stage stage, LaunchPanelMode panelMode) {
        this.stage = stage;
        // Without a given mode the stage acts as in borderless mode, so platform fullscreen is
        // never asked for.
        this.panelMode = panelMode == null ? LaunchPanelMode.BORDERLESS : panelMode;
        this.root = new StackPane();
        this.loadingView = new LoadingView();

        initRoot();
        initStage();
    }

    /**
     * @return whether the stream window starts fullscreen, from the preference
     * or because of big picture mode, unless overridden
     */
    public static boolean startsFullScreen() {
        return StreamWindowModeOverride.resolveFullScreen(PreferenceManager.getInstance().isStartInFullscreen() || Main.IS_IN_BIG_PICTURE_MODE);
    }

    /**
     * Shows this stage with the given loading text and brings it to the front.
     */
    public void show(String initialLoadingTextKey) {
        showLoading(initialLoadingTextKey);

        stage.show();
        stage.toFront();
    }

    /**
     * Hides the stage for the native renderer, on macOS fullscreen is left first.
     */
    public void hideWindow() {
        stopKeepingTheFront();

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            stage.setFullScreen(false);

            pendingHide = new PauseTransition(Duration.millis(MACOS_HIDE_DELAY_IN_MS));
            // The hide runs one pulse later and clears pendingHide first, so showWindow no longer
            // sees a hide that has already run.
            pendingHide.setOnFinished(e -> Platform.runLater(() -> {
                pendingHide = null;
                WindowUtil.hideForNativeRenderer(stage);
            }));
            pendingHide.play();
        } else {
            WindowUtil.hideForNativeRenderer(stage);
        }
    }

    /**
     * Keeps the stage over the renderer window while the renderer starts.
     */
    public void raiseOverRendererWindow() {
        // Always on top is only set when platform fullscreen was asked for, see holdTheFront.
        holdTheFront(true);
        watchTheFrontWhileTheRendererTakesIt();

        pendingRaise = new PauseTransition(Duration.millis(RAISE_DELAY_IN_MS));
        pendingRaise.setOnFinished(e -> Platform.runLater(() -> {
            // the stream may have been left again already in the meantime
            if (stage.isShowing()) {
                stage.toFront();
            }
        }));
        pendingRaise.play();
    }

    /**
     * Shows the stage again restored.
     */
    public void showWindow() {
        // Any watch or pending raise is stopped first, so none of them pulls the stage forward
        // again once it is shown restored.
        stopKeepingTheFront();

        // a hide that is still pending is cancelled
        if (pendingHide != null) {
            // The field is cleared before stopping, so it never points at a transition that was
            // stopped.
            PauseTransition currentHide = pendingHide;
            pendingHide = null;
            currentHide.stop();
        }

        WindowUtil.showRestored(stage);
    }

    public Stage getStage() {
        return stage;
    }

    @Override
    public void attachStreamView(Node streamView) {
        root.getChildren().add(streamViewIndex, streamView);
    }

    @Override
    public void detachStreamView(Node streamView) {
        root.getChildren().remove(streamView);
    }

    @Override
    public ScreenInfoModel currentScreenInfo() {
        ScreenInfoModel current = StageManager.getInstance().getCurrentScreenInfoModel();

        if (current != null) {
            return current;
        }

        // falls back to the screen info stored in the preferences
        return PreferenceManager.getInstance().getScreenInfoModel();
    }

    @Override
    public void showDialog(DialogDataTrampoline.DialogData data) {
        showDialog(data, null);
    }

    @Override
    public void showDialog(DialogDataTrampoline.DialogData data, DialogDataTrampoline.DialogElementData elementData) {
        // only one at a time
        hideDialog();

        DialogView dialogView = new DialogView(true);

        // on top of the stream view
        root.getChildren().add(dialogView);

        DialogDataTrampoline trampoline = DialogDataTrampoline.getInstance();
        trampoline.publishData(dismissable(data));

        if (elementData != null) {
            trampoline.publishElementData(elementData.forRemoteViewOnly(true));
        }

        // focus the dialog once it is laid out
        Platform.runLater(dialogView::handleFocus);
    }

    @Override
    public void hideDialog() {
        // A copy is walked, because removing from the live child list while going over it would
        // break the loop.
        for (Node child : new ArrayList<>(root.getChildren())) {
            if (child instanceof DialogView dialogView) {
                root.getChildren().remove(dialogView);
                dialogView.dispose();
            }
        }
    }

    @Override
    public void showToast(ToastDataTrampoline.ToastData toastData) {
        // the launcher shows no toasts, they are only logged
        Logger.info("[LAUNCHER]: {}", toastData == null ? "" : toastData.toastMessageKey());
    }

    @Override
    public void showLoading(String textKey) {
        LoadingDataTrampoline.getInstance().publishData(textKey);
        loadingView.show();
    }

    @Override
    public void hideLoading() {
        loadingView.hide();
    }

    @Override
    public Pane keyboardTarget() {
        return root;
    }

    /**
     * There is nowhere to edit the profiles from while the Launcher runs.
     */
    @Override
    public void requestEditProfilesAfterStream() {
        Logger.info("[LAUNCHER]: The profile view was asked for, which launcher mode has nowhere to show");
    }

    @Override
    public boolean hasMainWindow() {
        return false;
    }

    /**
     * Fullscreen can not be toggled in big picture mode.
     */
    @Override
    public boolean allowsFullScreenToggle() {
        return !Main.IS_IN_BIG_PICTURE_MODE;
    }

    /**
     * Sets the stage always on top or not, only when platform fullscreen was
     * asked for.
     */
    private void holdTheFront(boolean hold) {
        // Always on top is only changed when it differs, so repeated calls do not set it again.
        if (platformFullscreenWasAskedFor && stage.isAlwaysOnTop() != hold) {
            stage.setAlwaysOnTop(hold);
        }
    }

    /**
     * Lets go of always on top and stops the front watch and a pending raise.
     */
    private void stopKeepingTheFront() {
        holdTheFront(false);

        if (frontWatch != null) {
            frontWatch.stop();
            frontWatch = null;
        }

        if (pendingRaise != null) {
            pendingRaise.stop();
            pendingRaise = null;
        }
    }

    /**
     * While fullscreen, brings the stage back to the front whenever it is not
     * focused, for a short while.
     */
    private void watchTheFrontWhileTheRendererTakesIt() {
        // Without fullscreen no watch is started, and frontWatch keeps whatever it held.
        if (!stage.isFullScreen()) {
            return;
        }

        frontWatch = new Timeline(new KeyFrame(Duration.millis(RAISE_TICK_IN_MS), e -> {
            if (stage.isShowing() && !stage.isFocused()) {
                stage.toFront();
            }
        }));
        // The count is fixed, so the watch ends by itself after about RAISE_WATCH_IN_MS even when
        // nothing stops it.
        frontWatch.setCycleCount(RAISE_WATCH_IN_MS / RAISE_TICK_IN_MS);
        frontWatch.play();
    }

    /**
     * Rebuilt so that each button hides the dialog before running its handler.
     */
    private DialogDataTrampoline.DialogData dismissable(DialogDataTrampoline.DialogData data) {
        return new DialogDataTrampoline.DialogData(data.dialogTitleKey(), data.dialogTextKey(), data.isCancelable(),
                dismissing(data.positiveButtonData()), dismissing(data.negativeButtonData()),
                data.dialogTitlePlaceHolders(), data.dialogTextPlaceHolders(), data.dialogHeight(), true);
    }

    private DialogDataTrampoline.DialogData.DialogButtonData dismissing(DialogDataTrampoline.DialogData.DialogButtonData button) {
        if (button == null) {
            return null;
        }

        // The original handler is kept apart, so the new button hides the dialog first and then
        // runs it, and a button without a handler only hides the dialog.
        Runnable fromMainWindow = button.eventHandler();

        return new DialogDataTrampoline.DialogData.DialogButtonData(button.buttonTextKey(), () -> {
            hideDialog();

            if (fromMainWindow != null) {
                fromMainWindow.run();
            }
        });
    }

    private void initRoot() {
        root.getStyleClass().add("rootView");

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            root.getStyleClass().add("mac");
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            root.getStyleClass().add("windows");
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            root.getStyleClass().add("linux");
        }

        if (Main.isIsDarkMode()) {
            root.getStyleClass().add("darkMode");
        }

        if (AppUtil.useNotBoldUiStyle()) {
            root.getStyleClass().add("notBold");
        }

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            root.setStyle("-fx-font-family: \"System\";");
        } else if (Main.getLoadedFont() != null) {
            root.setStyle("-fx-font-family: '" + Main.getLoadedFont().getName() + "';");
        }

        // hidden until showLoading is called
        loadingView.hide();
        root.getChildren().add(loadingView);

        // The loading view is the only child here, so this is 0.
        streamViewIndex = root.getChildren().indexOf(loadingView);
    }

    private void initStage() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        boolean showFullScreen = startsFullScreen();
        boolean useBorderlessFullscreenMode = StreamWindowModeOverride.resolveBorderlessFullscreen(showFullScreen && preferenceManager.useBorderlessFullscreenMode());

        // Fullscreen stages are undecorated, and initStyle throws once the stage has been shown,
        // so this comes before any show.
        if (showFullScreen || useBorderlessFullscreenMode) {
            // the style has to be set before the stage is shown
            stage.initStyle(StageStyle.UNDECORATED);
        }

        Scene scene = new Scene(root, PREF_WIDTH, PREF_HEIGHT);
        scene.setFill(Color.web("#1c1c1e"));
        scene.getStylesheets().add(
                Objects.requireNonNull(Main.class.getResource(APP_CSS_FILE)).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(Main.class.getResource(REMOTE_CSS_FILE)).toExternalForm());
        stage.setScene(scene);

        var stageTitle = PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)
                ? LocalizationManager.getString("remotePlayTitle")
                : LocalizationManager.getString("remotePlayTitleLinux");

        stage.setTitle(stageTitle);

        stage.fullScreenProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                root.getStyleClass().add("fullscreen");
            } else {
                // removeAll takes out every copy, since the listener may have added the class more
                // than once.
                root.getStyleClass().removeAll("fullscreen");
            }
        });

        AppUtil.setAppIconToStage(stage);

        placeOnScreen(showFullScreen, useBorderlessFullscreenMode);

        stage.setOnShown(e -> {
            handleWindowShown(scene);
        });
    }

    private void handleWindowShown(Scene scene) {
        // publishes the handle of this window to the session export
        StreamSessionExport.panelWindow(() -> StreamSessionStarter.embeddableWindowHandle(stage));

        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        // A handle of 0 means none could be got, and the title bar is then left as it is.
        long hwnd = WindowUtil.getWindowHandle(scene);

        if (hwnd == 0L) {
            return;
        }

        WindowsThemeManager.setImmersiveDarkTitleBar(hwnd, Main.isIsDarkMode());
    }

    private void placeOnScreen(boolean showFullScreen, boolean useBorderlessFullscreenMode) {
        StageManager stageManager = StageManager.getInstance();
        ScreenInfoModel screenInfoModel = PreferenceManager.getInstance().getScreenInfoModel();
        Screen screen = stageManager.getLastActiveScreen(screenInfoModel);

        // A windowed stage is centered for the 1280x720 scene, and it is maximized only when
        // custom stream window size does not apply.
        if (!useBorderlessFullscreenMode && !showFullScreen) {
            stage.setFullScreenExitHint("");

            // centered on the last active screen
            if (screen != null) {
                Rectangle2D bounds = screen.getVisualBounds();
                stage.setX(bounds.getMinX() + (bounds.getWidth() - PREF_WIDTH) / 2);
                stage.setY(bounds.getMinY() + (bounds.getHeight() - PREF_HEIGHT) / 2);
            }

            if (CustomStreamWindowSize.applies(useBorderlessFullscreenMode, showFullScreen)) {
                return;
            }

            stage.setMaximized(true);
            return;
        }

        // Platform fullscreen is only wanted in fullscreen panel mode; otherwise, with a known
        // screen, the stage covers that screen borderless instead.
        boolean wantsPlatformFullscreen = LaunchPanelMode.FULLSCREEN.equals(panelMode) && showFullScreen && !useBorderlessFullscreenMode;

        if (screen != null && !wantsPlatformFullscreen) {
            stageManager.setBorderlessFullscreen(stage, screen);
            root.getStyleClass().add("borderlessFullscreen");
            return;
        }

        // The stage gets always on top only in the platform fullscreen case, because holdTheFront
        // reads this flag.
        platformFullscreenWasAskedFor = wantsPlatformFullscreen;

        // Platform fullscreen is also reached with no screen known, when screen is null here.
        StreamSessionStarter.coverScreen(stage, screen);

        stage.setFullScreenExitHint("");
        stage.setFullScreen(true);

        holdTheFront(true);
    }

}
