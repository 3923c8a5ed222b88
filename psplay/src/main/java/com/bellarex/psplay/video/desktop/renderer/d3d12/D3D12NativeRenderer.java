/*
 * Delegates each DxNativeRenderer call to a single D3D12Renderer owned by this object, and adds
 * D3D12-only entry points that feed it GPU textures or software-decoded planes by raw native
 * address. Only the calls that draw or decode a frame go through the fatal path:
 * presentLatestReal, renderInterpolated, renderD3D12Texture, renderSoftwareFrame and both
 * decodeReal methods. Setup, option, UI, device-query and dispose calls let any exception pass
 * without running the listener. The listener is the one piece of mutable state, held in a volatile
 * field so it can be set on a different thread from the one making frame calls.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.video.desktop.renderer.dx.DxNativeRenderer;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

/**
 * {@link DxNativeRenderer} backend that forwards each call to
 * {@code com.bellarex.streamutils.d3d12.D3D12Renderer}.
 *
 * <p>Exceptions from the frame calls notify the fatal-error listener before they are rethrown.
 */
public final class D3D12NativeRenderer implements DxNativeRenderer {
    /**
     * Created with the wrapper and never replaced, so raw(), the delegating methods and the device
     * getters all reach the same native renderer.
     */
    private final D3D12Renderer renderer = new D3D12Renderer();

    /**
     * Notified when a frame call throws, see {@link #fatal}.
     */
    private volatile Runnable fatalErrorListener;

    /** Not part of the {@link DxNativeRenderer} interface. */
    D3D12Renderer raw() {
        // Calls made on the returned instance skip the try/catch wrappers below, so their failures
        // never reach the fatal-error listener.
        return renderer;
    }

    /** Not part of the {@link DxNativeRenderer} interface: see {@link #fatal}. */
    void setFatalErrorListener(Runnable listener) {
        // Holds only one listener: a new call replaces the previous one, and null turns
        // notification off because fatal checks for null.
        fatalErrorListener = listener;
    }

    /**
     * Runs the fatal-error listener, if one is set, and returns the exception for rethrowing.
     */
    private RuntimeException fatal(RuntimeException e) {
        // Reading the volatile field once means the null check and the run use the same listener,
        // even if another thread swaps it in between.
        Runnable listener = fatalErrorListener;
        if (listener != null) {
            // Runs synchronously on the thread whose frame call failed, before the exception
            // leaves this class. If the listener itself throws, that exception propagates instead
            // of the original.
            listener.run();
        }
        // Returning the exception instead of throwing it lets callers write throw fatal(e), so the
        // compiler sees that the catch block ends and needs no return value in the boolean and int
        // methods.
        return e;
    }

    @Override
    public void init(long hwnd, int fbWidth, int fbHeight, int videoWidth, int videoHeight,
            int aspectMode, float targetAspect, boolean useHdr, float hdrPeak, boolean vsyncEnabled,
            boolean externallyPaced, boolean forceBlocking, boolean forceNoTearing,
            boolean upscaleEnabled, boolean rcasEnabled, float rcasSharpness, String localeTag) {
        // All seventeen arguments are forwarded positionally with no checks; an exception from
        // init does not notify the fatal-error listener.
        renderer.init(hwnd, fbWidth, fbHeight, videoWidth, videoHeight, aspectMode, targetAspect,
                useHdr, hdrPeak, vsyncEnabled, externallyPaced, forceBlocking, forceNoTearing,
                upscaleEnabled, rcasEnabled, rcasSharpness, localeTag);
    }

    @Override
    public void resize(int fbWidth, int fbHeight) {
        renderer.resize(fbWidth, fbHeight);
    }

    @Override
    public void notifyMonitorChanged() {
        renderer.notifyMonitorChanged();
    }

    @Override
    public void setAspectMode(int aspectMode, float targetAspect) {
        renderer.setAspectMode(aspectMode, targetAspect);
    }

    @Override
    public void setAmbientMode(int ambientMode) {
        renderer.setAmbientMode(ambientMode);
    }

    @Override
    public void setTouchpadWidthFraction(float widthFraction) {
        renderer.setTouchpadWidthFraction(widthFraction);
    }

