// Stand-in for the forked SDL gamepad library's Configuration: replacement written for this build, not the original.
package com.studiohartman.jamepad;

/** Settings handed to the ControllerManager before SDL comes up. */
public class Configuration {
    /** How many controller slots the manager offers. */
    public int maxNumControllers = 4;
    /** Which Sony extras to switch on; null leaves them off. */
    public SonyControllerFeature useSonyControllerFeatures;
    /** Whether controllers report their motion sensors. */
    public boolean useControllerMotionSensors;
    /** Whether the machine's own motion sensors are reported (this stand-in's machine has none). */
    public boolean useHandheldMotionSensors;

    public enum SonyControllerFeature {
        DUALSENSE_FEATURES_AND_HAPTICS
    }
}
