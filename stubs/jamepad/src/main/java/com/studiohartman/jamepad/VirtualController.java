// Stand-in for the forked SDL gamepad library: replacement written for this build, not the original.
// A gamepad that exists only in memory. Tests and examples plug it in through VirtualControllers and
// press its buttons; the program reads it through ControllerManager/ControllerIndex like a real pad.
package com.studiohartman.jamepad;

/** The live state of one virtual gamepad, and what the program last sent to it. */
public final class VirtualController {
    private static final int SONY_VENDOR_ID = 0x054C;
    private static final int DUALSENSE_PRODUCT_ID = 0x0CE6;
    private static final int DUALSENSE_EDGE_PRODUCT_ID = 0x0DF2;

    final String name;
    final int vendorId;
    final int productId;
    final int instanceId;
    final float[] state = new float[24];
    volatile long buttons;
    private volatile float[] lastVibration = {0f, 0f};
    private volatile byte[] ledColor;
    private volatile byte[] triggerEffect;
    private volatile byte[] hapticPacket;

    VirtualController(String name, int vendorId, int productId, int instanceId) {
        this.name = name;
        this.vendorId = vendorId;
        this.productId = productId;
        this.instanceId = instanceId;
    }

    public void press(ControllerButton button) {
        synchronized (state) {
            buttons |= 1L << button.getSdlValue();
        }
    }

    public void release(ControllerButton button) {
        synchronized (state) {
            buttons &= ~(1L << button.getSdlValue());
        }
    }

    /** Sticks -1..1 with SDL's sign (up is negative), triggers 0..1. */
    public void setAxis(ControllerAxis axis, float value) {
        synchronized (state) {
            state[axis.getSdlValue()] = value;
        }
    }

    /** Left and right motor strength of the last rumble the program asked for. */
    public float[] lastVibration() {
        return lastVibration.clone();
    }

    /** The light bar colour the program last set (r, g, b), or null. */
    public byte[] ledColor() {
        byte[] color = ledColor;
        return color == null ? null : color.clone();
    }

    /** The adaptive trigger effect the program last sent: left type, left data, right type, right data; or null. */
    public byte[] lastTriggerEffect() {
        byte[] effect = triggerEffect;
        return effect == null ? null : effect.clone();
    }

    /** The haptic packet the program last sent to the actuators, or null. */
    public byte[] lastHapticPacket() {
        byte[] packet = hapticPacket;
        return packet == null ? null : packet.clone();
    }

    boolean isSony() {
        return vendorId == SONY_VENDOR_ID;
    }

    boolean isDualSense() {
        return isSony() && (productId == DUALSENSE_PRODUCT_ID || productId == DUALSENSE_EDGE_PRODUCT_ID);
    }

    /** SDL's GUID layout: bus (USB), vendor and product, each little-endian 16 bits with padding. */
    String guid() {
        return String.format("03000000%02x%02x0000%02x%02x000000000000",
                vendorId & 0xFF, (vendorId >> 8) & 0xFF, productId & 0xFF, (productId >> 8) & 0xFF);
    }

    void vibrate(float left, float right) {
        lastVibration = new float[]{left, right};
    }

    void setLedColor(byte r, byte g, byte b) {
        ledColor = new byte[]{r, g, b};
    }

    void setTriggerEffect(byte leftType, byte[] leftData, byte rightType, byte[] rightData) {
        triggerEffect = java.nio.ByteBuffer.allocate(2 + leftData.length + rightData.length)
                .put(leftType).put(leftData).put(rightType).put(rightData).array();
    }

    void setHapticPacket(byte[] packet) {
        hapticPacket = packet.clone();
    }
}
