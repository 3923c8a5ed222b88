// Stand-in for the forked SDL gamepad library's ControllerManager: replacement written for this build,
// not the original. There is no SDL: the slots show the virtual controllers of VirtualControllers, and
// with none plugged in every slot stays disconnected. The mappings file is not read, since virtual
// controllers are gamepads already.
package com.studiohartman.jamepad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerManager {
    final Configuration configuration;
    private final ControllerIndex[] indices;
    private final Map<String, String> hints = new ConcurrentHashMap<>();
    private volatile boolean initialised;

    public ControllerManager(Configuration configuration, String mappingsPath) {
        this.configuration = configuration;
        this.indices = new ControllerIndex[configuration.maxNumControllers];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = new ControllerIndex(this, i);
        }
    }

    /** Kept like SDL keeps hints; no hint changes how a virtual controller behaves. */
    public void setSdlHint(String name, String value) {
        hints.put(name, value);
    }

    public void initSDLGamepad() {
        initialised = true;
        update();
    }

    public void quitSDLGamepad() {
        initialised = false;
        update();
    }

    /** Takes in the plugs and unplugs since the last call. */
    public void update() {
        for (int i = 0; i < indices.length; i++) {
            indices[i].attach(initialised ? VirtualControllers.SLOTS.get(i) : null);
        }
    }

    public ControllerIndex getControllerIndex(int index) {
        return indices[index];
    }
}
