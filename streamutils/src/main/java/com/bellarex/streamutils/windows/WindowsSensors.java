/*
 * Wraps native sensor reads behind a direct buffer that Java and native code share. The
 * constructor allocates room for ten native-order floats and asks native code for that buffer's
 * address. Each read method passes the address to a native reader, copies the floats into
 * sensorData and then hands them to the caller in slices. Reads and reading-age queries return
 * false until initializeWindowsSensors has run, and again after cleanupWindowsSensors. Every read
 * on an instance reuses and overwrites the same sensorData array and buffer.
 */
package com.bellarex.streamutils.windows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BiConsumer;

public class WindowsSensors {
    public static final int READING_AGE_ACCELEROMETER = 0;
    public static final int READING_AGE_GYROMETER = 1;
    public static final int READING_AGES_LENGTH = 2;
    private final ByteBuffer windowsSensorData;
    private final long windowSensorDataPointer;
    // Layout: accel (0-2), gyro (3-5), orientation (6-9)
    private final float[] sensorData;

    /**
     * Volatile so that a start or stop made on one thread is seen by reads running on another
     * thread.
     */
    private volatile boolean running;

    public WindowsSensors() {
        sensorData = new float[10];
        // Ten floats make 40 bytes; native byte order lets native code write plain floats straight
        // into the buffer at its address.
        windowsSensorData = ByteBuffer.allocateDirect(sensorData.length * Float.BYTES).order(ByteOrder.nativeOrder());
        windowSensorDataPointer = getDirectBufferAddress(windowsSensorData);
    }

    private native boolean readSensorData(long dataStruct);

    private native boolean readSensorDataWithOrientation(long dataStruct);

    private native long getDirectBufferAddress(ByteBuffer buffer);

    private native boolean readSensorReadingAges(long[] ages);

    private native void initialize();

    private native void cleanup();

    public boolean readAccelAndGyroData(
            BiConsumer<float[], Integer> accelConverter,
            BiConsumer<float[], Integer> gyroConverter) {
        if (!running) return false;
        // asFloatBuffer views the buffer from its current position, so rewinding makes the view
        // start at float 0.
        windowsSensorData.rewind();
        boolean read = readSensorData(windowSensorDataPointer);
        if (read) {
            // Copies all ten slots, whichever native reader filled the buffer.
            windowsSensorData.asFloatBuffer().get(sensorData);
            // Each converter gets the whole array plus a start offset: accel is read from index 0
            // and gyro from index 3, three floats each.
            accelConverter.accept(sensorData, 0);
            gyroConverter.accept(sensorData, 3);
        }
        return read;
    }

    public boolean readRawAccelAndGyroData(float[] accel, float[] gyro) {
        if (!running) return false;
        windowsSensorData.rewind();
        boolean read = readSensorData(windowSensorDataPointer);
        if (read) {
            windowsSensorData.asFloatBuffer().get(sensorData);
            accel[0] = sensorData[0];
            accel[1] = sensorData[1];
            accel[2] = sensorData[2];
            gyro[0] = sensorData[3];
            gyro[1] = sensorData[4];
            gyro[2] = sensorData[5];
        }
        return read;
    }

    public boolean readRawAccelGyroAndOrientationData(float[] accel, float[] gyro, float[] orientation) {
        if (!running) return false;
        windowsSensorData.rewind();
        boolean read = readSensorDataWithOrientation(windowSensorDataPointer);
        if (read) {
            windowsSensorData.asFloatBuffer().get(sensorData);
            accel[0] = sensorData[0];
            accel[1] = sensorData[1];
            accel[2] = sensorData[2];
            gyro[0] = sensorData[3];
            gyro[1] = sensorData[4];
            gyro[2] = sensorData[5];
            orientation[0] = sensorData[6];
            orientation[1] = sensorData[7];
            orientation[2] = sensorData[8];
            orientation[3] = sensorData[9];
        }
        return read;
    }

    public boolean readReadingAges(long[] ages) {
        if (!running) return false;
        return readSensorReadingAges(ages);
    }

    public void initializeWindowsSensors() {
        // A second call while already running does nothing, so native initialization happens only
        // once per start.
        if (running) return;
        initialize();
        running = true;
    }

    public void cleanupWindowsSensors() {
        if (!running) return;
        // The flag is cleared before native cleanup, so reads that check it from then on return
        // false.
        running = false;
        cleanup();
    }
}
