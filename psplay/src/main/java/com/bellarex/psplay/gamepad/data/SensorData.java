/*
 * Holds one gyroscope reading, one accelerometer reading and an orientation quaternion. They are
 * filled either directly through setAccelAndGyro or from an OrientationTracker, which also rotates
 * the orientation on the way in. The getters return the live objects, so callers change these
 * values in place.
 */
package com.bellarex.psplay.gamepad.data;

import com.bellarex.remoteplay.handler.feedback.Orientation;
import com.bellarex.remoteplay.handler.feedback.OrientationTracker;
import com.bellarex.remoteplay.handler.feedback.Velocity;

public class SensorData {
    private final Velocity gyro = new Velocity();
    /**
     * The accelerometer starts at (0, 1, 0.2) rather than zero, so a fresh instance already
     * reports a non-zero reading.
     */
    private final Velocity accel = new Velocity(0f, 1f, 0.2f);
    private final Orientation orientation = new Orientation();

    public Velocity getGyro() {
        return gyro;
    }

    public Velocity getAccel() {
        return accel;
    }

    public Orientation getOrientation(){
        return orientation;
    }

    public void copyFromOrientationTracker(OrientationTracker orientationTracker) {
        this.gyro.setX(orientationTracker.getGyro().getX());
        this.gyro.setY(orientationTracker.getGyro().getY());
        this.gyro.setZ(orientationTracker.getGyro().getZ());
        this.accel.setX(orientationTracker.getAccel().getX());
        this.accel.setY(orientationTracker.getAccel().getY());
        this.accel.setZ(orientationTracker.getAccel().getZ());

        // pre-multiply the orientation by a -90 degree rotation about the X axis
        float halfCos = 0.70710677f;
        // halfCos and halfSin are the cosine and sine of -45 degrees, half of the rotation angle.
        // Example: the identity (w 1, x 0, y 0, z 0) becomes w 0.7071, x -0.7071, y 0, z 0.
        float halfSin = -0.70710677f;
        this.orientation.setW(halfCos * orientationTracker.getOrientation().getW() - halfSin * orientationTracker.getOrientation().getX());
        this.orientation.setX(halfCos * orientationTracker.getOrientation().getX() + halfSin * orientationTracker.getOrientation().getW());

        this.orientation.setY(halfCos * orientationTracker.getOrientation().getY() - halfSin * orientationTracker.getOrientation().getZ());
        this.orientation.setZ(halfCos * orientationTracker.getOrientation().getZ() + halfSin * orientationTracker.getOrientation().getY());
    }

    /**
     * Orientation is not compared, so a change in orientation alone reports false.
     */
    public boolean hasGyroOrAccelDataChanged(SensorData sensorData) {
        return gyro.hasChanged(sensorData.gyro) || accel.hasChanged(sensorData.accel);
    }

    public void setAccelAndGyro(float accelX, float accelY, float accelZ, float gyroX, float gyroY, float gyroZ) {
        accel.setX(accelX);
        accel.setY(accelY);
        accel.setZ(accelZ);
        gyro.setX(gyroX);
        gyro.setY(gyroY);
        gyro.setZ(gyroZ);
    }

}
