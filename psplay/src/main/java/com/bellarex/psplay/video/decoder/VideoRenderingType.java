/*
 * Lists the video renderers and answers capability questions for each one. Every method is a
 * switch expression with no default, so adding a constant fails compilation until each method
 * classifies it. DIRECT_X, OPEN_GL and SOFTWARE return false from every method.
 */
package com.bellarex.psplay.video.decoder;

public enum VideoRenderingType {

    D3D11,
    METAL,
    VULKAN,
    VULKAN_COMPATIBILITY,
    DIRECT_X,
    OPEN_GL,
    SOFTWARE,
    D3D12;

    /**
     * Returns true for the same set as usesNativeRendering and the four methods after it; only the
     * last three methods differ.
     */
    public boolean supportsAmbientBackground() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    public boolean usesNativeRendering() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    public boolean supportsHdr() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    public boolean supportsUpscaling() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    public boolean supportsVsyncSetting() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    public boolean supportsFrameGeneration() {
        return switch (this) {
            case D3D11, METAL, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    /**
     * METAL is the one native renderer without a frame pacing setting.
     */
    public boolean supportsFramePacingSetting() {
        return switch (this) {
            case D3D11, VULKAN, VULKAN_COMPATIBILITY, D3D12 -> true;
            case METAL, DIRECT_X, OPEN_GL, SOFTWARE -> false;
        };
    }

    /**
     * METAL and D3D12 are the native renderers left out here.
     */
    public boolean hasRtxVideoSwitch() {
        return switch (this) {
            case D3D11, VULKAN, VULKAN_COMPATIBILITY -> true;
            case METAL, DIRECT_X, OPEN_GL, SOFTWARE, D3D12 -> false;
        };
    }

    /**
     * Returns true if this rendering type prefers Vulkan hardware decoding.
     */
    public boolean prefersVulkanHwDecode() {
        return switch (this) {
            case VULKAN, VULKAN_COMPATIBILITY -> true;
            case D3D11, METAL, DIRECT_X, OPEN_GL, SOFTWARE, D3D12 -> false;
        };
    }

}
