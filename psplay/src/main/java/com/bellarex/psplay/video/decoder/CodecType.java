package com.bellarex.psplay.video.decoder;

/**
 * The video codecs: {@link #H264} and {@link #HEVC} (H.265).
 */
public enum CodecType
{
    /**
     * Order matters for any use of ordinal().
     */
    H264,
    HEVC
}
