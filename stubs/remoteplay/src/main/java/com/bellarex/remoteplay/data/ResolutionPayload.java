// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * One video format of a stream: its parameter sets as Annex-B (each behind a 00 00 00 01 start code).
 */
public class ResolutionPayload {
    private final byte[] videoHeader;

    public ResolutionPayload(byte[] videoHeader) {
        this.videoHeader = videoHeader;
    }

    public byte[] getVideoHeader() {
        return videoHeader;
    }
}
