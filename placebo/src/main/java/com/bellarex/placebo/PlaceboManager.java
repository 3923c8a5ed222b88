/*
 * Binds a native Vulkan video renderer and its overlay UI through JNI, and loads the platform's
 * native library. setupWithTemporaryFolder makes a temporary directory and calls loadNative, which
 * gets a file name from getNativeLibraryName, copies that classpath resource into the directory
 * and passes its absolute path to System.load. If the ARM build fails with UnsatisfiedLinkError,
 * the lookup runs again without the ARM prefix. The native methods chain long handles: a log
 * handle feeds instance, Vulkan, cache and renderer creation, and a Vulkan handle feeds swapchain,
 * renderer, cache and UI calls.
 */
package com.bellarex.placebo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.NoSuchElementException;

/**
 * Native bindings of the placebo renderer. Handles are raw native pointers passed as long, and 0 or a
 * negative value means failure. The native library has to be loaded through setupWithTemporaryFolder
 * before any call.
 */
public class PlaceboManager {

    /**
     * Receives the lines of a log created by plLogCreate; level 1 fatal, 2 error, 3 warning, 4 info.
     */
    @FunctionalInterface
    public interface LogCallback {
        void onLog(int level, String message);
    }

    /**
     * The only static native method here, so it can be called without a PlaceboManager instance.
     */
    public static native boolean plRequestSaveCurrentFrame(String dir, String fileName);

    public native long getVkGetInstanceProcAddr();
    public native String getWindowingSystem();
    public native int plPreferredAdapterIndex();

    /**
     * The returned handle is the log argument of plVkInstCreate, both plVulkanCreate variants,
     * plCacheCreate and plCreateRenderer, and it is the handle plLogDestroy takes.
     */
    public native long plLogCreate(int level, LogCallback callback);
    public native void plLogDestroy(long log);

    // windowingSystemType: 0 unknown, 1 x11, 2 wayland
    public native long plVkInstCreate(long log, int windowingSystemType);
    public native void plVkInstDestroy(long vkInst);
    /**
     * Takes the instance handle from plVkInstCreate, as do plGetVkInstance, both plVulkanCreate
     * variants, plDestroySurface and plSetHwDeviceCtx.
     */
    public native boolean plInitFunctionPointers(long vkInst);
    public native long plGetVkInstance(long vkInst);
    public native long plGetWin32SurfaceFunctionPointer();

    /**
     * Returns the vulkan handle taken by the swapchain, cache, renderer, frame-generation and UI
     * calls below.
     */
    public native long plVulkanCreate(long log, long vkInst, long surface, boolean hwAccel);
    public native long plVulkanCreateForBestDevice(long log, long vkInst, long surface, int preferHevc, boolean preferIntegrated, boolean hwAccel);
    public native void plVulkanDestroy(long vulkan);
    public native void plDestroySurface(long vkInst, long surface);
    public native boolean plInitQueue(long vulkan);

    /**
     * The cache handle goes to plGpuSetCache, plCacheLoadFile, plCacheSaveFile and plCacheDestroy;
     * bytes is an int, so it cannot exceed Integer.MAX_VALUE.
     */
    public native long plCacheCreate(long log, int bytes);
    public native void plGpuSetCache(long vulkan, long cache);
    public native void plCacheLoadFile(long cache, String path);
    public native void plCacheSaveFile(long cache, String path);
    public native void plCacheDestroy(long cache);

    /**
     * Each swapchain constructor takes the vulkan and surface handles. The result goes to
     * plSwapchainResize, plWaitToRender, the render and frame-generation calls and
     * plCleanupRendererContext.
     */
    public native long plCreateSwapchain(long vulkan, long surface, int presentMode);
    public native long plCreateSwapchainForPacing(long vulkan, long surface, boolean vsync, boolean paced);
    public native long plCreateClockedSwapchain(long vulkan, long surface, int presentMode);
    public native long plCreateSwapchainWithBestPresentMode(long vulkan, long surface, boolean vsync);
    public native boolean plSwapchainResize(long swapchain, int width, int height);
    public native void plDestroySwapchain(long swapchain);

    /**
     * Takes the vulkan handle first and the log second, the reverse of the creation calls above,
     * which take the log first.
     */
    public native long plCreateRenderer(long vulkan, long log);
    public native void plDestroyRenderer(long renderer);
    public native void plCleanupRendererContext(long swapchain);
    /**
     * These switches, like plSetRenderingFormat and plConfigureFsr1, take no handle at all.
     */
    public native void plActivateFastRendering();
    public native void plActivateDefaultRendering();
    public native void plActivateHighQualityRendering();
    public native void plSetRenderingFormat(int format, float targetAspect);
    public native void plConfigureFsr1(boolean enabled, boolean upscale, float sharpness);
    // null clears the custom shader
    public native void plSetCustomShaderText(String shaderText);

