// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.handler.feedback;

/**
 * Fuses gyro (rad/s) and accelerometer (g) readings into an orientation quaternion with a complementary
 * (Mahony-style) filter: the gyro is integrated over the time between samples, and the measured gravity
 * direction slowly pulls the tilt back so it does not drift. Gravity at rest points along +Y once the
 * accelerometer zero offsets are taken off. The first sample after a reset sets the tilt from gravity.
 */
public class OrientationTracker {
    /** How strongly gravity corrects the tilt, in rad/s per unit of error. */
    private static final double GRAVITY_GAIN = 0.5;

    private final Velocity gyro = new Velocity();
    private final Velocity accel = new Velocity();
    private final Velocity realAccel = new Velocity();
    private final Orientation orientation = new Orientation();
    private double qw = 1;
    private double qx;
    private double qy;
    private double qz;
    private boolean started;
    private long lastTimestampUs;

    public Velocity getGyro() {
        return gyro;
    }

    /** The acceleration with the zero offsets taken off. */
    public Velocity getAccel() {
        return accel;
    }

    /** The latest acceleration as measured. */
    public Velocity getRealAccel() {
        return realAccel;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Feeds one sample taken at timestampUs (microseconds, growing). Returns whether the orientation was
     * updated; a sample that is not later than the previous one is ignored.
     */
    public boolean updateOrientationTracker(float gx, float gy, float gz, float ax, float ay, float az,
                                            float accelZeroX, float accelZeroY, float accelZeroZ, long timestampUs) {
        realAccel.set(ax, ay, az);
        accel.set(ax - accelZeroX, ay - accelZeroY, az - accelZeroZ);
        gyro.set(gx, gy, gz);
        double cx = accel.getX();
        double cy = accel.getY();
        double cz = accel.getZ();
        double norm = Math.sqrt(cx * cx + cy * cy + cz * cz);

        if (!started) {
            started = true;
            lastTimestampUs = timestampUs;
            alignToGravity(cx, cy, cz, norm);
            publish();
            return true;
        }
        if (timestampUs <= lastTimestampUs) {
            return false;
        }
        double dt = (timestampUs - lastTimestampUs) / 1_000_000.0;
        lastTimestampUs = timestampUs;

        double wx = gx;
        double wy = gy;
        double wz = gz;
        // Only trust the accelerometer as gravity while the pad is not shaken hard.
        if (norm > 0.5 && norm < 1.5) {
            cx /= norm;
            cy /= norm;
            cz /= norm;
            // Gravity (world +Y) as the current estimate sees it in the pad's frame.
            double vx = 2 * (qx * qy + qw * qz);
            double vy = 1 - 2 * (qx * qx + qz * qz);
            double vz = 2 * (qy * qz - qw * qx);
            wx += GRAVITY_GAIN * (cy * vz - cz * vy);
            wy += GRAVITY_GAIN * (cz * vx - cx * vz);
            wz += GRAVITY_GAIN * (cx * vy - cy * vx);
        }

        double rate = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (rate > 0) {
            double half = rate * dt / 2;
            double s = Math.sin(half) / rate;
            multiply(Math.cos(half), wx * s, wy * s, wz * s);
        }
        publish();
        return true;
    }

    public void resetOrientationTracker() {
        qw = 1;
        qx = qy = qz = 0;
        started = false;
        lastTimestampUs = 0;
        gyro.set(0, 0, 0);
        accel.set(0, 0, 0);
        realAccel.set(0, 0, 0);
        publish();
    }

    public void cloneTo(OrientationTracker target) {
        target.qw = qw;
        target.qx = qx;
        target.qy = qy;
        target.qz = qz;
        target.started = started;
        target.lastTimestampUs = lastTimestampUs;
        target.gyro.set(gyro.getX(), gyro.getY(), gyro.getZ());
        target.accel.set(accel.getX(), accel.getY(), accel.getZ());
        target.realAccel.set(realAccel.getX(), realAccel.getY(), realAccel.getZ());
        target.publish();
    }

    /** Sets the tilt that turns the measured gravity onto world +Y (the shortest rotation). */
    private void alignToGravity(double x, double y, double z, double norm) {
        qw = 1;
        qx = qy = qz = 0;
        if (norm < 1e-6) {
            return;
        }
        x /= norm;
        y /= norm;
        z /= norm;
        double w = 1 + y;
        if (w < 1e-6) {
            qw = 0;
            qx = 1;
            return;
        }
        // cross((x, y, z), (0, 1, 0)) = (-z, 0, x)
        double n = Math.sqrt(w * w + z * z + x * x);
        qw = w / n;
        qx = -z / n;
        qz = x / n;
    }

    private void multiply(double bw, double bx, double by, double bz) {
        double w = qw * bw - qx * bx - qy * by - qz * bz;
        double x = qw * bx + qx * bw + qy * bz - qz * by;
        double y = qw * by - qx * bz + qy * bw + qz * bx;
        double z = qw * bz + qx * by - qy * bx + qz * bw;
        double n = Math.sqrt(w * w + x * x + y * y + z * z);
        qw = w / n;
        qx = x / n;
        qy = y / n;
        qz = z / n;
    }

    private void publish() {
        orientation.setW((float) qw);
        orientation.setX((float) qx);
        orientation.setY((float) qy);
        orientation.setZ((float) qz);
    }
}
