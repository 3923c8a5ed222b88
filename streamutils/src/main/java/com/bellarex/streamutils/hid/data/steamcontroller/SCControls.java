/*
 * Holds one controller input state as public mutable fields, keeping sticks, pads and IMU axes as
 * raw integers; nothing here parses bytes or scales values.
 */
package com.bellarex.streamutils.hid.data.steamcontroller;

public class SCControls {
    public int reportId;
    public int buttons;

    public short triggerLeft;
    public short triggerRight;

    public short lThumbX;
    public short lThumbY;
    public short rThumbX;
    public short rThumbY;

    public int seqNum;
    public short lpadX;
    public short lpadY;
    public int lpadPressure;
    public short rpadX;
    public short rpadY;
    public int rpadPressure;
    public int trackpadTimestamp;

    /**
     * IMU axes stay raw signed 16-bit counts, unlike the float fields of MotionData.
     */
    public short accelX;
    public short accelY;
    public short accelZ;
    public short gyroX;
    public short gyroY;
    public short gyroZ;
    public int imuTimestamp;
}
