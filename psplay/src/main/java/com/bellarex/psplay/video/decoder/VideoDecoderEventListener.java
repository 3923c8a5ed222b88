/*
 * Callbacks through which a decoder reports successful initialization, initialization failure and
 * a later error.
 */
package com.bellarex.psplay.video.decoder;

public interface VideoDecoderEventListener {
    void onDecoderInitialized();
    void onDecoderInitializedError();
    void onDecoderError();
}
