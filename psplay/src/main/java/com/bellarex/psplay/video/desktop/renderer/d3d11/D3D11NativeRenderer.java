/*
 * A thin adapter that implements the shared DxNativeRenderer contract by forwarding each call,
 * argument for argument, to one D3D11Renderer that it creates in its constructor and owns. The DX
 * backend code can drive any DirectX renderer through the interface. D3D11-only operations
 * (texture rendering, real-frame decode, AddRef'd device and context pointers, the context lock
 * and the RTX Video split line and stats) are exposed as extra public methods. The package-private
 * raw() accessor serves calls that neither surface covers. No state is kept here beyond the
 * wrapped renderer, so every result comes straight from the native side.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d11;

import com.bellarex.psplay.video.desktop.renderer.dx.DxNativeRenderer;
import com.bellarex.streamutils.d3d11.D3D11Renderer;

/**
 * D3D11 implementation of {@link DxNativeRenderer}, delegating to an owned
 * {@link D3D11Renderer}.
 */
public final class D3D11NativeRenderer implements DxNativeRenderer {

    /**
     * The single wrapped renderer. It is final and created once, so this adapter and the native
     * object share one lifetime, which ends when dispose() is called.
     */
    private final D3D11Renderer renderer;

    /**
     * Construction only creates the wrapper object. Window-bound setup happens later in init,
     * which receives the window handle and sizes.
     */
    public D3D11NativeRenderer() {
        this.renderer = new D3D11Renderer();
    }

    /** The owned streamutils renderer — for D3D11-specific calls not on
     *  the {@link DxNativeRenderer} surface. */
    D3D11Renderer raw() { return renderer; }

    /**
     * Receives the full startup configuration from the DX backend: window and framebuffer size,
     * video size, aspect handling, HDR, pacing flags, FSR options and locale.
     */
    @Override
    public void init(long windowHandle, int framebufferWidth, int framebufferHeight,
                     int videoWidth, int videoHeight, int aspectMode, float containerAspect,
                     boolean useHdr, float maxBrightness,
                     boolean vsyncEnabled, boolean externallyPaced, boolean forceBlocking,
                     boolean forceNoTearing,
                     boolean fsrUpscalingEnabled, boolean fsrRcasEnabled, float fsrRcasSharpness,
                     String locale) {
        // Arguments go through in exactly the declared order. Several neighbours share a type (the
        // four pacing booleans, the FSR booleans), so a swap here would still compile and would
        // silently change behaviour.
        renderer.init(windowHandle, framebufferWidth, framebufferHeight, videoWidth, videoHeight,
                aspectMode, containerAspect, useHdr, maxBrightness,
                vsyncEnabled, externallyPaced, forceBlocking, forceNoTearing,
                fsrUpscalingEnabled, fsrRcasEnabled, fsrRcasSharpness, locale);
    }

    /**
     * Forwards the new size unchanged. No clamping or zero check happens on this side.
     */
    @Override
    public void resize(int w, int h) { renderer.resize(w, h); }

    /**
     * Pure pass-through with no local state to reset.
     */
    @Override
    public void notifyMonitorChanged() { renderer.notifyMonitorChanged(); }

    /**
     * The aspect mode and container aspect are always updated together, as one call.
     */
    @Override
    public void setAspectMode(int aspectMode, float containerAspect) {
        // Forwarded as given. The integer mode is not validated here.
        renderer.setAspectMode(aspectMode, containerAspect);
    }

    /**
     * The ambient mode integer is forwarded without mapping.
     */
    @Override
    public void setAmbientMode(int mode) { renderer.setAmbientMode(mode); }

    /**
     * The touchpad width fraction is passed on without range checks.
     */
    @Override
    public void setTouchpadWidthFraction(float fraction) {
        // Any bounding of the fraction is left to the native renderer.
        renderer.setTouchpadWidthFraction(fraction);
    }

