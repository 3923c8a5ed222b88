/*
 * Decodes Steam Controller HID state reports into one reused SCControls object and sends haptic
 * tone and stop reports. retainReport overrides a Device hook and copies a read into the private
 * stateReport snapshot only when it is long enough and carries one of three state report ids.
 * decodeNewestReport clears freshState before readMostRecent and decodes only if a state report
 * was kept after that point. populateControls and the static decodeStateReport turn the snapshot
 * into control values, moving byte offsets for the timestamped layout. Each haptic method fills
 * its own payload buffer under that buffer's lock and writes it as an output report.
 */
package com.bellarex.streamutils.hid;

import com.bellarex.streamutils.hid.data.steamcontroller.SCControls;
import com.bellarex.streamutils.hid.haptic.HapticSide;
import com.bellarex.streamutils.hid.haptic.ValveHapticReports;

import org.hid4java.HidDevice;

public class SteamController extends Device {
    public static final int BUFFER_SIZE = 64;
    public static final int VENDOR_ID = 0x28de;
    public static final int PRODUCT_ID_WIRED = 0x1302;
    public static final int PRODUCT_ID_BLE = 0x1303;
    public static final int PRODUCT_ID_PROTEUS_DONGLE = 0x1304;
    public static final int PRODUCT_ID_NEREID_DONGLE = 0x1305;

    /**
     * These are the only report ids treated as state. 0x47 also carries a 16-bit trackpad
     * timestamp at bytes 18-19, which pushes the pad and IMU timestamp fields two bytes later.
     */
    private static final int REPORT_STATE = 0x42;
    private static final int REPORT_STATE_BLE = 0x45;
    private static final int REPORT_STATE_TIMESTAMP = 0x47;
    /**
     * The last field read is gyro Z at bytes 44-45, so shorter buffers are rejected before any
     * index could run past the end.
     */
    private static final int STATE_REPORT_LENGTH = 46;
    private static final int TIMESTAMP_REPORT_PAD_SHIFT = 2;

    private static final int OFFSET_SEQ_NUM = 1;
    private static final int OFFSET_BUTTONS = 2;
    private static final int OFFSET_TRIGGER_LEFT = 6;
    private static final int OFFSET_TRIGGER_RIGHT = 8;
    private static final int OFFSET_LEFT_STICK_X = 10;
    private static final int OFFSET_LEFT_STICK_Y = 12;
    private static final int OFFSET_RIGHT_STICK_X = 14;
    private static final int OFFSET_RIGHT_STICK_Y = 16;
    private static final int OFFSET_TRACKPAD_TIMESTAMP = 18;
    /**
     * Bytes 18-19 are the left pad X for ids 0x42 and 0x45, but the trackpad timestamp for 0x47,
     * where the left pad X moves to byte 20.
     */
    private static final int OFFSET_LEFT_PAD_X = 18;
    private static final int OFFSET_LEFT_PAD_Y = 20;
    private static final int OFFSET_LEFT_PRESSURE = 22;
    private static final int OFFSET_RIGHT_PAD_X = 24;
    private static final int OFFSET_RIGHT_PAD_Y = 26;
    private static final int OFFSET_RIGHT_PRESSURE = 28;
    /**
     * For 0x42 and 0x45 this is a 32-bit value at bytes 30-33. For 0x47 it is a 16-bit value at
     * bytes 32-33.
     */
    private static final int OFFSET_IMU_TIMESTAMP = 30;
    private static final int OFFSET_ACCEL_X = 34;
    private static final int OFFSET_ACCEL_Y = 36;
    private static final int OFFSET_ACCEL_Z = 38;
    private static final int OFFSET_GYRO_X = 40;
    private static final int OFFSET_GYRO_Y = 42;
    private static final int OFFSET_GYRO_Z = 44;

