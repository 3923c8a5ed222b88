/*
 * Groups static native methods that pass Direct3D 11 device, context and video handles to native
 * code as long values; the private constructor blocks instantiation.
 */
package com.bellarex.placebo;

public final class D3D11VANative
{
    private D3D11VANative() {}

    public static native int nativeFillD3D11VADeviceContext(
            long avDeviceContext,
            long d3dDevice,
            long d3dDeviceContext,
            long videoDevice,
            long videoContext,
            long videoProcessor
    );

    public static native int nativeFillD3D11VAFramesContext(long avFramesContext, int sutfLike, int bindFlags);
}
