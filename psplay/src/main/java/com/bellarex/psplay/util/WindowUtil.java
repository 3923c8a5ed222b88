/*
 * Reads native window handles from JavaFX stages and manages the window state around a native
 * renderer that takes over from the JavaFX window. Handles are reached through JavaFX internal
 * peer and glass classes by reflection; the public getters return 0 on the wrong platform, for a
 * null argument, or when the lookup fails. hideForNativeRenderer and showRestored form a pair. On
 * Windows, hiding stores a stage property when the window is minimized and clears its native
 * minimized state. Restoring then runs twice, once at once and once after pending FX events, and
 * removes the property on the second pass. WindowsNative holds the User32 calls, made through
 * LWJGL.
 */
package com.bellarex.psplay.util;

import static org.lwjgl.system.windows.User32.GWL_STYLE;
import static org.lwjgl.system.windows.User32.SW_HIDE;
import static org.lwjgl.system.windows.User32.SW_SHOWMAXIMIZED;
import static org.lwjgl.system.windows.User32.SW_SHOWMINIMIZED;
import static org.lwjgl.system.windows.User32.SW_SHOWMINNOACTIVE;
import static org.lwjgl.system.windows.User32.SW_SHOWNORMAL;
import static org.lwjgl.system.windows.User32.WS_MINIMIZE;

import com.bellarex.psplay.Main;
import com.bellarex.streamutils.macos.MacOSWindowUtil;
import com.sun.javafx.scene.SceneHelper;
import com.sun.javafx.stage.WindowHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.windows.RECT;
import org.lwjgl.system.windows.User32;
import org.lwjgl.system.windows.WINDOWPLACEMENT;
import org.tinylog.Logger;

import oshi.PlatformEnum;

public class WindowUtil {
    // Windows moves minimized windows to this coordinate.
    private static final int WINDOWS_MINIMIZED_PARK_COORDINATE = -16000;

    // Stage property marking a stage that was iconified when it was hidden for the native renderer.
    private static final String ICONIFIED_BEFORE_HIDE = "psplay.iconifiedBeforeNativeHide";

    /**
     * Prefers the delegatePtr value and falls back to ptr when it is zero; both come from
     * readGlassWindowPointers, which yields zeros on failure.
     */
    public static long getWindowHandle(Scene scene) {
        if(!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM))
            return 0L;

        if(scene == null)
            return 0L;

