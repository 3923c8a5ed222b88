// Stand-in for the OpenGL canvas library's GLRenderEvent: replacement written for this build, not the original.
package com.huskerdev.openglfx.canvas.events;

/** Fired on the render thread for each repaint, with the framebuffer's size in pixels. */
public class GLRenderEvent {
    public final int width;
    public final int height;

    public GLRenderEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
