/*
 * Tracks supported HID devices by path as hid4java reports attach and detach events, and hands out
 * typed Device wrappers to callers. One lazily created instance owns a HidServices, which
 * startHidServices builds when none exists (auto-start off, this object registered as listener)
 * and then starts; stopHidServices closes every tracked device, empties the map and drops the
 * services, so a later start builds them again. Start, stop and both event handlers hold
 * lockObject, while the lookup methods iterate the concurrent map without it. A Steam controller
 * is cached once it has produced a state report and is cleared on detach, on stop, or when it is
 * found released.
 */
package com.bellarex.streamutils.hid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;

/**
 * Reconciles USB attach / detach events into a path-keyed device map. Reads go
 * through the concurrent map without locking while mutations stay serialized.
 */
public class HidApiManager implements HidServicesListener {

	private HidServices hidServices;
	private volatile boolean isStarted = false;
	private final Map<String, Device> devicesByPath = new ConcurrentHashMap<>();
	/**
	 * Whitelist scanned in insertion order by getSupportedDeviceInfo, so the first matching entry
	 * wins; it is filled only in the constructor and read afterwards.
	 */
	private final List<HidDeviceInfo> supportedHidDevices = new ArrayList<>();
	/**
	 * Volatile so lock-free lookups see a value set by resolveSteamController or cleared by stop,
	 * detach or getSteamController on any thread.
	 */
	private volatile SteamController validatedSteamController;
	private final Object lockObject = new Object();

	private HidApiManager() {
		// Unlike the other entries this one has no wildcards: -1 is not ANY, so it matches only a
		// device reporting usage page -1 and usage 1.
		supportedHidDevices.add(new HidDeviceInfo(Steamdeck.VENDOR_ID, Steamdeck.PRODUCT_ID, -1, 1, DeviceType.STEAM_DECK, null));
		supportedHidDevices.add(new HidDeviceInfo(SteamController.VENDOR_ID, SteamController.PRODUCT_ID_WIRED, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.STEAM_CONTROLLER, null));
		supportedHidDevices.add(new HidDeviceInfo(SteamController.VENDOR_ID, SteamController.PRODUCT_ID_BLE, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.STEAM_CONTROLLER, null));
		supportedHidDevices.add(new HidDeviceInfo(SteamController.VENDOR_ID, SteamController.PRODUCT_ID_PROTEUS_DONGLE, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.STEAM_CONTROLLER, null));
		supportedHidDevices.add(new HidDeviceInfo(SteamController.VENDOR_ID, SteamController.PRODUCT_ID_NEREID_DONGLE, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.STEAM_CONTROLLER, null));
		// DualSense and DualSense Edge.
		supportedHidDevices.add(new HidDeviceInfo(DualSense.VENDOR_ID, DualSense.PRODUCT_ID_DUALSENSE, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.DUALSENSE, null));
		supportedHidDevices.add(new HidDeviceInfo(DualSense.VENDOR_ID, DualSense.PRODUCT_ID_DUALSENSE_EDGE, HidDeviceInfo.ANY, HidDeviceInfo.ANY, DeviceType.DUALSENSE, null));
	}

	// Initialization-on-demand holder: safely published once on first getInstance().
	private static final class Holder {

		private static final HidApiManager INSTANCE = new HidApiManager();
	}

	public static HidApiManager getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Starts HID services idempotently; returns {@code false} when the services
	 * cannot be started.
	 */
	public boolean startHidServices() {
		synchronized (lockObject) {
			if (isStarted) {
				return true;
			}
			// If creation or start throws, hidServices is reset so the next call builds new
			// services rather than reusing this instance.
			try {
				if (hidServices == null) {
					initializeHidServices();
				}
				hidServices.start();
				isStarted = true;
				return true;
			} catch (Throwable t) {
				hidServices = null;
				isStarted = false;
				return false;
			}
		}
	}

