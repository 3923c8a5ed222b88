// Stand-in for the forked SDL gamepad library's ControllerUnpluggedException: replacement written for this build, not the original.
package com.studiohartman.jamepad;

/** Thrown when a controller slot is read after its controller was unplugged. */
public class ControllerUnpluggedException extends Exception {
    public ControllerUnpluggedException(String message) {
        super(message);
    }
}
