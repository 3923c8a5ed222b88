// Stand-in for the OpenGL canvas library's GLProfile: replacement written for this build, not the original.
package com.huskerdev.grapl.gl;

/** The kind of OpenGL context to create; CORE is a forward-compatible core profile. */
public enum GLProfile {
    CORE
}
