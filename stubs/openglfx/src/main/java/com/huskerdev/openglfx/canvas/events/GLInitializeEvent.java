// Stand-in for the OpenGL canvas library's GLInitializeEvent: replacement written for this build, not the original.
package com.huskerdev.openglfx.canvas.events;

/** Fired once, on the render thread with the context current, before the first reshape and render. */
public class GLInitializeEvent {
}
