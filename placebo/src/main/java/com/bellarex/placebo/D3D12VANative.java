/*
 * Static native methods pass Direct3D 12 handles to native code as long values;
 * nativeGetD3D12VAFrame also takes a caller-supplied long array.
 */
package com.bellarex.placebo;

public final class D3D12VANative
{
    private D3D12VANative() {}

    public static native int nativeFillD3D12VADeviceContext(long avDeviceContext, long d3dDevice);
    public static native int nativeGetD3D12VAFrame(long avFrame, long[] outPlanes);
    public static native int nativeIsD3D12VAAbiCompatible(int frameAbi);
}
