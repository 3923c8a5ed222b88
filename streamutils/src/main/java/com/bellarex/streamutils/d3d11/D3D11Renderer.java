/*
 * Wraps a native Direct3D 11 renderer behind one long handle that init obtains from nativeInit.
 * Every public instance method except init first checks that handle. While it is 0 (before init,
 * after a failed init, or after dispose), such a method does nothing or returns false, -1, 0 or an
 * empty array without calling native code. dispose hands the handle to nativeDispose and zeroes
 * it, so later calls become no-ops. init, resize, notifyMonitorChanged and setUpscaleOptions
 * rethrow native RuntimeExceptions as IllegalStateException, requestSaveCurrentFrame turns them
 * into false, and the other methods let them propagate.
 */
package com.bellarex.streamutils.d3d11;

import java.util.Arrays;

public final class D3D11Renderer {
    /**
     * Opaque native renderer handle, where 0 means no renderer. Only init stores a nonzero value,
     * and both a failed init and dispose put it back to 0.
     */
    private long nativeHandle;

    /**
     * This method is static and takes no handle, so support can be checked before any instance is
     * created or initialized.
     */
    public static native boolean nativeIsD3D11Supported();

    /**
     * Returns the new renderer handle, and init treats a result of 0 as failure. init never passes
     * a null localeTag here, because it substitutes "en" first.
     */
    private native long nativeInit(long hwnd, int fbWidth, int fbHeight,
                                   int videoWidth, int videoHeight,
                                   int aspectMode, float targetAspect,
                                   boolean useHdr, float maxHdrLuminance,
                                   boolean vsyncEnabled,
                                   boolean externallyPaced,
                                   boolean forceBlockingPresent,
                                   boolean forceNoTearing,
                                                                           boolean upscalingEnabled,
                                                                           boolean rcasEnabled,
                                                                           float rcasSharpness,
                                   String localeTag);

    /**
     * Called only from resize, after the handle check.
     */
    private native void nativeResize(long handle, int fbWidth, int fbHeight);

    private native void nativeNotifyMonitorChanged(long handle);

    private native void nativeSetAspectMode(long handle, int mode, float targetAspectRatio);

    private native void nativeSetAmbientMode(long handle, int mode);

    private native void nativeSetTouchpadWidthFraction(long handle, float fraction);
    
    private native void nativeSetUpscaleOptions(long handle, boolean enabled, int upscaleMode, float maxScale, boolean rcasEnabled, float rcasSharpness);

    private native void nativeRenderD3D11TextureSlice(long handle, long d3d11Texture2DPtr, int sliceIndex);

    private native void nativeRenderUiOnly(long handle);

    private native boolean nativeSetFrameGeneration(long handle, boolean enabled);

    /**
     * The int result reaches callers unchanged through decodeRealFrame, which returns -1 by itself
     * when it cannot make this call.
     */
    private native int nativeDecodeRealFrame(long handle, long d3d11Texture2DPtr, int sliceIndex);

    private native boolean nativePresentLatestReal(long handle);

    private native boolean nativeRenderInterpolated(long handle, float alpha);

    private native void nativeSetRtxVideo(long handle, boolean enabled, int quality, int target,
                                          int hdrMode, boolean splitView);

    private native void nativeSetRtxVideoSplitX(long handle, float splitX);

    /**
     * getRtxVideoStats passes a 64-slot array and treats the returned int as the number of valid
     * leading entries.
     */
    private native int nativeGetRtxVideoStats(long handle, double[] out);

    private native long nativeGetD3D11DevicePtrAddRef(long handle);

    private native long nativeGetD3D11ImmediateContextPtrAddRef(long handle);

    private native long nativeGetContextLockPtr(long handle);