    public native boolean plSetHwDeviceCtx(long avBufferRef, long vulkan, long vkInst);
    public native boolean plWaitToRender(long vulkan, long swapchain, int width, int height);
    /**
     * Every handle the frame needs is passed on each call, along with the target size;
     * plRenderUiOnly takes the same set without the frame.
     */
    public native boolean plRenderAvFrameWithUi(long avFrame, long vulkan, long swapchain, long renderer, long ui, int width, int height);
    public native void plRenderUiOnly(long vulkan, long swapchain, long renderer, long ui, int width, int height);

    /**
     * Of the frame-generation calls after this one, only plFgDecodeRealFrame takes a frame and the
     * vulkan handle; the other two work from the swapchain and renderer plus the UI handle.
     */
    public native boolean plFgSetEnabled(long vulkan, boolean enabled);
    public native boolean plFgDecodeRealFrame(long avFrame, long vulkan, long swapchain, long renderer);
    public native boolean plFgPresentLatestReal(long swapchain, long renderer, long ui, int width, int height);
    public native boolean plFgRenderInterpolated(long swapchain, long renderer, long ui, float alpha, int width, int height);

    public native void plSetAmbientBackground(int ambientMode);
    public native void plSetLightBarColor(int argb);

    public native void plSetRtxVideo(long api, boolean enabled, int quality, int target, int hdrMode, boolean split);
    public native void plSetRtxVideoSplitX(float splitX);
    // writes the counters into out and returns how many were written
    public native int plGetRtxVideoStats(double[] out);

    // returns 0 when no font set exists for the locale tag
    public native long nkCreateUI(long vulkan, String localeTag);
    public native void nkDestroyUI(long ui);
    /**
     * Takes the vulkan handle, not the UI handle that nkDestroyUI takes.
     */
    public native void plTextDestroy(long vulkan);
    public native void nkSetTouchpadWidthFraction(float widthFraction);

    /**
     * The flattened UiState, in the order of its fields.
     */
    public native void nkUpdateUIState(boolean showTouchpad,
                                       boolean showPanel,
                                       boolean showPopup,
                                       boolean touchpadPressed,
                                       boolean panelPressed,
                                       boolean panelShowMicButton,
                                       boolean panelShowFullscreenButton,
                                       boolean panelMicButtonPressed,
                                       boolean panelMicButtonActive,
                                       boolean panelShareButtonPressed,
                                       boolean panelPsButtonPressed,
                                       boolean panelOptionsButtonPressed,
                                       boolean panelFullscreenButtonPressed,
                                       boolean panelFullscreenButtonActive,
                                       boolean panelCloseButtonPressed,
                                       boolean panelShowAspectButton,
                                       boolean panelAspectButtonPressed,
                                       int panelAspectModeIndex,
                                       String popupHeaderText,
                                       String popupPopupText,
                                       boolean popupShowCheckbox,
                                       String popupButtonLeft,
                                       String popupButtonRight,
                                       String popupCheckboxText,
                                       boolean popupCheckboxChecked,
                                       boolean popupCheckboxFocused,
                                       boolean popupButtonLeftPressed,
                                       boolean popupButtonLeftFocused,
                                       boolean popupButtonRightPressed,
                                       boolean popupButtonRightFocused,
                                       String contentNotStreamableText,
                                       boolean showContentNotStreamablePopup,
                                       boolean showPerformanceOverlay,
                                       boolean performanceOverlayCollapsed,
                                       boolean performanceOverlayClosePressed,
                                       boolean performanceOverlayArrowPressed,
                                       String performanceOverlayText,
                                       boolean panelShowVolumeButtons,
                                       boolean panelVolumeDownPressed,
                                       boolean panelVolumeUpPressed,
                                       boolean showJoinHint,
                                       String joinHintText,
                                       int padOverlaySeats,
                                       int padOverlayConnectedMask,
                                       String padOverlayNames,
                                       int padOverlayJoinedMask,
                                       boolean padOverlayHold);

    /**
     * Arguments are positional, so callers must keep this order. It puts cancelPressed and
     * backPressed before qrModuleCount, rather than last as PlayerPickerState declares them.
     */
    public native void nkUpdatePlayerPicker(boolean show,
                                            int page,
                                            int focused,
                                            int accountCount,
                                            String title,
                                            String message,
                                            String hint,
                                            String accountNames,
                                            String monograms,
                                            String newAccountText,
                                            String cancelText,
                                            String backText,
                                            boolean showBackButton,
                                            boolean cancelPressed,
                                            boolean backPressed,
                                            int qrModuleCount,
                                            byte[] qrModules,
                                            int typedDigits);

    public native void nkUpdatePlayerPickerAvatars(int edge, int mask, byte[] rgba);

