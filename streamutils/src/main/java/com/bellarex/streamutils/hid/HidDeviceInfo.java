package com.bellarex.streamutils.hid;

/**
 * Whitelist descriptor for supported USB HID devices.
 * <p>Sentinel {@link #ANY} ({@link Integer#MIN_VALUE}) wildcards {@code usagePage} and
 * {@code usage}; a {@code null} serial number matches any serial.</p>
 */
public class HidDeviceInfo {

	/**
	 * Wildcard for {@code usagePage} / {@code usage} fields.
	 */
	public static final int ANY = Integer.MIN_VALUE;

	private final int vendorId;
	private final int productId;
	private final int usagePage;
	private final int usage;
	private final DeviceType deviceType;
	private final String serialNumber;

	/**
	 * Constructs an immutable entry for the supported-devices whitelist.
	 */
	public HidDeviceInfo(int vendorId, int productId, int usagePage, int usage,
						 DeviceType deviceType, String serialNumber) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.usagePage = usagePage;
		this.usage = usage;
		this.deviceType = deviceType;
		this.serialNumber = serialNumber;
	}

	public int getVendorId() {
		return vendorId;
	}

	public int getProductId() {
		return productId;
	}

	public int getUsagePage() {
		return usagePage;
	}

	public int getUsage() {
		return usage;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return {@code true} when the given values match this entry; {@code ANY} usage fields
	 * and a {@code null} serial number in this entry act as wildcards.
	 */
	public boolean matches(int vendorId, int productId, int usagePage, int usage,
						   String serialNumber) {
		// Wildcards apply only on this entry's side; a device that reports ANY as its usage page
		// matches only ANY or an equal entry value.
		return this.vendorId == vendorId &&
			   this.productId == productId &&
			   (this.usagePage == ANY || this.usagePage == usagePage) &&
			   (this.usage == ANY || this.usage == usage) &&
			   (this.serialNumber == null || this.serialNumber.equals(serialNumber));
	}

	@Override
	public String toString() {
		// Hex text for IDs and usage fields; a wildcard prints as ANY and a null serial prints as
		// 'null'.
		return "HidDeviceInfo{" +
			"vendorId=0x" + Integer.toHexString(vendorId) +
			", productId=0x" + Integer.toHexString(productId) +
			", usagePage=" + (usagePage == ANY ? "ANY" : "0x" + Integer.toHexString(usagePage)) +
			", usage=" + (usage == ANY ? "ANY" : "0x" + Integer.toHexString(usage)) +
			", deviceType=" + deviceType +
			", serialNumber='" + serialNumber + '\'' +
			'}';
	}
}