    /**
     * Native code receives these arguments by position, so the public wrapper must forward them in
     * exactly this order. Adding, removing or retyping one needs the same change on the native
     * side.
     */
    private native void d3d11UpdateUIState(long handle,
                                           boolean showTouchpad,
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
     * Arguments are matched by position on the native side, as with d3d11UpdateUIState; the QR
     * data goes across as a byte array plus a separate qrModuleCount int.
     */
    private native void d3d11UpdatePlayerPicker(long handle,
                                                boolean show,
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

    /**
     * Avatar pixels cross as a raw byte array next to the edge and mask ints, and the wrapper
     * forwards all three unchanged.
     */
    private native void d3d11UpdatePlayerPickerAvatars(long handle, int edge, int mask, byte[] rgba);
    
    private native void nativeSetLightBarColor(long handle, int barColor);
    
    /**
     * This method is static, like nativeGetLockFnPtr, so these function pointers can be fetched
     * without an instance or a handle.
     */
    public static native long nativeGetUnlockFnPtr();
    
	public static native long nativeGetLockFnPtr();

    /**
     * Called only by dispose, which zeroes the handle right afterwards so the same value is never
     * passed here twice.
     */
    private native void nativeDispose(long handle);
    /**
     * Only requestSaveCurrentFrame calls this, after it has rejected a missing handle and null
     * strings.
     */
    private native boolean nativeRequestSaveCurrentFrame(long handle, String directoryPath, String fileNamePrefix);

    /**
     * Creates the native renderer and keeps its handle; a null localeTag becomes "en" before the
     * call. Failure surfaces as IllegalStateException in two forms: a RuntimeException from
     * nativeInit, kept as the cause, or a returned handle of 0.
     */
    public void init(long hwnd, int fbWidth, int fbHeight,
                     int videoWidth, int videoHeight,
                     int aspectMode, float targetAspect,
                     boolean useHdr, float maxHdrLuminance,
                     boolean vsyncEnabled,
                     boolean externallyPaced,
                     boolean forceBlockingPresent,
                     boolean forceNoTearing,
                         boolean upscalingEnabled,
                         boolean rcasEnabled,
                         float rcasSharpness,
                     String localeTag) throws IllegalStateException {
        try {
            this.nativeHandle = nativeInit(hwnd, fbWidth, fbHeight,
                                           videoWidth, videoHeight,
                                           aspectMode, targetAspect,
                                           useHdr, maxHdrLuminance,
                                           vsyncEnabled,
                                           externallyPaced,
                                           forceBlockingPresent,
                                           forceNoTearing,
                                               upscalingEnabled,
                                               rcasEnabled,
                                               rcasSharpness,
                                           localeTag == null ? "en" : localeTag);
        } catch (RuntimeException e) {
            // The failed call never assigned a handle, so clearing here drops any earlier handle
            // rather than keeping it. The instance then stays in the no-renderer state and every
            // other method remains a no-op.
            this.nativeHandle = 0L;
            throw new IllegalStateException("D3D11 init failed: " + e.getMessage(), e);
        }
        // A 0 returned without an exception is also treated as failure, so init never completes
        // normally without a usable handle.
        if (this.nativeHandle == 0L) {
            throw new IllegalStateException("Failed to init D3D11 renderer");
        }
    }

    /**
     * Does nothing before init or after dispose. Otherwise a RuntimeException from native code is
     * rethrown as IllegalStateException with the original as the cause. fbWidth and fbHeight are
     * forwarded unchecked, so zero or negative sizes reach native code as given.
     */
    public void resize(int fbWidth, int fbHeight) throws IllegalStateException {
        if (this.nativeHandle == 0L) {
            return;
        }
        try {
            nativeResize(this.nativeHandle, fbWidth, fbHeight);
        } catch (RuntimeException e) {
            throw new IllegalStateException("D3D11 resize failed: " + e.getMessage(), e);
        }
    }

    /** Notifies the native renderer that the window's monitor changed. */
    public void notifyMonitorChanged() {
        // Uses the same guard and exception wrapping as resize, and sends nothing while no
        // renderer exists.
        if (this.nativeHandle == 0L) {
            return;
        }
        try {
            nativeNotifyMonitorChanged(this.nativeHandle);
        } catch (RuntimeException e) {
            throw new IllegalStateException("D3D11 notify monitor changed failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Forwards all five upscaling settings in one call. Like resize, it ignores the call without a
     * handle and wraps native RuntimeExceptions in IllegalStateException.
     */
    public void setUpscaleOptions(boolean enabled, int upscaleMode, float maxScale, boolean rcasEnabled, float rcasSharpness) throws IllegalStateException {
        if (this.nativeHandle == 0L) {
            return;
        }
        try {
            nativeSetUpscaleOptions(this.nativeHandle, enabled, upscaleMode, maxScale, rcasEnabled, rcasSharpness);
        } catch (RuntimeException e) {
            throw new IllegalStateException("D3D11 set upscaling options failed: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike resize, this setter and the ones after it do not wrap exceptions, so a
     * RuntimeException from native code reaches the caller unchanged.
     */
    public void setAspectMode(int mode, float targetAspectRatio) {
        if (this.nativeHandle != 0L) {
            nativeSetAspectMode(this.nativeHandle, mode, targetAspectRatio);
        }
    }

    /**
     * The mode int goes to native code without validation, and nothing is sent before init.
     */
    public void setAmbientMode(int mode) {
        if (this.nativeHandle != 0L) {
            nativeSetAmbientMode(this.nativeHandle, mode);
        }
    }

    /** Updates the light-bar color (ARGB) shown by the native overlay. */
    public void setLightBarColor(int barColor) {
        // The call is skipped silently before init, and the color int is passed through as is.
        if (this.nativeHandle != 0L) {
            nativeSetLightBarColor(this.nativeHandle, barColor);
        }
    }

    /** Sets the touchpad width as a fraction passed to the native overlay. */
    public void setTouchpadWidthFraction(float fraction) {
        // No range check is made here, so a fraction outside 0 to 1 reaches native code unchanged.
        if (this.nativeHandle != 0L) {
            nativeSetTouchpadWidthFraction(this.nativeHandle, fraction);
        }
    }

    /**
     * Needs both a renderer and a nonzero texture pointer. If either is 0, the frame is dropped
     * silently, with no error or return value to tell the caller.
     */
    public void renderD3D11Texture(long d3d11Texture2DPtr, int sliceIndex) {
        if (this.nativeHandle != 0L && d3d11Texture2DPtr != 0L) {
            nativeRenderD3D11TextureSlice(this.nativeHandle, d3d11Texture2DPtr, sliceIndex);
        }
    }

    /**
     * Without a handle nothing is sent; otherwise the native call gets only the handle and no
     * texture.
     */
    public void renderUiOnly() {
        if (this.nativeHandle == 0L) {
            return;
        }
        nativeRenderUiOnly(this.nativeHandle);
    }

    /**
     * Returns false when no renderer exists and the native result otherwise, so false covers both
     * cases.
     */
    public boolean setFrameGeneration(boolean enabled) {
        if (this.nativeHandle == 0L) {
            return false;
        }
        return nativeSetFrameGeneration(this.nativeHandle, enabled);
    }

    /**
     * Returns -1 without any native call when there is no renderer or the texture pointer is 0.
     * Otherwise the native int is passed through unchanged.
     */
    public int decodeRealFrame(long d3d11Texture2DPtr, int sliceIndex) {
        if (this.nativeHandle == 0L || d3d11Texture2DPtr == 0L) {
            return -1;
        }
        return nativeDecodeRealFrame(this.nativeHandle, d3d11Texture2DPtr, sliceIndex);
    }

    /**
     * Returns false when no renderer exists; otherwise it returns whatever native code reports.
     */
    public boolean presentLatestReal() {
        if (this.nativeHandle == 0L) {
            return false;
        }
        return nativePresentLatestReal(this.nativeHandle);
    }

    /**
     * alpha is forwarded unclamped, and the method returns false when no renderer exists.
     */
    public boolean renderInterpolated(float alpha) {
        if (this.nativeHandle == 0L) {
            return false;
        }
        return nativeRenderInterpolated(this.nativeHandle, alpha);
    }

    /**
     * All five RTX Video settings are applied in one native call, and nothing is sent while no
     * renderer exists.
     */
    public void setRtxVideo(boolean enabled, int quality, int target, int hdrMode, boolean splitView) {
        if (this.nativeHandle != 0L) {
            nativeSetRtxVideo(this.nativeHandle, enabled, quality, target, hdrMode, splitView);
        }
    }

    /**
     * splitX goes to native code without a range check.
     */
    public void setRtxVideoSplitX(float splitX) {
        if (this.nativeHandle != 0L) {
            nativeSetRtxVideoSplitX(this.nativeHandle, splitX);
        }
    }

    /**
     * Copies the first len values reported by the native call into an array of the right size. For
     * example, len 5 yields a 5-element array, while 0, a negative len or no renderer yields an
     * empty array. A len above 64 would give a longer array whose extra slots Arrays.copyOf fills
     * with 0.0.
     */
    public double[] getRtxVideoStats() {
        if (this.nativeHandle == 0L) {
            return new double[0];
        }
        // A fresh scratch array is made on each call, and the returned copy is new as well, so
        // results from separate calls never share storage.
        double[] tmp = new double[64];
        int len = nativeGetRtxVideoStats(this.nativeHandle, tmp);
        return len <= 0 ? new double[0] : Arrays.copyOf(tmp, len);
    }

    /**
     * Returns 0 instead of a pointer when no renderer exists, so callers must check for 0 before
     * using the value.
     */
    public long getD3D11DevicePtrAddRef() {
        if (this.nativeHandle == 0L) {
            return 0L;
        }
        return nativeGetD3D11DevicePtrAddRef(this.nativeHandle);
    }

    /**
     * Gives the same 0 result as getD3D11DevicePtrAddRef when no renderer exists.
     */
    public long getD3D11ImmediateContextPtrAddRef() {
        if (this.nativeHandle == 0L) {
            return 0L;
        }
        return nativeGetD3D11ImmediateContextPtrAddRef(this.nativeHandle);
    }

    /**
     * Returns 0 without a renderer; otherwise it returns the raw value from native code as a long.
     */
    public long getContextLockPtr() {
        if (this.nativeHandle == 0L) {
            return 0L;
        }
        return nativeGetContextLockPtr(this.nativeHandle);
    }

    /**
     * Forwards the complete overlay state to native code in one call, keeping each argument in its
     * declared order. Strings, null included, pass through without substitution, unlike init's
     * localeTag.
     */
    public void d3d11UpdateUIState(boolean showTouchpad,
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
                                   boolean padOverlayHold) {
        // Without a handle the whole update is discarded.
        if (this.nativeHandle == 0L) return;
        // Java picks the private native overload here because of the extra leading long handle
        // argument.
        d3d11UpdateUIState(this.nativeHandle,
                            showTouchpad,
                            showPanel,
                            showPopup,
                            touchpadPressed,
                            panelPressed,
                            panelShowMicButton,
                            panelShowFullscreenButton,
                            panelMicButtonPressed,
                            panelMicButtonActive,
                            panelShareButtonPressed,
                            panelPsButtonPressed,
                            panelOptionsButtonPressed,
                            panelFullscreenButtonPressed,
                            panelFullscreenButtonActive,
                            panelCloseButtonPressed,
                            panelShowAspectButton,
                            panelAspectButtonPressed,
                            panelAspectModeIndex,
                            popupHeaderText,
                            popupPopupText,
                            popupShowCheckbox,
                            popupButtonLeft,
                            popupButtonRight,
                            popupCheckboxText,
                            popupCheckboxChecked,
                            popupCheckboxFocused,
                            popupButtonLeftPressed,
                            popupButtonLeftFocused,
                            popupButtonRightPressed,
                            popupButtonRightFocused,
                            contentNotStreamableText,
                            showContentNotStreamablePopup,
                            showPerformanceOverlay,
                            performanceOverlayCollapsed,
                            performanceOverlayClosePressed,
                            performanceOverlayArrowPressed,
                            performanceOverlayText,
                            panelShowVolumeButtons,
                            panelVolumeDownPressed,
                            panelVolumeUpPressed,
                            showJoinHint,
                            joinHintText,
                            padOverlaySeats,
                            padOverlayConnectedMask,
                            padOverlayNames,
                            padOverlayJoinedMask,
                            padOverlayHold);
    }

    /** Sends player-picker state to the native overlay renderer. */
    public void d3d11UpdatePlayerPicker(boolean show,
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
                                        int typedDigits) {
        // The update is dropped when no renderer exists, like the UI state update.
        if (this.nativeHandle == 0L) return;
        // Resolves to the private native overload through the leading handle argument, with the
        // rest forwarded in declared order.
        d3d11UpdatePlayerPicker(this.nativeHandle,
                                show,
                                page,
                                focused,
                                accountCount,
                                title,
                                message,
                                hint,
                                accountNames,
                                monograms,
                                newAccountText,
                                cancelText,
                                backText,
                                showBackButton,
                                cancelPressed,
                                backPressed,
                                qrModuleCount,
                                qrModules,
                                typedDigits);
    }

    /** Forwards avatar RGBA pixels to the native player picker. */
    public void d3d11UpdatePlayerPickerAvatars(int edge, int mask, byte[] rgba) {
        // rgba is forwarded as given, together with edge and mask, once a handle exists.
        if (this.nativeHandle == 0L) return;
        d3d11UpdatePlayerPickerAvatars(this.nativeHandle, edge, mask, rgba);
    }

    /**
     * A second call finds the handle at 0 and does nothing. Zeroing the handle right after
     * nativeDispose keeps every other method from passing the disposed value to native code.
     */
    public void dispose() {
        if (this.nativeHandle != 0L) {
            nativeDispose(this.nativeHandle);
            this.nativeHandle = 0L;
        }
    }

    /**
     * Returns false without throwing when there is no renderer, when either string is null, or
     * when native code throws a RuntimeException; otherwise it returns the native result.
     * Throwables that are not RuntimeExceptions, such as linkage errors, still propagate.
     */
    public boolean requestSaveCurrentFrame(String directoryPath, String fileNamePrefix) {
        if (this.nativeHandle == 0L) {
            return false;
        }
        if (directoryPath == null || fileNamePrefix == null) {
            return false;
        }
        try {
            return nativeRequestSaveCurrentFrame(this.nativeHandle, directoryPath, fileNamePrefix);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
