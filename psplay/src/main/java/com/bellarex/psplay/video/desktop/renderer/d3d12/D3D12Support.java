package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;

/**
 * Detects whether the D3D12 renderer backend can be used. The probe runs
 * once.
 */
public final class D3D12Support {

    /**
     * Probed once when the class is initialised; if availability changes later, it is not seen.
     */
    private static final boolean AVAILABLE = probe();

    private D3D12Support() {
    }

    /**
     * Whether the D3D12 renderer backend can be used.
     */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Whether D3D12 should be offered for user selection. Same as
     * {@link #isAvailable()}.
     */
    public static boolean isOffered() {
        // Kept apart from isAvailable so what is offered can differ from what is available, though
        // today both give the same answer.
        return isAvailable();
    }

    private static boolean probe() {
        boolean supported = GraphicsApiSupport.D3D12.isAvailable();
        // Native logging is started only when D3D12 is supported, and at most once, because the
        // probe runs a single time.
        if (supported) {
            // Native logging starts only once D3D12 is known to be available.
            D3D12NativeLog.start();
        }
        return supported;
    }

}
