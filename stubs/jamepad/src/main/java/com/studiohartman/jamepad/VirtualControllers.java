// Stand-in for the forked SDL gamepad library: replacement written for this build, not the original.
// The machine has no gamepads; this is where a test or an example plugs virtual ones in. A plug or
// unplug is seen by the program on its next ControllerManager.update(), as SDL would report it.
package com.studiohartman.jamepad;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class VirtualControllers {
    static final AtomicReferenceArray<VirtualController> SLOTS = new AtomicReferenceArray<>(16);
    /** Instance ids start at 1: the program takes 0 for "no device" (PadRoster). */
    private static final AtomicInteger NEXT_INSTANCE_ID = new AtomicInteger(1);

    private VirtualControllers() {
    }

    /** Plugs a gamepad into a slot, replacing whatever was there. */
    public static VirtualController plug(int slot, String name, int vendorId, int productId) {
        VirtualController controller = new VirtualController(name, vendorId, productId, NEXT_INSTANCE_ID.getAndIncrement());
        SLOTS.set(slot, controller);
        return controller;
    }

    public static void unplug(int slot) {
        SLOTS.set(slot, null);
    }
}
