/*
 * Builds and shows the remote-play window in two calls, and prepareStreamStage comes first. It
 * styles the RemoteView, then sets the title, scene, minimum and initial size and position on the
 * target screen. It also links iconify changes to the view's hiding and showing callbacks, picks
 * borderless, exclusive or windowed mode, and registers platform title-bar handlers that run when
 * the window is shown. showStreamStage then shows the stage, tells the view it is ready and passes
 * StreamSessionExport a supplier of the native window handle.
 */
package com.bellarex.psplay.ui.stream;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.view.remote.RemoteView;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.WindowUtil;
import com.bellarex.streamutils.windows.WindowsThemeManager;

import java.util.Objects;

import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Owns remote-play window construction: stylesheets, default sizing and
 * position, iconify wiring, and the borderless-fullscreen cover.
 */
public final class StreamSessionStarter {

    /** Minimum stream window size, and the default size when no custom size is given. */
    public static final int STREAM_WINDOW_MIN_WIDTH = 640;
    public static final int STREAM_WINDOW_MIN_HEIGHT = 360;
    /**
     * Default size used when remoteSize is null; both it and the minimum of 640x360 are 16:9.
     */
    public static final int STREAM_WINDOW_PREF_WIDTH = 1280;
    public static final int STREAM_WINDOW_PREF_HEIGHT = 720;
    /**
     * Names are resolved through Main.class.getResource in stylesheet(), so a relative name is
     * looked up in Main's package.
     */
    private static final String APP_CSS_FILE = "AppStyle.css";
    private static final String REMOTE_CSS_FILE = "RemoteStyle.css";

    private StreamSessionStarter() {
    }

