// Stand-in for the forked SDL gamepad library's ControllerIndex: replacement written for this build,
// not the original. One controller slot; the *Fast reads see the state taken by the last pollNoUpdate().
package com.studiohartman.jamepad;

public class ControllerIndex {
    private final ControllerManager manager;
    private final int index;
    private volatile VirtualController device;
    private final float[] polledState = new float[24];
    private volatile long polledButtons;

    ControllerIndex(ControllerManager manager, int index) {
        this.manager = manager;
        this.index = index;
    }

    void attach(VirtualController controller) {
        if (controller != device) {
            device = controller;
            synchronized (polledState) {
                java.util.Arrays.fill(polledState, 0f);
                polledButtons = 0L;
            }
        }
    }

    private VirtualController device() throws ControllerUnpluggedException {
        VirtualController current = device;
        if (current == null) {
            throw new ControllerUnpluggedException("Controller at index " + index + " is not connected");
        }
        return current;
    }

    public boolean isConnected() {
        return device != null;
    }

    public int getIndex() {
        return index;
    }

    /** Copies the controller's current state for the *Fast reads. */
    public void pollNoUpdate() {
        VirtualController current = device;
        if (current == null) {
            return;
        }
        synchronized (current.state) {
            synchronized (polledState) {
                System.arraycopy(current.state, 0, polledState, 0, polledState.length);
                polledButtons = current.buttons;
            }
        }
    }

    /** Fills axes (0-5), touch fingers (6-13, 20-22) and motion (14-19) and returns the SDL button mask. */
    public long readStateFast(float[] state, long[] timestamps) throws ControllerUnpluggedException {
        device();
        synchronized (polledState) {
            System.arraycopy(polledState, 0, state, 0, Math.min(state.length, polledState.length));
            return polledButtons;
        }
    }

    public float getAxisStateFast(ControllerAxis axis) throws ControllerUnpluggedException {
        device();
        return polledState[axis.getSdlValue()];
    }

    public boolean isButtonPressedFast(ControllerButton button) {
        return device != null && ((polledButtons >>> button.getSdlValue()) & 1L) != 0L;
    }

    /** A virtual controller has every gamepad button. */
    public boolean isButtonAvailable(ControllerButton button) {
        return device != null;
    }

    /** The raw joystick buttons of a virtual controller are its gamepad buttons, in SDL order. */
    public int getNumRawButtons() {
        return device != null ? ControllerButton.values().length : 0;
    }

    public boolean getRawButtonPressed(int rawButton) {
        return device != null && rawButton >= 0 && rawButton < 64 && ((polledButtons >>> rawButton) & 1L) != 0L;
    }

    /** Raw button i is routed to gamepad button i and to no axis. */
    public void getRawButtonOutputs(int[] buttonForRaw, int[] axisForRaw) {
        int count = getNumRawButtons();
        for (int i = 0; i < buttonForRaw.length; i++) {
            buttonForRaw[i] = i < count ? i : -1;
        }
        java.util.Arrays.fill(axisForRaw, -1);
    }

    public String getName() throws ControllerUnpluggedException {
        return device().name;
    }

    public String getDeviceName() {
        VirtualController current = device;
        return current != null ? current.name : null;
    }

    public int getVendorId() throws ControllerUnpluggedException {
        return device().vendorId;
    }

    public int getProductId() throws ControllerUnpluggedException {
        return device().productId;
    }

    public int getDeviceInstanceID() {
        VirtualController current = device;
        return current != null ? current.instanceId : -1;
    }

    public String getControllerGuid() {
        VirtualController current = device;
        return current != null ? current.guid() : null;
    }

    public String getDeviceGuid() {
        return getControllerGuid();
    }

    /** Sony pads have one touchpad. */
    public int getNumTouchpads() {
        VirtualController current = device;
        return current != null && current.isSony() ? 1 : 0;
    }

    public boolean isSupportingTouchpadData() {
        return getNumTouchpads() > 0;
    }

    /** Sony pads report motion when the configuration asks for controller sensors. */
    public boolean isSupportingSensorData() {
        VirtualController current = device;
        return current != null && current.isSony() && manager.configuration.useControllerMotionSensors;
    }

    /** A DualSense offers haptics when the configuration switches the DualSense features on. */
    public boolean isSupportingHaptics() {
        VirtualController current = device;
        return current != null && current.isDualSense()
                && manager.configuration.useSonyControllerFeatures == Configuration.SonyControllerFeature.DUALSENSE_FEATURES_AND_HAPTICS;
    }

    public boolean doVibration(float leftMagnitude, float rightMagnitude, int durationMs) throws ControllerUnpluggedException {
        device().vibrate(leftMagnitude, rightMagnitude);
        return true;
    }

    public boolean setLedColor(byte red, byte green, byte blue) {
        VirtualController current = device;
        if (current == null) {
            return false;
        }
        current.setLedColor(red, green, blue);
        return true;
    }

    /** A virtual controller has no adaptive triggers; the effect is kept for the test to read. */
    public void sendAdaptiveTriggerEffects(byte leftType, byte[] leftData, byte rightType, byte[] rightData) throws ControllerUnpluggedException {
        device().setTriggerEffect(leftType, leftData, rightType, rightData);
    }

    /** A virtual controller has no haptic actuators; the packet is kept for the test to read. */
    public void sendHapticFeedbackAudioPacket(byte[] packet) throws ControllerUnpluggedException {
        device().setHapticPacket(packet);
    }
}
