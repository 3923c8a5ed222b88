/*
 * Holds one motion sample as mutable floats: three acceleration axes, three gyro axes and four
 * orientation components.
 */
package com.bellarex.streamutils.hid.data;

public class MotionData {
    public float accelX;
    public float accelY;
    public float accelZ;
    public float gyroX;
    public float gyroY;
    public float gyroZ;
    public float orientX;
    public float orientY;
    public float orientZ;
    public float orientW;
}