    @Override
    public void setUpscaleOptions(boolean enabled, int upscaleMode, float maxScale,
            boolean rcasEnabled, float rcasSharpness) {
        renderer.setUpscaleOptions(enabled, upscaleMode, maxScale, rcasEnabled, rcasSharpness);
    }

    @Override
    public void setLightBarColor(int lightBarArgb) {
        renderer.setLightBarColor(lightBarArgb);
    }

    @Override
    public void renderUiOnly() {
        renderer.renderUiOnly();
    }

    @Override
    public boolean setFrameGeneration(boolean enabled) {
        // The renderer's result is returned unchanged, and a failure here is not routed through
        // fatal.
        return renderer.setFrameGeneration(enabled);
    }

    @Override
    public boolean presentLatestReal() {
        // Only RuntimeException is caught, so an Error thrown by the native side propagates
        // without running the listener.
        try {
            return renderer.presentLatestReal();
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    @Override
    public boolean renderInterpolated(float phase) {
        try {
            // phase is forwarded unchecked; any range check is left to the renderer.
            return renderer.renderInterpolated(phase);
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    @Override
    public void updateUiState(boolean showTouchpad, boolean showPanel, boolean showPopup,
            boolean touchpadPressed, boolean panelPressed, boolean panelShowMicButton,
            boolean panelShowFullscreenButton, boolean panelMicButtonPressed,
            boolean panelMicButtonActive, boolean panelShareButtonPressed,
            boolean panelPsButtonPressed, boolean panelOptionsButtonPressed,
            boolean panelFullscreenButtonPressed, boolean panelFullscreenButtonActive,
            boolean panelCloseButtonPressed, boolean panelShowAspectButton,
            boolean panelAspectButtonPressed, int panelAspectModeIndex, String popupHeaderText,
            String popupPopupText, boolean popupShowCheckbox, String popupButtonLeft,
            String popupButtonRight, String popupCheckboxText, boolean popupCheckboxChecked,
            boolean popupCheckboxFocused, boolean popupLeftButtonPressed,
            boolean popupLeftButtonFocused, boolean popupRightButtonPressed,
            boolean popupRightButtonFocused, String contentNotStreamableText,
            boolean showContentNotStreamable, boolean showPerfOverlay, boolean perfOverlayCollapsed,
            boolean perfOverlayClosePressed, boolean perfOverlayArrowPressed,
            String perfOverlayText, boolean panelShowVolumeButtons,
            boolean panelVolumeDownPressed, boolean panelVolumeUpPressed, boolean showJoinHint,
            String joinHintText, int padOverlaySeats, int padOverlayConnectedMask,
            String padOverlayNames, int padOverlayJoinedMask, boolean padOverlayHold) {
        // The arguments are passed strictly by position, and many neighbours share a type
        // (adjacent booleans, adjacent Strings). A reordering when a parameter is added would
        // still compile but would switch the wrong UI element, so keep this list in the same order
        // as the method signature.
        renderer.d3d12UpdateUIState(showTouchpad, showPanel, showPopup, touchpadPressed,
                panelPressed, panelShowMicButton, panelShowFullscreenButton, panelMicButtonPressed,
                panelMicButtonActive, panelShareButtonPressed, panelPsButtonPressed,
                panelOptionsButtonPressed, panelFullscreenButtonPressed,
                panelFullscreenButtonActive, panelCloseButtonPressed, panelShowAspectButton,
                panelAspectButtonPressed, panelAspectModeIndex, popupHeaderText, popupPopupText,
                popupShowCheckbox, popupButtonLeft, popupButtonRight, popupCheckboxText,
                popupCheckboxChecked, popupCheckboxFocused, popupLeftButtonPressed,
                popupLeftButtonFocused, popupRightButtonPressed, popupRightButtonFocused,
                contentNotStreamableText, showContentNotStreamable, showPerfOverlay,
                perfOverlayCollapsed, perfOverlayClosePressed, perfOverlayArrowPressed,
                perfOverlayText, panelShowVolumeButtons, panelVolumeDownPressed,
                panelVolumeUpPressed, showJoinHint, joinHintText, padOverlaySeats,
                padOverlayConnectedMask, padOverlayNames, padOverlayJoinedMask, padOverlayHold);
    }

    @Override
    public void updatePlayerPicker(boolean show, int page, int focused, int accountCount,
            String title, String message, String hint, String accountNames, String monograms,
            String newAccountText, String cancelText, String backText, boolean showBackButton,
            boolean cancelPressed, boolean backPressed, int qrModuleCount, byte[] qrModules,
            int typedDigits) {
        // qrModules is handed over as the same array reference, with qrModuleCount passed beside
        // it; this wrapper does not check that the two agree.
        renderer.d3d12UpdatePlayerPicker(show, page, focused, accountCount, title, message, hint,
                accountNames, monograms, newAccountText, cancelText, backText, showBackButton,
                cancelPressed, backPressed, qrModuleCount, qrModules, typedDigits);
    }

    @Override
    public void updatePlayerPickerAvatars(int edge, int mask, byte[] rgba) {
        // edge, mask and the rgba buffer are forwarded as given, with no size check against each
        // other.
        renderer.d3d12UpdatePlayerPickerAvatars(edge, mask, rgba);
    }

    @Override
    public boolean requestSaveCurrentFrame(String directoryPath, String fileName) {
        // The boolean comes straight from the renderer; failures here bypass the fatal-error
        // listener.
        return renderer.requestSaveCurrentFrame(directoryPath, fileName);
    }

    @Override
    public void dispose() {
        // The listener is not cleared here, so a frame call that fails after dispose still
        // notifies it.
        renderer.dispose();
    }

    /** D3D12 video texture entry, not part of the {@link DxNativeRenderer} interface. */
    public void renderD3D12Texture(long texturePtr, int subresource, long fencePtr,
            long fenceValueAddress) {
        try {
            // The texture, fence and fence-value arguments are raw native addresses passed as
            // longs, and a zero value is not rejected here.
            renderer.renderD3D12Texture(texturePtr, subresource, fencePtr, fenceValueAddress);
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    /** Software-decoded frame entry, see {@link D3D12Renderer#renderSoftwareFrame}. */
    public void renderSoftwareFrame(long yPtr, int yStride, long uvPtr, int uvStride, int width,
            int height, boolean p010) {
        try {
            // The plane pointers and strides are forwarded as given; this wrapper does not check
            // that width, height and strides describe valid memory.
            renderer.renderSoftwareFrame(yPtr, yStride, uvPtr, uvStride, width, height, p010);
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    /** Real-frame texture feed, see {@link D3D12Renderer#decodeRealD3D12Texture}. */
    public int decodeRealD3D12Texture(long texturePtr, int subresource, long fencePtr,
            long fenceValueAddress) {
        try {
            // The int result is returned unchanged. On failure the listener runs first, and then
            // the same exception is rethrown.
            return renderer.decodeRealD3D12Texture(texturePtr, subresource, fencePtr,
                    fenceValueAddress);
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    /** Software-decoded real-frame feed, see {@link D3D12Renderer#decodeRealSoftwareFrame}. */
    public int decodeRealSoftwareFrame(long yPtr, int yStride, long uvPtr, int uvStride, int width,
            int height, boolean p010) {
        // Mirrors decodeRealD3D12Texture for CPU-side planes, with the same fatal handling and the
        // int result passed through.
        try {
            return renderer.decodeRealSoftwareFrame(yPtr, yStride, uvPtr, uvStride, width, height,
                    p010);
        } catch (RuntimeException e) {
            throw fatal(e);
        }
    }

    /** Device pointer with an added reference, as held by a {@link D3D12Context}. */
    public long getD3D12DevicePtrAddRef() {
        // As the name and D3D12Context say, the pointer carries a reference meant for the holder.
        // Nothing in this class releases it, so whoever takes it owns that reference.
        return renderer.getD3D12DevicePtrAddRef();
    }

    public int getDxgiAdapterIndex() {
        // Together with the device pointer above, this supplies the two values a D3D12Context is
        // built from.
        return renderer.getDxgiAdapterIndex();
    }

    public boolean queryVideoDecodeSupport(int codec, int bitDepth, int width, int height) {
        // The decode-support query is forwarded unchanged and is not wrapped, so a failure here
        // does not notify the listener.
        return renderer.queryVideoDecodeSupport(codec, bitDepth, width, height);
    }
}
