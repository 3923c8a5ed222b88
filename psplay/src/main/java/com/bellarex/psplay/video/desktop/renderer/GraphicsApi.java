package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.streamutils.d3d11.D3D11Renderer;
import com.bellarex.streamutils.d3d12.D3D12Renderer;
import com.bellarex.streamutils.metal.MetalRenderer;

/**
 * A graphics API PXPlay can render with, and the one call that tells
 * whether this computer can use it.
 */
enum GraphicsApi {

    /**
     * Each constant calls into native code in the calling process. A driver fault there can end
     * that process, so callers run this in a child process where they can.
     */
    D3D11 {
        @Override
        boolean isSupportedInThisProcess() {
            return D3D11Renderer.nativeIsD3D11Supported();
        }
    },
    D3D12 {
        @Override
        boolean isSupportedInThisProcess() {
            return D3D12Renderer.nativeIsD3D12Supported();
        }
    },
    METAL {
        @Override
        boolean isSupportedInThisProcess() {
            return MetalRenderer.nativeIsMetalSupported();
        }
    };

    /**
     * Asks the graphics driver, in this process, whether it supports the
     * graphics API.
     */
    abstract boolean isSupportedInThisProcess();
}
