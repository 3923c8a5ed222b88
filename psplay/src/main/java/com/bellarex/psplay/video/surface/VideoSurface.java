package com.bellarex.psplay.video.surface;

import com.bellarex.psplay.video.pacing.FramePacingHandler;

import javafx.scene.Node;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * A surface that receives decoded frames from frame pacing and provides a JavaFX node that shows
 * them.
 */
public interface VideoSurface extends FramePacingHandler.FrameRenderer {

    void renderAVFrame(AVFrame frame);

    /**
     * Releases the surface and calls the disposeFinish listener at the end
     * */
    void dispose(DisposeFinishListener disposeFinishListener);

    /**
     * Called apart from dispose; may do nothing.
     */
    void cleanup();


    /**
     * The View Node
     * */
    Node getView();

    /**
     * Capture the currently rendered frame
     * and write the image to the given directory
     * */
    void requestScreenshot(String screenShotPath, String fileName);

}