    private final SCControls scControls = new SCControls();
    /**
     * This is the last accepted state report, kept apart from the shared read buffer so later
     * non-state reads cannot overwrite it.
     */
    private final byte[] stateReport = new byte[BUFFER_SIZE];
    private final byte[] tonePayload = new byte[ValveHapticReports.TRITON_TONE_PAYLOAD_BYTES];
    private final byte[] commandPayload = new byte[ValveHapticReports.TRITON_COMMAND_PAYLOAD_BYTES];
    /**
     * It is volatile so hasSeenState sees the flag from any thread. Once set it never goes back to
     * false.
     */
    private volatile boolean stateSeen = false;
    /**
     * Set by retainReport and cleared by decodeNewestReport. It tells whether the latest read
     * brought a new state report.
     */
    private boolean freshState = false;

    SteamController(HidDevice hidDevice, DeviceType deviceType) {
        super(hidDevice, deviceType, BUFFER_SIZE);
    }

    public static boolean isSteamControllerProduct(int vid, int pid) {
        return vid == VENDOR_ID && (pid == PRODUCT_ID_WIRED
                || pid == PRODUCT_ID_BLE
                || pid == PRODUCT_ID_PROTEUS_DONGLE
                || pid == PRODUCT_ID_NEREID_DONGLE);
    }

    public boolean hasSeenState() {
        return stateSeen;
    }

    @Override
    protected void retainReport(int bytesRead) {
        // Short reads are dropped, so stateReport only ever holds something decodeStateReport can
        // parse fully.
        if (bytesRead < STATE_REPORT_LENGTH) {
            return;
        }

        int reportId = buffer[0] & 0xFF;
        if (isStateReportId(reportId)) {
            // The whole 64 bytes are copied, not just bytesRead, so the snapshot has a fixed size.
            System.arraycopy(buffer, 0, stateReport, 0, BUFFER_SIZE);
            stateSeen = true;
            freshState = true;
        }
    }

    @Override
    protected boolean decodeNewestReport() {
        if (!openDeviceIfClosed(true)) return false;

        // If no state report is retained during this read, the method returns false instead of
        // decoding the old snapshot again.
        freshState = false;
        readMostRecent();
        if (!freshState) return false;

        return populateControls();
    }

    public boolean populateControls() {
        // This returns false until a first state report is kept. After that it decodes the last
        // snapshot again on each call, even if that snapshot is stale.
        if (!stateSeen) {
            return false;
        }
        return decodeStateReport(stateReport, scControls);
    }

