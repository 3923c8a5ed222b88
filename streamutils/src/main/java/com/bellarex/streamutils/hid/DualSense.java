package com.bellarex.streamutils.hid;

import com.bellarex.streamutils.hid.haptic.DualSenseBtHapticReport;

import org.hid4java.HidDevice;

/**
 * DualSense and DualSense Edge HID device used to send Bluetooth haptic reports.
 */
public class DualSense extends Device {

	/** Vendor ID shared by DualSense and DualSense Edge. */
	public static final int VENDOR_ID = 0x54C;
	public static final int PRODUCT_ID_DUALSENSE = 0x0CE6;
	public static final int PRODUCT_ID_DUALSENSE_EDGE = 0x0DF2;
	public static final int BUFFER_SIZE = 78;

	/**
	 * Matched case-insensitively against the lowercased device path.
	 */
	private static final String BLUETOOTH_HID_SERVICE_GUID = "00001124";

	/** Haptic report buffer, filled atomically per send. */
	private final byte[] payload = new byte[DualSenseBtHapticReport.PAYLOAD_BYTES];
	/**
	 * Sequence wraps in 4 bits (0 to 15) and the audio counter in 8 bits; both advance only under
	 * the payload lock.
	 */
	private int sequence = 0;
	private int audioCounter = 0;

	DualSense(final HidDevice hidDevice, final DeviceType deviceType) {
		super(hidDevice, deviceType, BUFFER_SIZE);
	}

	public static boolean isDualSenseProduct(final int vendorId, final int productId) {
		return vendorId == VENDOR_ID
			&& (productId == PRODUCT_ID_DUALSENSE || productId == PRODUCT_ID_DUALSENSE_EDGE);
	}

	/**
	 * Classifies the device as Bluetooth when its path contains the Bluetooth HID service
	 * UUID 0x1124 or when it has no USB interface number.
	 */
	public boolean isBluetooth() {
		final String devicePath = getPath();
		if (devicePath != null && devicePath.toLowerCase().contains(BLUETOOTH_HID_SERVICE_GUID)) {
			return true;
		}
		// A negative interface number means no USB interface, which is treated as Bluetooth.
		return hidDevice.getInterfaceNumber() < 0;
	}

	public boolean hasSerial(final String padSerial) {
		return sameBluetoothAddress(hidDevice.getSerialNumber(), padSerial);
	}

	@Override
	protected boolean decodeNewestReport() {
		return false;
	}

	@Override
	protected boolean isSharedWithAnotherReader() {
		// Other readers may open the same device path.
		return true;
	}

	static boolean sameBluetoothAddress(final String left, final String right) {
		final String first = normalizeBluetoothAddress(left);
		final String second = normalizeBluetoothAddress(right);
		// Also accepts the reversed byte order, so "aa:bb:cc:dd:ee:ff" matches "ffeeddccbbaa".
		return first != null
			&& second != null
			&& (first.equals(second) || first.equals(reverseBytes(second)));
	}

	static String normalizeBluetoothAddress(final String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder digits = new StringBuilder(12);
		for (int i = 0; i < value.length(); i++) {
			final char character = Character.toLowerCase(value.charAt(i));
			if ((character >= '0' && character <= '9')
				|| (character >= 'a' && character <= 'f')) {
				digits.append(character);
			} else if (character != '-' && character != ':' && character != ' ') {
				// Any character other than a hex digit, '-', ':' or space rejects the whole value
				// instead of being skipped.
				return null;
			}
		}
		return digits.length() == 12 ? digits.toString() : null;
	}

	private static String reverseBytes(final String address) {
		final StringBuilder reversed = new StringBuilder(12);
		// Expects exactly 12 hex digits, as guaranteed by normalizeBluetoothAddress; steps over
		// byte pairs from the last one (chars 10-11) to the first.
		for (int i = 10; i >= 0; i -= 2) {
			reversed.append(address, i, i + 2);
		}
		return reversed.toString();
	}

	/** Sends one haptic PCM block. */
	public boolean sendHapticFrame(final byte[] pcm8, final int pcmOffset) {
		synchronized (payload) {
			DualSenseBtHapticReport.fill(payload, sequence, audioCounter, pcm8, pcmOffset);
			return writeAndAdvance(1);
		}
	}

	/** Sends two haptic PCM blocks in one report. */
	public boolean sendHapticFramePair(final byte[] pcm8, final int pcmOffset) {
		synchronized (payload) {
			DualSenseBtHapticReport.fillPair(payload, sequence, audioCounter, pcm8, pcmOffset);
			return writeAndAdvance(2);
		}
	}

	public boolean sendHapticSilence() {
		synchronized (payload) {
			DualSenseBtHapticReport.fillSilence(payload, sequence, audioCounter);
			return writeAndAdvance(1);
		}
	}

	private boolean writeAndAdvance(final int blocks) {
		// Report ID 0x32 is passed separately from the payload.
		final boolean accepted = writeReport(
			payload,
			payload.length,
			DualSenseBtHapticReport.REPORT_ID) >= 0;
		// Counters advance even when the write fails, so the next report never reuses a sequence
		// value.
		sequence = (sequence + 1) & 0x0F;
		audioCounter = (audioCounter + blocks) & 0xFF;
		return accepted;
	}

}
