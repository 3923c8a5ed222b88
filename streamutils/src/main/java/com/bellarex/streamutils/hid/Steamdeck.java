/*
 * Reads 64-byte Steam Deck input reports and decodes IMU values, buttons, pads and pad pressures
 * into one reused SDControls. populateMotionData then turns those raw IMU values into normalized
 * motion values. Accel and orientation go through a fuzz filter whose state is kept in the
 * motionData field between calls. Gyro values go through a stepped deadzone. activateGyroIfNeeded
 * watches for an all-zero IMU and, on a countdown, resends the report that turns on the motion
 * sensors. Haptic reports share one lock-guarded buffer and are sent as a feature report, falling
 * back to an output report.
 */
package com.bellarex.streamutils.hid;

import com.bellarex.streamutils.hid.data.MotionData;
import com.bellarex.streamutils.hid.data.steamdeck.SDControls;
import com.bellarex.streamutils.hid.haptic.HapticSide;
import com.bellarex.streamutils.hid.haptic.ValveHapticReports;

import org.hid4java.HidDevice;

public class Steamdeck extends Device {
    /**
     * Counts down once per all-zero IMU call. It starts at 0, so the first such call tries
     * enableGyro at once.
     */
    private int motionEnableCooldown;
    private final SDControls sdControls = new SDControls();
    private final byte[] hapticBuffer = new byte[BUFFER_SIZE];
    private final MotionData motion = new MotionData();
    /**
     * This is the filter state: the previous filtered raw accel and orientation values plus the
     * last raw gyro values. populateMotionData's parameter of the same name is only its output.
     */
    private final MotionData motionData = new MotionData();

    private static final int STEAM_DECK_MOTION_COOLDOWN = 1000;
    private static final float STEAM_DECK_ACCEL_RES = 16384.0F;
    private static final float STEAM_DECK_GYRO_RES = 16.0F;
    private static final float STEAM_DECK_ORIENT_RES = 32492.0F;
    private static final float ACCEL_MOVESPEED_MULT = 1.5F;
    private static final float STEAM_DECK_ORIENT_FUZZ = 24.0F;
    private static final float STEAM_DECK_ACCEL_FUZZ = 12.0F;
    private static final float FUZZ_FILTER_PREV_WEIGHT = 0.75F;
    private static final float FUZZ_FILTER_PREV_WEIGHT2x = 0.60F;
    private static final float STEAM_DECK_GYRO_DEADZONE = 24.0F;
    private static final float DEG2RAD = 0.017453292F;

    public static final int BUFFER_SIZE = 64;
    /**
     * 10462 is 0x28DE, the same vendor id SteamController uses.
     */
    public static final int VENDOR_ID = 10462;
    public static final int PRODUCT_ID = 0x1205;

    private static final int OFFSET_BUTTONS_LOW = 8;
    private static final int OFFSET_BUTTONS_HIGH = 12;
    private static final int OFFSET_LEFT_PAD_X = 16;
    private static final int OFFSET_LEFT_PAD_Y = 18;
    private static final int OFFSET_RIGHT_PAD_X = 20;
    private static final int OFFSET_RIGHT_PAD_Y = 22;
    private static final int OFFSET_LEFT_PAD_PRESSURE = 56;
    private static final int OFFSET_RIGHT_PAD_PRESSURE = 58;

    Steamdeck(HidDevice hidDevice, DeviceType deviceType) {
        super(hidDevice, deviceType, BUFFER_SIZE);
    }

    @Override
    protected boolean decodeNewestReport() {
        if (!openDeviceIfClosed(true)) {
            return false;
        }

        // A short read returns false and leaves sdControls as decoded last time.
        if (readMostRecent() < BUFFER_SIZE) {
            return false;
        }

        populateControls();
        return true;
    }

    public void populateControls() {
        sdControls.accelX = shortByteArrayToSignedShortLittleEndian(buffer[24], buffer[25]);
        // The accel bytes come in X, Z, Y order, so bytes 26-27 feed accelZ and 28-29 feed accelY.
        // The gyro and orientation groups use the same swap.
        sdControls.accelZ = shortByteArrayToSignedShortLittleEndian(buffer[26], buffer[27]);
        sdControls.accelY = shortByteArrayToSignedShortLittleEndian(buffer[28], buffer[29]);
        sdControls.gyroX = shortByteArrayToSignedShortLittleEndian(buffer[30], buffer[31]);
        sdControls.gyroZ = shortByteArrayToSignedShortLittleEndian(buffer[32], buffer[33]);
        sdControls.gyroY = shortByteArrayToSignedShortLittleEndian(buffer[34], buffer[35]);
        sdControls.orientW = shortByteArrayToSignedShortLittleEndian(buffer[36], buffer[37]);
        sdControls.orientX = shortByteArrayToSignedShortLittleEndian(buffer[38], buffer[39]);
        sdControls.orientZ = shortByteArrayToSignedShortLittleEndian(buffer[40], buffer[41]);
        sdControls.orientY = shortByteArrayToSignedShortLittleEndian(buffer[42], buffer[43]);

        decodePads(buffer, sdControls);
    }