    /**
     * This is static and writes only into out, so any buffer can be decoded. On a too-short buffer
     * or an unknown id it returns false and leaves out unchanged.
     */
    static boolean decodeStateReport(byte[] buf, SCControls out) {
        if (buf.length < STATE_REPORT_LENGTH) {
            return false;
        }

        int reportId = buf[0] & 0xFF;
        if (reportId != REPORT_STATE && reportId != REPORT_STATE_BLE && reportId != REPORT_STATE_TIMESTAMP) {
            return false;
        }

        boolean hasTimestamp = reportId == REPORT_STATE_TIMESTAMP;
        // Example: for id 0x47 the left pad X is read from byte 18 + 2 = 20 and the right pressure
        // from 28 + 2 = 30. For 0x42 they stay at 18 and 28.
        int padShift = hasTimestamp ? TIMESTAMP_REPORT_PAD_SHIFT : 0;

        out.reportId = reportId;
        out.seqNum = buf[OFFSET_SEQ_NUM] & 0xFF;
        out.buttons = intByteArrayToIntLittleEndian(
                buf[OFFSET_BUTTONS],
                buf[OFFSET_BUTTONS + 1],
                buf[OFFSET_BUTTONS + 2],
                buf[OFFSET_BUTTONS + 3]
        );
        out.triggerLeft = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_TRIGGER_LEFT], buf[OFFSET_TRIGGER_LEFT + 1]);
        out.triggerRight = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_TRIGGER_RIGHT], buf[OFFSET_TRIGGER_RIGHT + 1]);
        out.lThumbX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_LEFT_STICK_X], buf[OFFSET_LEFT_STICK_X + 1]);
        out.lThumbY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_LEFT_STICK_Y], buf[OFFSET_LEFT_STICK_Y + 1]);
        out.rThumbX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_RIGHT_STICK_X], buf[OFFSET_RIGHT_STICK_X + 1]);
        out.rThumbY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_RIGHT_STICK_Y], buf[OFFSET_RIGHT_STICK_Y + 1]);
        // Layouts without a timestamp report 0 here, so callers cannot tell a zero timestamp from
        // a missing one.
        out.trackpadTimestamp = hasTimestamp
                ? shortByteArrayToUnsignedShortLittleEndian(buf[OFFSET_TRACKPAD_TIMESTAMP], buf[OFFSET_TRACKPAD_TIMESTAMP + 1])
                : 0;

        int offLeftPadX = OFFSET_LEFT_PAD_X + padShift;
        int offLeftPadY = OFFSET_LEFT_PAD_Y + padShift;
        int offLeftPressure = OFFSET_LEFT_PRESSURE + padShift;
        int offRightPadX = OFFSET_RIGHT_PAD_X + padShift;
        int offRightPadY = OFFSET_RIGHT_PAD_Y + padShift;
        int offRightPressure = OFFSET_RIGHT_PRESSURE + padShift;
        out.lpadX = shortByteArrayToSignedShortLittleEndian(buf[offLeftPadX], buf[offLeftPadX + 1]);
        out.lpadY = shortByteArrayToSignedShortLittleEndian(buf[offLeftPadY], buf[offLeftPadY + 1]);
        out.lpadPressure = shortByteArrayToUnsignedShortLittleEndian(buf[offLeftPressure], buf[offLeftPressure + 1]);
        out.rpadX = shortByteArrayToSignedShortLittleEndian(buf[offRightPadX], buf[offRightPadX + 1]);
        out.rpadY = shortByteArrayToSignedShortLittleEndian(buf[offRightPadY], buf[offRightPadY + 1]);
        out.rpadPressure = shortByteArrayToUnsignedShortLittleEndian(buf[offRightPressure], buf[offRightPressure + 1]);

        int offImuTimestamp = OFFSET_IMU_TIMESTAMP + padShift;
        // With 0x47 the shift puts this at 32 and reads only two bytes. That leaves accel at 34
        // the same in every layout, which is why the accel and gyro offsets below are not shifted.
        out.imuTimestamp = hasTimestamp
                ? shortByteArrayToUnsignedShortLittleEndian(buf[offImuTimestamp], buf[offImuTimestamp + 1])
                : intByteArrayToIntLittleEndian(
                        buf[offImuTimestamp],
                        buf[offImuTimestamp + 1],
                        buf[offImuTimestamp + 2],
                        buf[offImuTimestamp + 3]
                );

        out.accelX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_ACCEL_X], buf[OFFSET_ACCEL_X + 1]);
        out.accelY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_ACCEL_Y], buf[OFFSET_ACCEL_Y + 1]);
        out.accelZ = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_ACCEL_Z], buf[OFFSET_ACCEL_Z + 1]);
        out.gyroX = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_GYRO_X], buf[OFFSET_GYRO_X + 1]);
        out.gyroY = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_GYRO_Y], buf[OFFSET_GYRO_Y + 1]);
        out.gyroZ = shortByteArrayToSignedShortLittleEndian(buf[OFFSET_GYRO_Z], buf[OFFSET_GYRO_Z + 1]);
        return true;
    }

    static boolean isStateReportId(int reportId) {
        return reportId == REPORT_STATE || reportId == REPORT_STATE_BLE || reportId == REPORT_STATE_TIMESTAMP;
    }

    public SCControls getControls() {
        return scControls;
    }

    public boolean playHapticTone(HapticSide side, int frequency, int volumeDb, int durationMs) {
        boolean sent;
        // Locking on the payload keeps concurrent callers from filling and writing the shared
        // buffer at the same time. A negative writeReport result counts as failure.
        synchronized (tonePayload) {
            ValveHapticReports.tritonTone(tonePayload, side, frequency, volumeDb, durationMs);
            sent = writeReport(tonePayload, tonePayload.length, ValveHapticReports.TRITON_TONE_REPORT_ID) >= 0;
        }
        return sent;
    }

    public boolean stopHaptics(HapticSide side) {
        boolean sent;
        synchronized (commandPayload) {
            ValveHapticReports.tritonOff(commandPayload, side);
            sent = writeReport(commandPayload, commandPayload.length, ValveHapticReports.TRITON_COMMAND_REPORT_ID) >= 0;
        }
        return sent;
    }
}
