/*
 * Creates an FFmpeg D3D12VA device context around a Direct3D 12 device pointer after checking that
 * the native glue matches the loaded avutil version. isAvailable gates createD3D12VADeviceContext,
 * and on both of its paths a non-zero device pointer is passed to nativeFillD3D12VADeviceContext,
 * with 0 standing in for a missing context.
 */
package com.bellarex.psplay.util;

import com.bellarex.placebo.D3D12VANative;

import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVHWDeviceContext;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Pointer;
import org.tinylog.Logger;

public final class D3D12VAUtil {
    private D3D12VAUtil() {}

    public static boolean isAvailable() {
        try {
            // Zero from the native check means compatible; any Throwable, such as a library that
            // failed to load, counts as unavailable.
            return D3D12VANative.nativeIsD3D12VAAbiCompatible(avutil.avutil_version()) == 0;
        } catch (Throwable glueError) {
            Logger.warn(glueError, "D3D12VA native glue is not available");
            return false;
        }
    }

    public static AVBufferRef createD3D12VADeviceContext(long d3d12DevicePtrAddRef) {
        if (!isAvailable()) {
            if (d3d12DevicePtrAddRef != 0) {
                // Hands the device pointer to the native glue without a device context.
                try {
                    D3D12VANative.nativeFillD3D12VADeviceContext(0, d3d12DevicePtrAddRef);
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        AVBufferRef hwdev = avutil.av_hwdevice_ctx_alloc(avutil.AV_HWDEVICE_TYPE_D3D12VA);
        // The fill runs even when allocation returned null, using address 0, so the device pointer
        // is still handed over before null is returned.
        int rc = D3D12VANative.nativeFillD3D12VADeviceContext(
                hwdev == null ? 0 : hwdev.address(), d3d12DevicePtrAddRef);
        if (rc < 0) {
            if (hwdev != null) avutil.av_buffer_unref(hwdev);
            return null;
        }
        if (hwdev == null) return null;

        AVHWDeviceContext base = new AVHWDeviceContext(hwdev.data());
        Pointer hwctx = base.hwctx();
        // Init is attempted only when hwctx is set, and either failure unrefs hwdev.
        if (hwctx == null || hwctx.address() == 0
                || avutil.av_hwdevice_ctx_init(hwdev) < 0) {
            avutil.av_buffer_unref(hwdev);
            return null;
        }
        return hwdev;
    }
}
