// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.util.List;

/**
 * The video formats a stream offers and the one currently in use.
 */
public class VideoHeaderInfo {
    private final List<ResolutionPayload> availableVideoHeaders;
    private final int currentIndex;

    public VideoHeaderInfo(List<ResolutionPayload> availableVideoHeaders, int currentIndex) {
        this.availableVideoHeaders = List.copyOf(availableVideoHeaders);
        this.currentIndex = currentIndex;
    }

    public ResolutionPayload getVideoHeader() {
        return availableVideoHeaders.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public List<ResolutionPayload> getAvailableVideoHeaders() {
        return availableVideoHeaders;
    }
}