    /**
     * Takes the same upscale options as init's FSR parameters, plus a quality preset and a maximum
     * upscale factor, for changes while running.
     */
    @Override
    public void setUpscaleOptions(boolean enabled, int qualityPreset,
                                  float maxUpscaleFactor,
                                  boolean rcasEnabled, float rcasSharpness) {
        // The argument order matches the parameter order one to one.
        renderer.setUpscaleOptions(enabled, qualityPreset, maxUpscaleFactor,
                rcasEnabled, rcasSharpness);
    }

    /**
     * The NativeRendererBackend interface names this value packed24bit, while this method calls it
     * argb. The int is forwarded bit for bit, with no conversion in either direction.
     */
    @Override
    public void setLightBarColor(int argb) { renderer.setLightBarColor(argb); }

    /**
     * No frame argument is involved; the call is forwarded as is.
     */
    @Override
    public void renderUiOnly() { renderer.renderUiOnly(); }

    // ==================== GPU frame generation ====================

    @Override
    public boolean setFrameGeneration(boolean enabled) {
        // The boolean comes straight from the native renderer, so a false result is not cached or
        // retried here.
        return renderer.setFrameGeneration(enabled);
    }

    /**
     * Returns the native result directly.
     */
    @Override
    public boolean presentLatestReal() { return renderer.presentLatestReal(); }

    @Override
    public boolean renderInterpolated(float phase) {
        // The phase float is forwarded unchanged. Range handling belongs to the native side.
        return renderer.renderInterpolated(phase);
    }

    // ==================== UI / dialog / picker ====================

    @Override
    public void updateUiState(boolean isTouchpadVisible, boolean isTouchpadPanelVisible,
                              boolean isGlobalPopupVisible, boolean isTouchpadHovered,
                              boolean isPanelHovered, boolean isMicButtonVisible,
                              boolean isFullscreenButtonVisible, boolean isMicButtonHovered,
                              boolean isMicButtonActive, boolean isShareButtonHovered,
                              boolean isPsButtonHovered, boolean isOptionsButtonHovered,
                              boolean isFullscreenButtonHovered, boolean isFullscreenButtonActive,
                              boolean isCloseButtonHovered, boolean isTouchpadSizeButtonVisible,
                              boolean isTouchpadSizeButtonHovered, int touchpadSizeValue,
                              String popupHeader, String popupText,
                              boolean popupShowSwitch,
                              String popupLeftButton, String popupRightButton,
                              String popupSwitchText, boolean popupSwitchChecked,
                              boolean popupSwitchHovered,
                              boolean popupLeftButtonHovered, boolean popupLeftButtonFocused,
                              boolean popupRightButtonHovered, boolean popupRightButtonFocused,
                              String contentNotStreamableText, boolean showContentNotStreamable,
                              boolean showPerfOverlay, boolean perfOverlayCollapsed,
                              boolean perfOverlayCloseHovered, boolean perfOverlayArrowHovered,
                              String perfOverlayText,
                              boolean isVolumeButtonsVisible, boolean isVolumeDownButtonHovered,
                              boolean isVolumeUpButtonHovered,
                              boolean showJoinHint, String joinHintText,
                              int padOverlaySeats, int padOverlayConnectedMask,
                              String padOverlayNames, int padOverlayJoinedMask,
                              boolean padOverlayHoldPressed) {
        // The parameter list is long and mostly boolean, so the order must match exactly. The pad
        // overlay values go out as seats, connectedMask, names, joinedMask.
        // NativeRendererBackend.setPadOverlay declares them as seats, connectedMask, joinedMask,
        // names, so callers mapping between the two must reorder them.
        renderer.d3d11UpdateUIState(isTouchpadVisible, isTouchpadPanelVisible, isGlobalPopupVisible,
                isTouchpadHovered, isPanelHovered, isMicButtonVisible, isFullscreenButtonVisible,
                isMicButtonHovered, isMicButtonActive, isShareButtonHovered,
                isPsButtonHovered, isOptionsButtonHovered, isFullscreenButtonHovered,
                isFullscreenButtonActive, isCloseButtonHovered, isTouchpadSizeButtonVisible,
                isTouchpadSizeButtonHovered, touchpadSizeValue,
                popupHeader, popupText, popupShowSwitch, popupLeftButton, popupRightButton,
                popupSwitchText, popupSwitchChecked, popupSwitchHovered,
                popupLeftButtonHovered, popupLeftButtonFocused,
                popupRightButtonHovered, popupRightButtonFocused,
                contentNotStreamableText, showContentNotStreamable, showPerfOverlay,
                perfOverlayCollapsed, perfOverlayCloseHovered, perfOverlayArrowHovered,
                perfOverlayText, isVolumeButtonsVisible, isVolumeDownButtonHovered, isVolumeUpButtonHovered,
                showJoinHint, joinHintText,
                padOverlaySeats, padOverlayConnectedMask, padOverlayNames,
                padOverlayJoinedMask, padOverlayHoldPressed);
    }