	public void stopHidServices() {
		synchronized (lockObject) {
			if (!isStarted) {
				return;
			}
			// Devices are closed before the map is cleared so no wrapper is left holding an open
			// native handle after stop; Device.close returns early on a second call.
			for (Device device : devicesByPath.values()) {
				device.close();
			}
			devicesByPath.clear();
			validatedSteamController = null;

			// Shutdown failures are swallowed so the fields below are reset whatever the library
			// throws.
			try {
				hidServices.removeHidServicesListener(this);
				hidServices.stop();
			} catch (Throwable ignored) {
			}

			hidServices = null;
			isStarted = false;
		}
	}

	public Steamdeck getSteamDeckDevice() {
		for (Device device : devicesByPath.values()) {
			if (device.getHidDeviceType() == DeviceType.STEAM_DECK && !device.isReleased()) {
				return (Steamdeck) device;
			}
		}
		return null;
	}

	public SteamController getSteamController() {
		// The volatile is read once into a local so the released check and the return refer to the
		// same object even if another thread replaces it.
		final SteamController controller = validatedSteamController;
		if (controller != null && controller.isReleased()) {
			validatedSteamController = null;
			return null;
		}
		return controller;
	}

	/**
	 * Resolves the pad only after opening it and reading a state report from it.
	 * This is stricter than {@link #getSteamController()}.
	 */
	public SteamController resolveSteamController() {
		final SteamController cached = getSteamController();
		if (cached != null) {
			return cached;
		}
		// Opens each unreleased Steam controller non-blocking, drains its pending reports and
		// accepts the first whose hasSeenState is true; map iteration order is unspecified, so
		// with several valid controllers any of them may be chosen.
		for (Device device : devicesByPath.values()) {
			if (device.getHidDeviceType() != DeviceType.STEAM_CONTROLLER || device.isReleased()) {
				continue;
			}
			final SteamController candidate = (SteamController) device;
			if (!candidate.openDeviceIfClosed(true)) {
				continue;
			}
			candidate.readMostRecent();
			if (candidate.hasSeenState()) {
				validatedSteamController = candidate;
				return candidate;
			}
		}
		return null;
	}

