// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.handler.feedback;

/**
 * A three-axis sensor reading (gyro in rad/s or acceleration in g).
 */
public class Velocity {
    private float x;
    private float y;
    private float z;

    public Velocity() {
    }

    public Velocity(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public boolean hasChanged(Velocity other) {
        return other == null || x != other.x || y != other.y || z != other.z;
    }

    void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
