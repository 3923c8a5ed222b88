/*
 * Builds FFmpeg hardware contexts on top of an existing Direct3D 11 device so decoders can write
 * into textures on a device a renderer already owns. createD3D11VADeviceContextFromNativePtrs
 * comes first, wrapping the device and immediate context; its result is the input to
 * createD3D11VAFramesCtxJava, which sets up a texture pool. Both allocate a buffer, fill it
 * through D3D11VANative, then run the FFmpeg init. Any failure after allocation unrefs the buffer
 * and returns null, so a caller gets either an initialized reference it owns or nothing.
 */
package com.bellarex.psplay.util;

import com.bellarex.placebo.D3D11VANative;
import com.bellarex.streamutils.d3d11.D3D11Renderer;

import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVHWDeviceContext;
import org.bytedeco.ffmpeg.avutil.AVHWFramesContext;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Pointer;

public final class D3D11VAUtil {

    /**
     * Direct3D 11 bind flags that are combined by OR into the texture flags; together they give
     * 0x208.
     */
    static final int D3D11_BIND_DECODER = 0x200;
    static final int D3D11_BIND_SHADER_RESOURCE = 0x8;

    private D3D11VAUtil() {}

    /**
     * Wraps an existing D3D11 device and immediate context in an AVHWDeviceContext. The renderer's
     * lock/unlock functions are handed to the native fill together with the context lock pointer.
     *
     * @return the initialized device context, or null on failure
     */
    public static AVBufferRef createD3D11VADeviceContextFromNativePtrs(long contextLockPointer,
                                                                       long d3d11DevicePtr,
                                                                       long d3d11ImmCtxPtr,
                                                                       int hwDeviceType) {
        // Zero pointers are refused before anything is allocated, so there is nothing to release
        // on this path.
        if (d3d11DevicePtr == 0L || d3d11ImmCtxPtr == 0L) return null;

        AVBufferRef hwdev = avutil.av_hwdevice_ctx_alloc(hwDeviceType);
        if (hwdev == null || hwdev.address() == 0L) return null;

        AVHWDeviceContext base = new AVHWDeviceContext(hwdev.data());
        Pointer hwctx = base.hwctx();
        if (hwctx == null || hwctx.address() == 0L) {
            avutil.av_buffer_unref(hwdev);
            return null;
        }

        long lockFnPtr = D3D11Renderer.nativeGetLockFnPtr();
        long unlockFnPtr = D3D11Renderer.nativeGetUnlockFnPtr();

        int rc = D3D11VANative.nativeFillD3D11VADeviceContext(
                hwdev.address(), contextLockPointer, d3d11DevicePtr, d3d11ImmCtxPtr, lockFnPtr, unlockFnPtr);
        if (rc < 0) {
            avutil.av_buffer_unref(hwdev);
            return null;
        }

        // Init runs only after the native fill has set the device fields; a negative return from
        // either step releases hwdev.
        if (avutil.av_hwdevice_ctx_init(hwdev) < 0) {
            avutil.av_buffer_unref(hwdev);
            return null;
        }
        return hwdev;
    }

    public static AVBufferRef createD3D11VAFramesCtxJava(AVBufferRef hwDeviceCtx,
                                                         int swFormat, int width, int height,
                                                         int initialPoolSize, boolean forceSrvBind) {
        if (hwDeviceCtx == null || hwDeviceCtx.address() == 0L || width <= 0 || height <= 0) return null;

        AVBufferRef framesRef = avutil.av_hwframe_ctx_alloc(hwDeviceCtx);
        if (framesRef == null || framesRef.address() == 0L) return null;

        AVHWFramesContext frames = new AVHWFramesContext(framesRef.data());
        // D3D11 hardware pixel format
        frames.format(avutil.AV_PIX_FMT_D3D11);
        frames.sw_format(swFormat);
        frames.width(width);
        frames.height(height);
        // Zero or negative requests fall back to 20 frames; for example 0 gives 20, while 8 stays
        // 8.
        frames.initial_pool_size(initialPoolSize > 0 ? initialPoolSize : 20);

        // The D3D11-specific settings live behind hwctx, which the native fill writes; a null or
        // zero address leaves nowhere to put the bind flags.
        Pointer hwctx = frames.hwctx();
        if (hwctx == null || hwctx.address() == 0L) {
            avutil.av_buffer_unref(framesRef);
            return null;
        }

        // The bind flags are set through native code before init. forceSrvBind additionally
        // requests shader-resource binding for the decoded textures.
        int texFlags = D3D11_BIND_DECODER | (forceSrvBind ? D3D11_BIND_SHADER_RESOURCE : 0);
        // With forceSrvBind the flags are 0x208, letting the decoded textures also be bound as
        // shader resources; without it they are 0x200, decoder use only. The third argument is
        // passed as 0.
        int rc = D3D11VANative.nativeFillD3D11VAFramesContext(framesRef.address(), texFlags, 0);
        if (rc < 0) {
            avutil.av_buffer_unref(framesRef);
            return null;
        }

        // Format, size, pool size and bind flags must all be set before this init, which reads
        // them to create the pool.
        int err = avutil.av_hwframe_ctx_init(framesRef);
        if (err < 0) {
            avutil.av_buffer_unref(framesRef);
            return null;
        }
        return framesRef;
    }
}