    /**
     * Wires the stream stage into a styled, sized, icon-set, decoration-applied
     * state ready to {@link Stage#show()}. Position is set via {@link #centerOnScreen}
     * so dual-monitor setups open the window on the chosen screen.
     */
    public static void prepareStreamStage(Stage streamStage, RemoteView remoteView, Screen targetScreen,
            boolean borderlessFullscreen, boolean exclusiveFullscreen, Dimension2D remoteSize) {
        StreamSessionStarter.applyStreamStyle(remoteView);

        // Windows and macOS share one title key; every other platform uses the Linux title key.
        streamStage.setTitle(
                (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
                        ? LocalizationManager.getString("remotePlayTitle")
                        : LocalizationManager.getString("remotePlayTitleLinux")
        );

        streamStage.setScene(new Scene(remoteView));
        streamStage.setMinWidth(STREAM_WINDOW_MIN_WIDTH);
        streamStage.setMinHeight(STREAM_WINDOW_MIN_HEIGHT);

        // Example: a null remoteSize gives 1280x720 and a maximized stage, while a remoteSize of
        // 1600x900 gives exactly that size, with no maximize and a size saved on hiding.
        double width = remoteSize == null ? STREAM_WINDOW_PREF_WIDTH : remoteSize.getWidth();
        double height = remoteSize == null ? STREAM_WINDOW_PREF_HEIGHT : remoteSize.getHeight();
        streamStage.setWidth(width);
        streamStage.setHeight(height);
        // Without a custom size the window opens maximized; a custom size is remembered on hiding.
        if (remoteSize == null) {
            streamStage.setMaximized(true);
        } else {
            streamStage.setOnHiding(event -> CustomStreamWindowSize.rememberStageSize(streamStage));
        }

        // Centering uses the width and height just applied; with a null target screen the stage
        // keeps its default position.
        centerOnScreen(streamStage, targetScreen, width, height);

        // Minimizing calls remoteViewIsHiding and restoring calls remoteViewIsShowing, so the view
        // is told about every iconify change.
        streamStage.iconifiedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                remoteView.remoteViewIsHiding();
            } else {
                remoteView.remoteViewIsShowing();
            }
        });

        if (borderlessFullscreen) {
            // JavaFX accepts initStyle only before the stage is first shown, which is why it
            // happens in this prepare step. With no target screen the primary screen is covered,
            // and the cover replaces the position and size set above.
            streamStage.initStyle(StageStyle.UNDECORATED);
            coverScreen(streamStage, targetScreen == null ? Screen.getPrimary() : targetScreen);
        } else {
            // Hide JavaFX's full-screen exit hint.
            streamStage.setFullScreenExitHint("");
            // Exclusive full screen is requested only when borderless mode is off, so borderless
            // wins when both flags are set.
            if (exclusiveFullscreen) {
                streamStage.setFullScreen(true);
            }
        }

        AppUtil.setAppIconToStage(streamStage);
        // Registers onShown handlers, so the title-bar effects are applied once show() has been
        // called.
        applyPlatformWindowEffects(streamStage);
    }

    /** Shows the prepared stream stage and completes post-visible view setup. */
    public static void showStreamStage(Stage streamStage, RemoteView remoteView) {
        streamStage.show();
        remoteView.onViewReady();
        // A supplier is passed rather than a value, so the handle is read whenever the supplier is
        // invoked, not at this point.
        StreamSessionExport.streaming(() -> embeddableWindowHandle(streamStage));
    }

    /**
     * Current stage's embeddable native window handle (HWND on Windows, X11 window
     * id on Linux), or {@code 0} on other platforms.
     */
    static long embeddableWindowHandle(Stage streamStage) {
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return WindowUtil.getWindowHandle(streamStage.getScene());
        }
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            return WindowUtil.getX11WindowId(streamStage);
        }
        // macOS and any platform other than Windows or Linux get 0.
        return 0L;
    }

    /** Covers the given screen's full bounds with the stage (used for borderless mode). */
    public static void coverScreen(Stage stage, Screen screen) {
        if (screen == null) {
            return;
        }
        // Uses the full screen bounds, including areas such as taskbars that the visual bounds
        // used by centerOnScreen leave out.
        Rectangle2D bounds = screen.getBounds();
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
    }

    /**
     * Adds the mac and darkMode style classes and both stylesheets. The font is then the macOS
     * system font, or elsewhere the loaded font if one exists; otherwise no inline style is set.
     */
    private static void applyStreamStyle(RemoteView remoteView) {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            remoteView.getStyleClass().add("mac");
        }
        if (Main.isIsDarkMode()) {
            remoteView.getStyleClass().add("darkMode");
        }

        remoteView.getStylesheets().add(stylesheet(APP_CSS_FILE));
        remoteView.getStylesheets().add(stylesheet(REMOTE_CSS_FILE));

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            // Use the macOS system UI font.
            remoteView.setStyle("-fx-font-family: \"System\";");
        } else if (Main.getLoadedFont() != null) {
            // The font name is wrapped in single quotes so a name containing spaces stays one CSS
            // font-family value.
            remoteView.setStyle("-fx-font-family: '" + Main.getLoadedFont().getName() + "';");
        }
    }

    static String stylesheet(String name) {
        // requireNonNull turns a missing resource into a NullPointerException here instead of a
        // null URL reaching the stylesheet list.
        return Objects.requireNonNull(Main.class.getResource(name)).toExternalForm();
    }

    private static void centerOnScreen(Stage stage, Screen screen, double width, double height) {
        if (screen == null) {
            return;
        }
        Rectangle2D bounds = screen.getVisualBounds();
        Logger.info("Open remote view on screen with following visual bounds {}", bounds);
        // Example: visual bounds starting at (1920,0) with size 1920x1040 give a center of
        // (2880,520), so a 1280x720 window gets x = 2880 - 640 = 2240 and y = 520 - 360 = 160.
        double x = bounds.getMinX() + (bounds.getWidth() / 2.0);
        double y = bounds.getMinY() + (bounds.getHeight() / 2.0);
        stage.setX(x - (width / 2.0));
        stage.setY(y - (height / 2.0));
    }

    private static void applyPlatformWindowEffects(Stage stage) {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            // setOnShown replaces any onShown handler already on this stage; non-positive handles
            // are skipped.
            stage.setOnShown(event -> {
                long nsWindow = WindowUtil.getNSWindowHandle(stage);
                if (nsWindow <= 0L) {
                    return;
                }
                WindowUtil.applyUnifiedTitlebar(nsWindow);
            });
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            stage.setOnShown(event -> {
                Scene scene = stage.getScene();
                if (scene == null) {
                    return;
                }
                long hwnd = WindowUtil.getWindowHandle(scene);
                if (hwnd != 0L) {
                    // The dark title bar follows the same dark-mode setting that adds the darkMode
                    // style class.
                    WindowsThemeManager.setImmersiveDarkTitleBar(hwnd, Main.isIsDarkMode());
                }
            });
        }
    }
}