    public static void setupWithTemporaryFolder() throws IOException {
        // A new directory is made on every call, so repeated setup never writes into an earlier
        // copy's folder.
        File temporaryDirectory = Files.createTempDirectory("placebo-jni").toFile();
        temporaryDirectory.deleteOnExit();
        try {
            // Only UnsatisfiedLinkError leads to the retry; an IOException, or the
            // NoSuchElementException from the name lookup, goes straight to the caller. On
            // non-aarch machines both attempts resolve the same file name.
            loadNative(temporaryDirectory, true);
        } catch (UnsatisfiedLinkError e) {
            // Retry without the ARM specific binary
            loadNative(temporaryDirectory, false);
        }
    }

    /**
     * Unpacks the native library into the given directory and loads it from there.
     */
    private static void loadNative(File baseDirectory, boolean allowArm) throws IOException {
        // Throws NoSuchElementException when neither the specific nor the neutral resource exists.
        String nativeLibraryName = getNativeLibraryName(allowArm);
        InputStream libraryStream = PlaceboManager.class.getResourceAsStream("/native-binaries/" + nativeLibraryName);
        // Checked here so the caller gets an IOException instead of a NullPointerException from
        // Files.copy.
        if (libraryStream == null) {
            throw new IOException("Could not find native library " + nativeLibraryName);
        }
        // The copy keeps the resource's file name, e.g. libplacebo-native-64.so inside the
        // temporary directory.
        Path libraryTargetPath = baseDirectory.toPath().resolve(nativeLibraryName);
        try (libraryStream) {
            // System.load takes an absolute file path, not a classpath resource.
            Files.copy(libraryStream, libraryTargetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (AccessDeniedException e) {
            // An existing copy that cannot be replaced is loaded as it is
        }
        // This is registered after the directory's deleteOnExit, and deleteOnExit runs in reverse
        // order of registration. So at exit the file is removed before the directory, which is
        // only deleted when empty.
        libraryTargetPath.toFile().deleteOnExit();
        // A binary that cannot be loaded on this machine, such as one for another architecture,
        // throws UnsatisfiedLinkError here, the error the setup retry catches.
        System.load(libraryTargetPath.toAbsolutePath().toString());
    }

    /**
     * Example: os.arch "aarch64" on Linux with ARM allowed gives "libplacebo-native-arm64.so";
     * "amd64" gives "libplacebo-native-64.so".
     */
    private static String getNativeLibraryName(boolean allowArm) {
        String bitnessArch = System.getProperty("os.arch").toLowerCase();
        // Read with a null default because not every JVM defines this property; it serves only as
        // a second sign of a 64-bit VM.
        String bitnessDataModel = System.getProperty("sun.arch.data.model", null);
        // Either value containing 64 counts, e.g. os.arch amd64, x86_64 or aarch64, or data model
        // 64; anything else gets the 32 suffix.
        boolean is64bit = bitnessArch.contains("64") || (bitnessDataModel != null && bitnessDataModel.contains("64"));
        // The && binds inside the ?: condition, so aarch64 with allowArm false gets an empty
        // prefix and the plain 64 name.
        String arch = bitnessArch.startsWith("aarch") && allowArm ? "arm" : "";

        // On Windows with os.arch amd64 this gives libplacebo-native-64.dll.
        String libraryName = processLibraryName("libplacebo-native-" + arch + (is64bit ? "64" : "32"));
        // Only a name whose resource exists is returned, so a missing ARM or bit-specific build
        // falls through to the neutral name.
        if (hasResource("/native-binaries/" + libraryName)) {
            return libraryName;
        }

        // Bit neutral fallback binary
        libraryName = processLibraryName("libplacebo-native");
        if (hasResource("/native-binaries/" + libraryName)) {
            return libraryName;
        }

        // Reached only on a recognized system; an unrecognized os.name has already thrown from
        // processLibraryName.
        throw new NoSuchElementException("No binary for the current system found, even after trying bit neutral names");
    }

    private static String processLibraryName(String libraryName) {
        // The default is used only when os.name is unset, and it matches none of the branches, so
        // it ends in the exception below.
        String systemName = System.getProperty("os.name", "bare-metal?").toLowerCase();
        // Substring tests, tried in order, where the first match decides the extension; nux
        // matches Linux.
        if (systemName.contains("nux") || systemName.contains("nix")) {
            return libraryName + ".so";
        } else if (systemName.contains("mac")) {
            return libraryName + ".dylib";
        } else if (systemName.contains("windows")) {
            return libraryName + ".dll";
        } else {
            // Thrown unchecked, so it is not covered by the IOException clause of
            // setupWithTemporaryFolder and reaches the caller as is.
            throw new NoSuchElementException("No native library for system " + systemName);
        }
    }

    private static boolean hasResource(String resourceName) {
        // getResource only locates the resource; loadNative opens it later with
        // getResourceAsStream.
        return PlaceboManager.class.getResource(resourceName) != null;
    }
}
