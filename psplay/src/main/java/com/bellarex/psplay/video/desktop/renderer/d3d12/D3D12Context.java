package com.bellarex.psplay.video.desktop.renderer.d3d12;

/**
 * Snapshot of the renderer's D3D12 device plus the DXGI adapter it was created on.
 */
public final class D3D12Context {
    /**
     * The field holds an address with a reference already added; this class never releases it, so
     * whoever holds the snapshot owns that reference.
     */
    private final long devicePtrAddRef;
    private final int adapterIndex;

    public D3D12Context(long devicePtrAddRef, int adapterIndex) {
        this.devicePtrAddRef = devicePtrAddRef;
        this.adapterIndex = adapterIndex;
    }

    /**
     * The renderer device's {@code ID3D12Device*}, with a reference added for the holder.
     */
    public long getDevicePtrAddRef() {
        return devicePtrAddRef;
    }

    /**
     * DXGI adapter index the snapshot came from.
     */
    public int getAdapterIndex() {
        return adapterIndex;
    }
}
