// Stand-in for the OpenGL canvas library's GLReshapeEvent: replacement written for this build, not the original.
package com.huskerdev.openglfx.canvas.events;

/** Fired on the render thread when the canvas' framebuffer took a new size, in pixels. */
public class GLReshapeEvent {
    public final int width;
    public final int height;

    public GLReshapeEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
