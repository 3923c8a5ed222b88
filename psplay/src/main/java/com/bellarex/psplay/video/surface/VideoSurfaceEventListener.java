/*
 * Callbacks a surface uses to report whether its initialisation succeeded or failed.
 */
package com.bellarex.psplay.video.surface;

public interface VideoSurfaceEventListener {

    void onInitialisedSuccessfully();

    void onInitialisedError();
}