	/** Finds the Bluetooth DualSense whose serial number matches {@code padSerial}. */
	public DualSense getBluetoothDualSenseBySerial(final String padSerial) {
		if (padSerial == null) {
			return null;
		}
		for (Device device : devicesByPath.values()) {
			if (device.getHidDeviceType() == DeviceType.DUALSENSE && !device.isReleased()) {
				final DualSense candidate = (DualSense) device;
				// isBluetooth is true when the path holds the HID service id or the interface
				// number is negative; hasSerial compares 12-hex-digit addresses, also accepting
				// them in reversed byte order.
				if (candidate.isBluetooth() && candidate.hasSerial(padSerial)) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Bluetooth DualSense only when exactly one is present; two or more
	 * are ambiguous and yield {@code null}.
	 */
	public DualSense getSoleBluetoothDualSense() {
		DualSense found = null;
		for (Device device : devicesByPath.values()) {
			if (device.getHidDeviceType() == DeviceType.DUALSENSE && !device.isReleased()) {
				final DualSense candidate = (DualSense) device;
				if (!candidate.isBluetooth()) {
					continue;
				}
				// Example: with two Bluetooth pads the second hit returns null at once; USB pads
				// are skipped and never count toward the total.
				if (found != null) {
					return null;
				}
				found = candidate;
			}
		}
		return found;
	}

	public List<Device> getDevices(DeviceType deviceType) {
		List<Device> result = new ArrayList<>(2);
		for (Device device : devicesByPath.values()) {
			if (device.getHidDeviceType() == deviceType && !device.isReleased()) {
				result.add(device);
			}
		}
		return result;
	}

	public HidDevice getDevice(DeviceType deviceType) {
		List<Device> devices = getDevices(deviceType);
		// Returns the raw handle of the first matching device in map iteration order, or null when
		// none is tracked.
		return devices.isEmpty() ? null : devices.get(0).getHidDevice();
	}

	/**
	 * Invoked on device attach; registers supported devices whose path is not yet known.
	 */
	@Override
	public void hidDeviceAttached(HidServicesEvent event) {
		synchronized (lockObject) {
			final HidDevice hidDevice = event.getHidDevice();
			final HidDeviceInfo hidDeviceInfo = getHidDeviceInfo(hidDevice);
			if (hidDeviceInfo == null) {
				return;
			}
			final String path = hidDevice.getPath();
			// A null path cannot key the map; a repeated attach for a known path keeps the
			// existing wrapper and whatever open state it has.
			if (path == null || devicesByPath.containsKey(path)) {
				return;
			}
			final Device device = createDevice(hidDevice, hidDeviceInfo.getDeviceType());
			if (device != null) {
				devicesByPath.put(path, device);
			}
		}
	}

	/**
	 * Invoked on device detach; removes the {@link Device} from the map and closes it.
	 */
	@Override
	public void hidDeviceDetached(HidServicesEvent event) {
		synchronized (lockObject) {
			final HidDevice hidDevice = event.getHidDevice();
			final String path = hidDevice == null ? null : hidDevice.getPath();
			if (path == null) {
				return;
			}
			// Removing before closing stops lookups from returning the device; close marks it
			// released, so callers still holding it get 0 or -1 from reads and writes instead of
			// using the freed handle.
			final Device device = devicesByPath.remove(path);
			if (device == null) {
				return;
			}
			device.close();
			final SteamController validated = validatedSteamController;
			// The cached controller is cleared only when it is the one on the removed path.
			if (validated != null && validated.getPath().equals(path)) {
				validatedSteamController = null;
			}
		}
	}

	@Override
	public void hidFailure(HidServicesEvent event) {
		// Deliberately ignored.
	}

	/**
	 * Unused: device reads are polled through {@code readMostRecent},
	 * not through the listener.
	 */
	@Override
	public void hidDataReceived(HidServicesEvent hidServicesEvent) {

	}

	/** Factory by {@link DeviceType}; returns {@code null} for unknown types so callers skip registration. */
	private Device createDevice(HidDevice hidDevice, DeviceType deviceType) {
		// The default arm returns null for any constant without a case here, which
		// hidDeviceAttached treats as unsupported and skips.
		return switch (deviceType) {
			case STEAM_DECK -> new Steamdeck(hidDevice, deviceType);
			case STEAM_CONTROLLER -> new SteamController(hidDevice, deviceType);
			case DUALSENSE -> new DualSense(hidDevice, deviceType);
			default -> null;
		};
	}

	private HidDeviceInfo getHidDeviceInfo(HidDevice hidDevice) {
		int vendorId = hidDevice.getVendorId();
		int productId = hidDevice.getProductId();
		int usagePage = hidDevice.getUsagePage();
		int usage = hidDevice.getUsage();
		String serialNumber = hidDevice.getSerialNumber();
		return getSupportedDeviceInfo(vendorId, productId, usagePage, usage, serialNumber);
	}

	private void initializeHidServices() {
		HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
		// Auto-start is off so the services start only when startHidServices calls start, after
		// this listener has been registered.
		hidServicesSpecification.setAutoStart(false);
		hidServices = HidManager.getHidServices(hidServicesSpecification);
		hidServices.addHidServicesListener(this);
	}

	private HidDeviceInfo getSupportedDeviceInfo(int vendorId, int productId, int usagePage, int usage, String serialNumber) {
		for (HidDeviceInfo supportedHidDevice : supportedHidDevices) {
			if (supportedHidDevice.matches(vendorId, productId, usagePage, usage, serialNumber)) {
				return supportedHidDevice;
			}
		}
		return null;
	}
}
