package com.bellarex.psplay.util;

import com.studiohartman.jamepad.ControllerIndex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Calls ControllerIndex.setLedColor through a method handle so the code still runs against Jamepad
 * builds that lack it.
 */
public final class ControllerLedUtil {
    /**
     * Resolved once at class load; null means the method is absent or not public.
     */
    private static final MethodHandle SET_LED_COLOR_HANDLE = resolveSetLedColorHandle();

    private ControllerLedUtil() {}

    public static boolean isLedForwardingAvailable() {
        return SET_LED_COLOR_HANDLE != null;
    }

    /**
     * Sets a controller light bar if the Jamepad build in use offers setLedColor.
     *
     * @return true if the LED method was available and reported success
     */
    public static boolean setLedColor(ControllerIndex controllerIndex, byte red, byte green, byte blue) {
        MethodHandle setLedColorHandle = SET_LED_COLOR_HANDLE;
        if (setLedColorHandle == null) return false;

        try {
            // invokeExact needs the exact signature (ControllerIndex, byte, byte, byte) returning
            // boolean, which the cast and byte parameters supply.
            return (boolean) setLedColorHandle.invokeExact(controllerIndex, red, green, blue);
        } catch (Throwable ignored) {
            // Any failure inside the native call is reported as false rather than thrown.
            return false;
        }
    }

    private static MethodHandle resolveSetLedColorHandle() {
        try {
            return MethodHandles.publicLookup().findVirtual(ControllerIndex.class,
                    "setLedColor",
                    MethodType.methodType(boolean.class, byte.class, byte.class, byte.class));
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            // This Jamepad build has no accessible setLedColor method.
            return null;
        }
    }
}
