// Stand-in for the forked SDL gamepad library's ControllerAxis: replacement written for this build, not the original.
package com.studiohartman.jamepad;

/** The gamepad axes in SDL's order; getSdlValue() is also the axis' index in ControllerIndex.readStateFast's floats. */
public enum ControllerAxis {
    LEFTX, LEFTY, RIGHTX, RIGHTY, TRIGGERLEFT, TRIGGERRIGHT;

    public int getSdlValue() {
        return ordinal();
    }
}
