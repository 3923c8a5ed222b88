package com.bellarex.psplay.ui.stream;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.util.GlfwWindowUtil;
import com.bellarex.psplay.video.desktop.window.StreamWindowPlace;

import java.util.List;

import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jetbrains.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Reading, applying and remembering the preference "Custom stream window size"
 * for the stream window.
 * <p>
 * It only applies to a windowed stream, not to borderless fullscreen or true
 * fullscreen. When the preference is off nothing is applied and nothing is
 * remembered.
 * <p>
 * The sizes remembered here are JavaFX units. The native renderer window, which
 * is sized in device pixels, gets its size converted through
 * {@link #wantedForNativeWindow} below.
 */
public final class CustomStreamWindowSize {

    private CustomStreamWindowSize() {
        // no instances
    }

    /**
     * @return whether custom stream window size applies to the actual launch.
     * Borderless fullscreen and fullscreen win over it.
     */
    public static boolean applies(boolean useBorderlessFullscreenMode, boolean showFullScreen) {
        if (useBorderlessFullscreenMode || showFullScreen)
            return false;

        return PreferenceManager.getInstance().useCustomStreamWindowSize();
    }

    /**
     * @return the size the JavaFX stage of the stream window should open in or
     * {@code null} when custom stream window size does not apply.
     */
    @Nullable
    public static Dimension2D wantedForStage(Window windowToUseTheScreenOf, boolean useBorderlessFullscreenMode, boolean showFullScreen) {
        return wanted(windowToUseTheScreenOf, useBorderlessFullscreenMode, showFullScreen, 1.0);
    }

    /**
     * Same as {@link #wantedForStage} above, but converted to device pixels,
     * the unit the native renderer window is sized in.
     */
    @Nullable
    public static Dimension2D wantedForNativeWindow(Window windowToUseTheScreenOf, boolean useBorderlessFullscreenMode, boolean showFullScreen) {
        double scale = nativeWindowScale(windowToUseTheScreenOf);
        // The smallest window is divided by the scale here, so in device pixels it always comes
        // out as at least 640x360 whatever the scale.
        Dimension2D js = wanted(windowToUseTheScreenOf, useBorderlessFullscreenMode, showFullScreen, scale);

        if (js == null) {
            return null;
        }

        // rounded so the window boundary lands on a whole device pixel
        Dimension2D px = new Dimension2D(Math.rint(js.getWidth() * scale), Math.rint(js.getHeight() * scale));
        Logger.info("[Stream window]: that is {}x{} pixels at {} pixels per unit",
                (int) px.getWidth(), (int) px.getHeight(), scale);
        return px;
    }

    /**
     * Remembers the size of the stream stage, unless it is null, fullscreen,
     * maximized or iconified.
     */
    public static void rememberStageSize(Stage streamStage) {
        if (streamStage == null || streamStage.isFullScreen()
                || streamStage.isMaximized() || streamStage.isIconified()) {
            return;
        }

        remember(streamStage.getWidth(), streamStage.getHeight(), 1.0);
    }

    /**
     * Remembers the size of the native renderer window, converted from device
     * pixels back to JavaFX units, and its place on screen when the size was
     * remembered and the place has a monitor layout.
     */
    public static void rememberNativeWindow(Window windowToUseTheScreenOf, @Nullable Dimension2D windowSizeInPixels,
                                            @Nullable StreamWindowPlace nativeRendererWindowPlace) {
        if (windowSizeInPixels == null) {
            return;
        }

        double scale = nativeWindowScale(windowToUseTheScreenOf);
        // Dividing by the same scale used when opening undoes that conversion, so a window left
        // untouched is remembered at the size it was opened with.
        boolean sizeUpdated = remember(windowSizeInPixels.getWidth() / scale, windowSizeInPixels.getHeight() / scale, scale);

        // The place is only stored together with a stored size, so a window that was too small to
        // remember leaves the previous place as well.
        if (sizeUpdated && nativeRendererWindowPlace != null && !nativeRendererWindowPlace.monitorLayout().isEmpty()) {
            Logger.info("[Stream window]: remember custom stream window place {},{}",
                    nativeRendererWindowPlace.posX(), nativeRendererWindowPlace.posY());
            PreferenceManager.getInstance().updateStreamWindowPosition(nativeRendererWindowPlace.posX(),
                    nativeRendererWindowPlace.posY(), nativeRendererWindowPlace.monitorLayout());
        }
    }

    /**
     * @return the stored place on screen of the native stream window, or
     * {@code null} when the preference is off or there is none.
     */
    @Nullable
    public static StreamWindowPlace storedNativeWindowPlace() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        if (!preferenceManager.useCustomStreamWindowSize()) {
            return null;
        }

        String monitorLayout = preferenceManager.getStreamWindowMonitorLayout();

        // An empty layout means no place was ever stored, and the stored x and y are then not
        // used.
        if (monitorLayout.isEmpty()) {
            return null;
        }

        return new StreamWindowPlace(preferenceManager.getStreamWindowPosX(), preferenceManager.getStreamWindowPosY(), monitorLayout);
    }

    /**
     * @return the size the stream window should open in, in JavaFX units, or
     * {@code null} when custom stream window size does not apply or there is
     * no size to use.
     */
    @Nullable
    private static Dimension2D wanted(Window windowToUseTheScreenOf, boolean useBorderlessFullscreenMode,
                                      boolean showFullScreen, double outputScaleX) {
        if (!applies(useBorderlessFullscreenMode, showFullScreen)) {
            return null;
        }

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        int width = preferenceManager.getStreamWindowWidth();
        int height = preferenceManager.getStreamWindowHeight();

        // A stored size of zero or less counts as none stored yet, and the size of the given
        // window is used instead.
        if (width > 0 && height > 0) {
            Logger.info("[Stream window]: open stream window at the stored size {}x{}", width, height);
            return fitToScreen(width, height, windowToUseTheScreenOf, outputScaleX);
        }

        // no size stored yet, the size of the given window is used instead
        if (windowToUseTheScreenOf == null || windowToUseTheScreenOf.getWidth() <= 0 || windowToUseTheScreenOf.getHeight() <= 0) {
            return null;
        }

        return fitToScreen(windowToUseTheScreenOf.getWidth(), windowToUseTheScreenOf.getHeight(), windowToUseTheScreenOf, outputScaleX);
    }

    private static boolean remember(double widthInJavaFxUnits, double heightInJavaFxUnits, double outputScaleX) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        if (!preferenceManager.useCustomStreamWindowSize()) {
            return false;
        }

        Dimension2D smallest = smallestWindow(outputScaleX);

        // sizes below the smallest window are not remembered
        if (widthInJavaFxUnits < smallest.getWidth() || heightInJavaFxUnits < smallest.getHeight()) {
            return false;
        }

        Logger.info("[Stream window]: remember custom stream window size {}x{}",
                (double) Math.rint(widthInJavaFxUnits), (double) Math.rint(heightInJavaFxUnits));

        // Sizes are stored as whole JavaFX units, so a width of 853.4 is stored as 853.
        preferenceManager.updateStreamWindowSize((int) Math.rint(widthInJavaFxUnits), (int) Math.rint(heightInJavaFxUnits));
        return true;
    }

    /**
     * @return the size clamped between the smallest window and the visual bounds
     * of the screen, or only kept above the smallest window when there is no screen.
     */
    private static Dimension2D fitToScreen(double width, double height, @Nullable Window windowToUseTheScreenOf, double outputScaleX) {
        Dimension2D smallest = smallestWindow(outputScaleX);
        Screen screen = screenOf(windowToUseTheScreenOf);

        if (screen == null) {
            // Without a screen there is no upper bound, and only the smallest window is kept as a
            // floor.
            return new Dimension2D(Math.max(width, smallest.getWidth()), Math.max(height, smallest.getHeight()));
        }

        Rectangle2D bounds = screen.getVisualBounds();
        return new Dimension2D(clamp(width, smallest.getWidth(), bounds.getWidth()), clamp(height, smallest.getHeight(), bounds.getHeight()));
    }

    /**
     * @return the smallest window that counts as a real size, 640x360 divided
     * by the scale.
     */
    private static Dimension2D smallestWindow(double outputScaleX) {
        // A scale of zero or below would divide by zero or flip the sign, so 1.0 is used then.
        double scale = outputScaleX <= 0 ? 1.0 : outputScaleX;
        return new Dimension2D(640 / scale, 360 / scale);
    }

    private static double clamp(double value, double min, double max) {
        // On a screen smaller than the smallest window the smallest window wins, for example a
        // visual width of 600 with a smallest width of 640 gives 640.
        if (max < min) {
            return min;
        }

        return Math.min(Math.max(value, min), max);
    }

    @Nullable
    private static Screen screenOf(@Nullable Window windowToUseTheScreenOf) {
        if (windowToUseTheScreenOf == null) {
            return Screen.getPrimary();
        }

        // Only the top left corner of the window decides the screen, so a window straddling two
        // screens takes the one its corner is on.
        List<Screen> screens = Screen.getScreensForRectangle(windowToUseTheScreenOf.getX(), windowToUseTheScreenOf.getY(), 1, 1);

        return screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
    }

    /**
     * The scale used to convert JavaFX units to the pixels a native window is
     * sized in, and back. Taken from the screen the window sits on, or from the
     * window itself, and matched with what GLFW uses.
     */
    private static double nativeWindowScale(@Nullable Window windowToUseTheScreenOf) {
        Screen screen = screenOf(windowToUseTheScreenOf);
        double outputScaleX = screen == null ? 0.0 : screen.getOutputScaleX();
        // A scale of zero is passed on when neither the screen nor the window reports a positive
        // scale.
        double scale = outputScaleX > 0 ? outputScaleX : (windowToUseTheScreenOf == null ? 0.0 : windowToUseTheScreenOf.getOutputScaleX());

        return GlfwWindowUtil.glfwPixelsPerJavaFxUnit(scale);
    }
}
