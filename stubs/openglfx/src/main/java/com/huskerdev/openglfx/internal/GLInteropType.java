// Stand-in for the OpenGL canvas library's GLInteropType: replacement written for this build, not the original.
package com.huskerdev.openglfx.internal;

/**
 * How rendered pixels reach JavaFX. This stand-in has one way: Blit, read back from OpenGL into a
 * JavaFX image, which is therefore also what auto picks.
 */
public enum GLInteropType {
    Blit;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public GLInteropType getAuto() {
            return Blit;
        }
    }
}
