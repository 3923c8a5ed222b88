/*
 * Holds one input state as public mutable fields: two button words, pads, sticks, triggers, raw
 * IMU and orientation shorts, pad pressures and stick touch values.
 */
package com.bellarex.streamutils.hid.data.steamdeck;

public class SDControls {
    public int ptype;
    public int seq;

    public int buttons1;
    public int buttons2;

    public short lpadX;
    public short lpadY;
    public short rpadX;
    public short rpadY;

    public short accelX;
    public short accelY;
    public short accelZ;
    public short gyroX;
    public short gyroY;
    public short gyroZ;

    /**
     * Orientation is kept as four raw 16-bit components, with no scaling to the float form used by
     * MotionData.
     */
    public short orientW;
    public short orientX;
    public short orientY;
    public short orientZ;

    public short lTrig;
    public short rTrig;
    public short lThumbX;
    public short lThumbY;
    public short rThumbX;
    public short rThumbY;

    public int lpadPressure;
    public int rpadPressure;

    public short leftStickTouch;
    public short rightStickTouch;
}