    /**
     * Mirrors the fields of PlayerPickerData, with three extras: the visible flag and the two
     * hover flags.
     */
    @Override
    public void updatePlayerPicker(boolean visible, int page, int focused, int accountCount,
                                   String title, String message, String hint,
                                   String accountNames, String initials,
                                   String newAccountText, String cancelText, String backText,
                                   boolean showBackButton, boolean cancelHovered,
                                   boolean backHovered, int qrModuleCount,
                                   byte[] qrModules, int typedDigits) {
        // The initials argument is the same data PlayerPickerData calls monograms. The qrModules
        // array reference is handed over as is, with no copy on this side.
        renderer.d3d11UpdatePlayerPicker(visible, page, focused, accountCount,
                title, message, hint, accountNames, initials,
                newAccountText, cancelText, backText, showBackButton,
                cancelHovered, backHovered, qrModuleCount, qrModules, typedDigits);
    }

    /**
     * Supplies avatar pixels for the player picker tiles.
     */
    @Override
    public void updatePlayerPickerAvatars(int edge, int mask, byte[] rgba) {
        // The edge, mask and RGBA buffer go through unchanged. Layout checks, if any, happen
        // natively.
        renderer.d3d11UpdatePlayerPickerAvatars(edge, mask, rgba);
    }

    /**
     * The directory and file name arrive as separate strings.
     */
    @Override
    public boolean requestSaveCurrentFrame(String directory, String fileName) {
        // The boolean means the native renderer accepted the request. This class keeps no
        // pending-save state.
        return renderer.requestSaveCurrentFrame(directory, fileName);
    }

    /** Release the D3D11 renderer. */
    @Override
    public void dispose() { renderer.dispose(); }

    // =======================================================================
    // D3D11-ONLY surface

    /** Render a D3D11 texture array slice. */
    public void renderD3D11Texture(long texChromiumWrapPtr, int arraySlice) {
        // The texture pointer and array slice come from the backend's AVFrame handling and are not
        // checked again here.
        renderer.renderD3D11Texture(texChromiumWrapPtr, arraySlice);
    }

    /** Hand a real frame to the frame-generation path. */
    public int decodeRealFrame(long texChromiumWrapPtr, int arraySlice) {
        // The int result of the native decode is returned unchanged to the frame-generation
        // caller.
        return renderer.decodeRealFrame(texChromiumWrapPtr, arraySlice);
    }

    /** Pointer to the renderer's context lock. */
    public long getContextLockPtr()                 { return renderer.getContextLockPtr(); }

    /** AddRef'd {@code ID3D11Device*}. */
    public long getD3D11DevicePtrAddRef()           { return renderer.getD3D11DevicePtrAddRef(); }
    /** AddRef'd {@code ID3D11DeviceContext*} (immediate). */
    public long getD3D11ImmediateContextPtrAddRef() { return renderer.getD3D11ImmediateContextPtrAddRef(); }

    // ---- RTX Video split line ------------

    public void setRtxVideoSplitX(float x) { renderer.setRtxVideoSplitX(x); }

    /** RTX Video diagnostic counters. */
    public double[] getRtxVideoStats() { return renderer.getRtxVideoStats(); }
}
