// Stand-in for the OpenGL canvas library's LWJGLExecutor: replacement written for this build, not the original.
package com.huskerdev.openglfx.lwjgl;

import org.lwjgl.opengl.GL;

/** Binds LWJGL's OpenGL functions to the context that is current on the render thread. */
public class LWJGLExecutor {
    public static final LWJGLExecutor LWJGL_MODULE = new LWJGLExecutor();

    private LWJGLExecutor() {
    }

    public void initGLFunctions() {
        GL.createCapabilities();
    }
}