        long[] hwnds = readGlassWindowPointers(scene);
        return hwnds[1] != 0L ? hwnds[1] : hwnds[0];
    }

    /**
     * Same reflective lookup as getX11WindowId, but only on macOS.
     */
    public static long getNSWindowHandle(Stage stage)
    {
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
            return 0L;

        if(stage == null)
            return 0L;

        return getNSWindowPtr(stage);
    }

    /**
     * Returns the glass native window value; 0 off Linux, for a null stage, or when the lookup
     * fails.
     */
    public static long getX11WindowId(Stage stage)
    {
        if(!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM))
            return 0L;

        if(stage == null)
            return 0L;

        return resolveNativeWindowHandle(stage);
    }

    /**
     * Falls back to 26.0 when the handle is zero or the native call reports a non-positive height.
     * Example: a native result of 0.0 returns 26.0, and 28.0 is returned unchanged.
     */
    public static double getWindowTitlebarHeight(long nsWindowHandle) {
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
            return 0;

        double result = 0.0;
        if(nsWindowHandle != 0L)
            result = MacOSWindowUtil.nativeGetTitlebarHeight(nsWindowHandle);

        return result <= 0.0 ? 26.0 : result;
    }

    /**
     * A zero handle is ignored only on the FX thread, after any re-dispatch.
     */
    public static void applyUnifiedTitlebar(long nsWindowHandle) {
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
            return;

        // If called off the FX app thread, re-dispatch to it
        if(Platform.isFxApplicationThread()) {
            if(nsWindowHandle != 0L)
                MacOSWindowUtil.nativeEnableUnifiedTitlebarWithDragArea(nsWindowHandle);
        }
        else
            Platform.runLater(() -> applyUnifiedTitlebar(nsWindowHandle));
    }

    /**
     * No-op for a null stage or one that is not iconified.
     */
    public static void leaveIconified(Stage stage) {
        if(stage == null || !stage.isIconified())
            return;

        stage.setIconified(false);
    }

    /**
     * No-op for a null or hidden stage. On Windows a minimized stage is marked and its native
     * minimize is cleared before hiding; other platforms just hide.
     */
    public static void hideForNativeRenderer(Stage stage) {
        if(stage == null || !stage.isShowing())
            return;

        if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            WindowsNative.hideForNativeRenderer(stage);
            return;
        }

        stage.hide();
    }

    /**
     * Calls Stage methods, so it must run on the FX application thread, as JavaFX requires. The
     * first native pass keeps the mark so that the deferred pass still sees it and then removes
     * it.
     */
    public static void showRestored(Stage stage) {
        if(stage == null)
            return;

        showJavaFxRestored(stage);

        if(!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM))
            return;

        // Restore the native state now, and once more after JavaFX has processed its pending events.
        WindowsNative.restoreAfterNativeStream(stage, false);
        Platform.runLater(() -> {
            showJavaFxRestored(stage);
            WindowsNative.restoreAfterNativeStream(stage, true);
        });
    }

    /**
     * De-iconifies both before and after show; the second call covers a stage that is still
     * iconified once it is shown.
     */
    private static void showJavaFxRestored(Stage stage) {
        leaveIconified(stage);

        if(!stage.isShowing())
            stage.show();

        leaveIconified(stage);
        stage.toFront();
    }

    /**
     * Returns the NSWindow pointer of the given window on macOS.
     *
     * @param fxWindow the JavaFX {@link Window} to query (e.g. a {@link Stage})
     * @return the NSWindow pointer as a {@code long}, or {@code 0} if unavailable
     */
    private static long getNSWindowPtr(Window fxWindow) {
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
            return 0L;

        return resolveNativeWindowHandle(fxWindow);
    }

    /**
     * Chain: toolkit peer, then its public getPlatformWindow, then glass Window.getNativeWindow. A
     * null at any step or a non-numeric result gives 0, and exceptions are logged as errors.
     */
    private static long resolveNativeWindowHandle(Window fxWindow)
    {
        try
        {
            Object peer = WindowHelper.getWindowAccessor().getPeer(fxWindow);
            if (peer == null)
                return 0L;

            Method getPlatformWindow = peer.getClass().getMethod("getPlatformWindow");
            Object platformWindow = getPlatformWindow.invoke(peer);
            if (platformWindow == null)
                return 0L;

            Method getNativeWindow = com.sun.glass.ui.Window.class.getMethod("getNativeWindow");
            Object nativeHandle = getNativeWindow.invoke(platformWindow);
            if (nativeHandle instanceof Long nativeLongHandle)
                return nativeLongHandle;
            if (nativeHandle instanceof Number nativeNumberHandle)
                return nativeNumberHandle.longValue();
        }
        catch (Throwable t)
        {
            Logger.error(t, "Could not get the native window handle");
        }
        return 0L;
    }

    // Reads the glass window's ptr and delegatePtr fields, in that order.
    private static long[] readGlassWindowPointers(Scene scene) {
        // Always returns a two-element array, zeros on any failure. getDeclaredMethod only finds
        // methods declared on the exact runtime class, and setAccessible is needed because the
        // methods are not public.
        try {
            Object tkStage = SceneHelper.getPeer(scene);
            if(tkStage == null)
                return new long[]{ 0L, 0L };

            Method getWindowStageMethod = tkStage.getClass().getDeclaredMethod("getWindowStage");
            getWindowStageMethod.setAccessible(true);
            Object windowStage = getWindowStageMethod.invoke(tkStage);
            if(windowStage == null)
                return new long[]{ 0L, 0L };

            Method getPlatformWindowMethod = windowStage.getClass().getDeclaredMethod("getPlatformWindow");
            getPlatformWindowMethod.setAccessible(true);
            Object platformWindow = getPlatformWindowMethod.invoke(windowStage);
            if(platformWindow == null)
                return new long[]{ 0L, 0L };

            // Both fields are declared on the glass Window base class, so they are looked up there
            // rather than on the runtime subclass.
            Field ptrField = com.sun.glass.ui.Window.class.getDeclaredField("ptr");
            ptrField.setAccessible(true);
            Field delegatePtrField = com.sun.glass.ui.Window.class.getDeclaredField("delegatePtr");
            delegatePtrField.setAccessible(true);

            return new long[]{
                    (Long) ptrField.get(platformWindow),
                    (Long) delegatePtrField.get(platformWindow)
            };
        }
        catch (Exception e)
        {
            Logger.error(e, "Could not get window HWND handle");
            return new long[]{ 0L, 0L };
        }
    }

    /**
     * Either coordinate at or below the park value counts. Example: (-32000, 0) returns true;
     * (-15999, -15999) returns false.
     */
    static boolean isMinimizedParkPosition(int left, int top) {
        return left <= WINDOWS_MINIMIZED_PARK_COORDINATE || top <= WINDOWS_MINIMIZED_PARK_COORDINATE;
    }

    /**
     * Windows-only helpers, reached only after WindowUtil has checked the platform; native
     * failures are logged, not thrown.
     */
    private static final class WindowsNative {
        /**
         * The mark is stored before the native minimized state is cleared, so
         * restoreAfterNativeStream still knows to restore after isEffectivelyIconified stops
         * reporting it.
         */
        static void hideForNativeRenderer(Stage stage) {
            if(isEffectivelyIconified(stage)) {
                stage.getProperties().put(ICONIFIED_BEFORE_HIDE, Boolean.TRUE);
                hideClearingMinimize(stage);
            }

            stage.hide();
        }

        /**
         * Restores when either condition holds. Example: a stage marked on hide but no longer
         * iconic still gets a native restore and a scene pulse.
         */
        static void restoreAfterNativeStream(Stage stage, boolean clearMark) {
            boolean marked = Boolean.TRUE.equals(stage.getProperties().get(ICONIFIED_BEFORE_HIDE));
            boolean iconic = isEffectivelyIconified(stage);

            // Restore natively when the stage was marked before hiding or still looks minimized.
            if(marked || iconic) {
                restoreHwnd(stage);
                leaveIconified(stage);
                pulseScene(stage);
            }

            if(clearMark)
                stage.getProperties().remove(ICONIFIED_BEFORE_HIDE);
        }

        /**
         * For each handle, it sets the stored show state to SW_HIDE, removes the WS_MINIMIZE style
         * bit, then hides the window, so the window is no longer recorded as minimized.
         */
        private static void hideClearingMinimize(Stage stage) {
            Scene scene = stage.getScene();
            if(scene == null)
                return;

            try {
                for(long hwnd : hwnds(scene)) {
                    // Win32 requires the length field to be set before GetWindowPlacement; the
                    // struct is stack-allocated and freed when the try block ends.
                    try(MemoryStack stack = MemoryStack.stackPush()) {
                        WINDOWPLACEMENT placement = WINDOWPLACEMENT.calloc(stack);
                        placement.length(WINDOWPLACEMENT.SIZEOF);
                        if(User32.GetWindowPlacement(null, hwnd, placement)) {
                            placement.showCmd(SW_HIDE);
                            User32.SetWindowPlacement(null, hwnd, placement);
                        }
                    }

                    // Clear WS_MINIMIZE without making a previously iconic window user-visible.
                    long style = User32.GetWindowLongPtr(null, hwnd, GWL_STYLE);
                    if((style & WS_MINIMIZE) != 0)
                        User32.SetWindowLongPtr(null, hwnd, GWL_STYLE, style & ~(long) WS_MINIMIZE);

                    User32.ShowWindow(hwnd, SW_HIDE);
                }
            }
            catch(Throwable t) {
                Logger.warn(t, "Could not hide the minimized Windows window without leaving it iconic");
            }
        }

        private static void restoreHwnd(Stage stage) {
            // Fullscreen stages are left to JavaFX.
            if(stage.isFullScreen())
                return;

            Scene scene = stage.getScene();
            if(scene == null)
                return;

            try {
                // Follows JavaFX's view of the stage: a maximized stage is shown maximized, any
                // other stage is shown normally.
                int showCmd = stage.isMaximized() ? SW_SHOWMAXIMIZED : SW_SHOWNORMAL;
                for(long hwnd : hwnds(scene))
                    applyShowCmd(hwnd, showCmd);
            }
            catch(Throwable t) {
                Logger.warn(t, "Could not restore the Windows window from a minimized state");
            }
        }

        /**
         * Writes the show command into the window's placement, keeping its stored rectangles, then
         * shows the window and raises it. ShowWindow still runs when GetWindowPlacement fails.
         */
        private static void applyShowCmd(long hwnd, int showCmd) {
            try(MemoryStack stack = MemoryStack.stackPush()) {
                WINDOWPLACEMENT placement = WINDOWPLACEMENT.calloc(stack);
                placement.length(WINDOWPLACEMENT.SIZEOF);
                if(User32.GetWindowPlacement(null, hwnd, placement)) {
                    placement.showCmd(showCmd);
                    User32.SetWindowPlacement(null, hwnd, placement);
                }
            }

            User32.ShowWindow(hwnd, showCmd);
            User32.BringWindowToTop(hwnd);
        }

        /**
         * Any one of four tests counts as minimized: the JavaFX flag, IsIconic, a minimized show
         * command in the placement, or a window rectangle at the park coordinate. A read failure
         * returns false.
         */
        private static boolean isEffectivelyIconified(Stage stage) {
            if(stage.isIconified())
                return true;

            Scene scene = stage.getScene();
            if(scene == null)
                return false;

            try {
                for(long hwnd : hwnds(scene)) {
                    if(User32.IsIconic(hwnd))
                        return true;
                    try(MemoryStack stack = MemoryStack.stackPush()) {
                        WINDOWPLACEMENT placement = WINDOWPLACEMENT.calloc(stack);
                        placement.length(WINDOWPLACEMENT.SIZEOF);
                        if(User32.GetWindowPlacement(null, hwnd, placement)) {
                            int showCmd = placement.showCmd();
                            if(showCmd == SW_SHOWMINIMIZED || showCmd == SW_SHOWMINNOACTIVE)
                                return true;
                        }

                        RECT rect = RECT.calloc(stack);
                        if(User32.GetWindowRect(null, hwnd, rect) && isMinimizedParkPosition(rect.left(), rect.top()))
                            return true;
                    }
                }

                return false;
            }
            catch(Throwable t) {
                Logger.warn(t, "Could not read whether the Windows window is minimized");
                return false;
            }
        }

        /**
         * No-op when the stage has no scene or the scene has no root.
         */
        private static void pulseScene(Stage stage) {
            Scene scene = stage.getScene();
            if(scene == null)
                return;

            Parent root = scene.getRoot();
            if(root == null)
                return;

            // Apply CSS and toggle visibility so the restored scene gets laid out and repainted.
            root.applyCss();
            root.requestLayout();
            root.setVisible(false);
            root.setVisible(true);
        }

        /**
         * Removes zeros and duplicates from the two pointers, ptr then delegatePtr. Examples:
         * {0,0} gives {}, {5,5} gives {5}, {0,7} gives {7}, {5,0} gives {5}, and {5,7} gives
         * {5,7}.
         */
        private static long[] hwnds(Scene scene) {
            long[] both = readGlassWindowPointers(scene);
            if(both[0] == 0L && both[1] == 0L)
                return new long[0];

            if(both[0] == 0L || both[0] == both[1])
                return new long[]{ both[1] != 0L ? both[1] : both[0] };

            return both[1] == 0L ? new long[]{ both[0] } : both;
        }
    }
}
