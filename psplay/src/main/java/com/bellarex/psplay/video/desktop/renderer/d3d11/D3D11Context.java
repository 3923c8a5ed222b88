package com.bellarex.psplay.video.desktop.renderer.d3d11;

/**
 * Holds the native pointers of a D3D11 device/context pair and its
 * context lock.
 */
public class D3D11Context {

    /**
     * Raw native addresses. This class only carries them and does not release them.
     */
    private final long d3d11DevicePtr;
    private final long d3d11ImmCtxPtr;
    private final long contextLockPointer;

    /**
     * All three pointers are stored exactly as given; nothing checks them for zero.
     */
    public D3D11Context(long d3d11DevicePtr, long d3d11ImmCtxPtr, long contextLockPointer) {
        this.d3d11DevicePtr       = d3d11DevicePtr;
        this.d3d11ImmCtxPtr       = d3d11ImmCtxPtr;
        this.contextLockPointer   = contextLockPointer;
    }

    /** ID3D11Device* for this D3D11 context. */
    public long getD3d11DevicePtr() { return d3d11DevicePtr; }

    /** ID3D11DeviceContext* immediate context bound to this device. */
    public long getD3d11ImmCtxPtr() { return d3d11ImmCtxPtr; }

    /** Pointer to the context lock. */
    public long getContextLockPointer() { return contextLockPointer; }
}
