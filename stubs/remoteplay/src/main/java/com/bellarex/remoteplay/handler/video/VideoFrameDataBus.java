// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.handler.video;

import com.bellarex.remoteplay.data.VideoHeaderInfo;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Hands video from the session to the app: the video formats to the resolution listeners, the frames
 * through one queue.
 */
public final class VideoFrameDataBus {
    private static final VideoFrameDataBus INSTANCE = new VideoFrameDataBus();

    private final BlockingQueue<VideoFrameData> videoDataQueue = new LinkedBlockingQueue<>();
    private final List<Consumer<VideoHeaderInfo>> resolutionListeners = new CopyOnWriteArrayList<>();

    private VideoFrameDataBus() {
    }

    public static VideoFrameDataBus getInstance() {
        return INSTANCE;
    }

    public BlockingQueue<VideoFrameData> getVideoDataQueue() {
        return videoDataQueue;
    }

    public void registerResolutionPayloadListener(Consumer<VideoHeaderInfo> listener) {
        resolutionListeners.add(listener);
    }

    public void removeResolutionPayloadListener(Consumer<VideoHeaderInfo> listener) {
        resolutionListeners.remove(listener);
    }

    public void publishVideoHeaders(VideoHeaderInfo headerInfo) {
        for (Consumer<VideoHeaderInfo> listener : resolutionListeners) {
            listener.accept(headerInfo);
        }
    }
}
