/*
 * Enumerates the decoder choices: software, automatic hardware, or one specific hardware API.
 */
package com.bellarex.psplay.video.decoder;

public enum VideoDecoderType {

    SOFTWARE,
    HARDWARE_AUTO,
    NVIDEO_CUDA,
    DXVA,
    D3D11,
    VAAPI,
    VDPAU,
    VULKAN,
    D3D12;

}