    /**
     * This is static and reads fixed offsets. buf must be at least 60 bytes, since the right pad
     * pressure ends at byte 59.
     */
    static void decodePads(byte[] buf, SDControls out) {
        out.buttons1 = intByteArrayToIntLittleEndian(
                buf[OFFSET_BUTTONS_LOW],
                buf[OFFSET_BUTTONS_LOW + 1],
                buf[OFFSET_BUTTONS_LOW + 2],
                buf[OFFSET_BUTTONS_LOW + 3]
        );
        out.buttons2 = intByteArrayToIntLittleEndian(
                buf[OFFSET_BUTTONS_HIGH],
                buf[OFFSET_BUTTONS_HIGH + 1],
                buf[OFFSET_BUTTONS_HIGH + 2],
                buf[OFFSET_BUTTONS_HIGH + 3]
        );

        out.lpadX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_LEFT_PAD_X], buf[OFFSET_LEFT_PAD_X + 1]);
        out.lpadY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_LEFT_PAD_Y], buf[OFFSET_LEFT_PAD_Y + 1]);
        out.rpadX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_RIGHT_PAD_X], buf[OFFSET_RIGHT_PAD_X + 1]);
        out.rpadY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_RIGHT_PAD_Y], buf[OFFSET_RIGHT_PAD_Y + 1]);
        out.lpadPressure = shortByteArrayToUnsignedShortLittleEndian(
                buf[OFFSET_LEFT_PAD_PRESSURE],
                buf[OFFSET_LEFT_PAD_PRESSURE + 1]
        );
        out.rpadPressure = shortByteArrayToUnsignedShortLittleEndian(
                buf[OFFSET_RIGHT_PAD_PRESSURE],
                buf[OFFSET_RIGHT_PAD_PRESSURE + 1]
        );
    }

    public SDControls getControls() {
        return sdControls;
    }

    public boolean playHapticTone(HapticSide side, int frequency, int volumeDb, int durationMs) {
        // Building and sending share hapticBuffer, so both happen under one lock. A tone and a
        // stop cannot mix in the buffer.
        synchronized (hapticBuffer) {
            ValveHapticReports.deckTone(hapticBuffer, side, frequency, volumeDb, durationMs);
            return sendHapticReport();
        }
    }

    public boolean stopHaptics(HapticSide side) {
        synchronized (hapticBuffer) {
            ValveHapticReports.deckOff(hapticBuffer, side);
            return sendHapticReport();
        }
    }

    private boolean sendHapticReport() {
        // The result is true if the feature report succeeds. Only if it returns a negative value
        // is the same buffer written as an output report.
        if (sendFeatureReport(hapticBuffer, (byte) 0x00) >= 0) {
            return true;
        }
        return writeReport(hapticBuffer, hapticBuffer.length, (byte) 0x00) >= 0;
    }

    public boolean activateGyroIfNeeded() {
        // All ten IMU fields reading exactly zero is taken to mean the motion sensors are off.
        if (sdControls.accelX == 0 && sdControls.accelY == 0 && sdControls.accelZ == 0
                && sdControls.orientW == 0 && sdControls.orientX == 0 && sdControls.orientY == 0 && sdControls.orientZ == 0
                && sdControls.gyroX == 0 && sdControls.gyroY == 0 && sdControls.gyroZ == 0) {
            motionEnableCooldown--;
            // After a successful enable, the next attempt comes only after 1000 more all-zero
            // calls. After a failed one, the count stays at zero or below, so every later all-zero
            // call tries again.
            if (motionEnableCooldown <= 0) {
                if (enableGyro()) {
                    motionEnableCooldown = STEAM_DECK_MOTION_COOLDOWN;
                }
            }
            // The method returns true whenever the IMU reads all zero, even if no enable was sent
            // on this call.
            return true;
        }
        return false;
    }

    public void populateMotionData(MotionData motionData) {
        movemult_accel(motion, ACCEL_MOVESPEED_MULT);

        // fuzz filter
        this.motionData.accelX = fuzz(sdControls.accelX, this.motionData.accelX, STEAM_DECK_ACCEL_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.accelY = fuzz(sdControls.accelY, this.motionData.accelY, STEAM_DECK_ACCEL_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.accelZ = fuzz(sdControls.accelZ, this.motionData.accelZ, STEAM_DECK_ACCEL_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.orientW = fuzz(sdControls.orientW, this.motionData.orientW, STEAM_DECK_ORIENT_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.orientX = fuzz(sdControls.orientX, this.motionData.orientX, STEAM_DECK_ORIENT_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.orientY = fuzz(sdControls.orientY, this.motionData.orientY, STEAM_DECK_ORIENT_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        this.motionData.orientZ = fuzz(sdControls.orientZ, this.motionData.orientZ, STEAM_DECK_ORIENT_FUZZ, FUZZ_FILTER_PREV_WEIGHT, FUZZ_FILTER_PREV_WEIGHT2x);
        // The gyro is not fuzzed. It keeps the raw value so the deadzone below works on raw
        // counts.
        this.motionData.gyroX = sdControls.gyroX;
        this.motionData.gyroY = sdControls.gyroY;
        this.motionData.gyroZ = sdControls.gyroZ;

        deadzone(this.motionData, this.motionData, STEAM_DECK_GYRO_DEADZONE);

        // normalize
        float accelXNorm = this.motionData.accelX / STEAM_DECK_ACCEL_RES;
        float accelYNorm = this.motionData.accelY / STEAM_DECK_ACCEL_RES;
        float accelZNorm = -this.motionData.accelZ / STEAM_DECK_ACCEL_RES;

        // Example: a raw 160 becomes 160 / 16 = 10, then 10 × DEG2RAD (π/180) ≈ 0.1745.
        float gyroXNorm = this.motionData.gyroX * DEG2RAD / STEAM_DECK_GYRO_RES;
        float gyroYNorm = this.motionData.gyroY * DEG2RAD / STEAM_DECK_GYRO_RES;
        // The Z components of accel, gyro and orientation are negated, which flips that axis's
        // sign in the output.
        float gyroZNorm = -this.motionData.gyroZ * DEG2RAD / STEAM_DECK_GYRO_RES;

        float orientWNorm = this.motionData.orientW / STEAM_DECK_ORIENT_RES;
        float orientXNorm = this.motionData.orientX / STEAM_DECK_ORIENT_RES;
        float orientYNorm = this.motionData.orientY / STEAM_DECK_ORIENT_RES;
        float orientZNorm = -this.motionData.orientZ / STEAM_DECK_ORIENT_RES;

        // populate MotionData
        motionData.accelX = accelXNorm;
        motionData.accelY = accelYNorm;
        motionData.accelZ = accelZNorm;

        motionData.gyroX = gyroXNorm;
        motionData.gyroY = gyroYNorm;
        motionData.gyroZ = gyroZNorm;

        motionData.orientX = orientXNorm;
        motionData.orientY = orientYNorm;
        motionData.orientZ = orientZNorm;
        motionData.orientW = orientWNorm;
    }

    public boolean enableGyro() {
        // output report that switches on the motion sensors
        final byte[] enableMotionReport = {-121, 0x0F, 0x30, 0x18, 0x00, 0x07, 0x07, 0x00, 0x08, 0x07, 0x00, 0x31, 0x02, 0x00, 0x18, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // This goes straight to hidDevice with report id 0, not through the Device write helpers.
        // In hid4java a negative return means the write failed.
        int written = hidDevice.write(enableMotionReport, enableMotionReport.length, (byte) 0);
        return written >= 0;
    }

    private void movemult_accel(MotionData motionData, float mult) {
        motionData.accelX *= mult;
        motionData.accelY *= mult;
        motionData.accelZ *= mult;
    }


    /**
     * Sometimes removes lowest level noise and makes data look more usable.
     * Only for accel or angle values.
     */
    private float fuzz(float new_val, float prev, float fuzz, float prev_weight, float prev_weight_2) {
        // There are four bands on |new − prev|: up to fuzz/2 keeps prev, up to fuzz blends 75%
        // prev, and up to 2·fuzz blends 60% prev. Anything larger takes the new value unfiltered.
        if (Math.abs(new_val - prev) <= (fuzz / 2)) {
            new_val = prev;
        } else if (Math.abs(new_val - prev) <= fuzz) {
            new_val = prev_weight * prev + (1 - prev_weight) * new_val;
        } else if (Math.abs(new_val - prev) <= fuzz * 2) {
            new_val = prev_weight_2 * prev + (1 - prev_weight_2) * new_val;
        }
        return new_val;
    }

    /**
     * Apply deadzone on gyro values.
     */
    private void deadzone(MotionData motion, MotionData prev_motion, float deadzone) {
        motion.gyroX = applyDeadzone(motion.gyroX, prev_motion.gyroX, deadzone);
        motion.gyroY = applyDeadzone(motion.gyroY, prev_motion.gyroY, deadzone);
        motion.gyroZ = applyDeadzone(motion.gyroZ, prev_motion.gyroZ, deadzone);
    }

    /**
     * Example with deadzone 24: |cur| below 24 gives 0, below 48 is divided by 4 (40 → 10), and
     * below 96 is halved (80 → 40). At 96 or more the value passes unchanged. The prev argument
     * does not affect the result.
     */
    private float applyDeadzone(float cur, float prev, float deadzone) {
        float newValue = cur;
        if (cur < deadzone && cur > -deadzone) {
            newValue = 0;
        } else if (cur < deadzone * 2 && cur > -deadzone * 2) {
            newValue /= 4;
        } else if (cur < deadzone * 4 && cur > -deadzone * 4) {
            newValue /= 2;
        }
        return newValue;
    }
}
