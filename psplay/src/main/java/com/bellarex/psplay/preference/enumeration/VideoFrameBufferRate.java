package com.bellarex.psplay.preference.enumeration;

/**
 * How many video frames may be buffered before dropping them when buffering occurs.
 */
public enum VideoFrameBufferRate {
    /**
     * Few buffered frames.
     */
    FEW,

    /**
     * A medium number of buffered frames.
     */
    MEDIUM,

    /**
     * Many buffered frames.
     */
    MANY
}
