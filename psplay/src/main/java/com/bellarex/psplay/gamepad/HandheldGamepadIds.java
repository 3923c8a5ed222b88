package com.bellarex.psplay.gamepad;

/**
 * The vendor/ product IDs of the gamepad that is part of a handheld device.
 */
public final class HandheldGamepadIds
{
    /**
     * Matched by vendor only, below, with no product check.
     */
    private static final int VENDOR_ASUS = 0x0B05;
    private static final int VENDOR_LENOVO = 0x17EF;

    private HandheldGamepadIds()
    {
    }

    /**
     * Checks whether the given product is one of the gamepads built into a handheld device.
     */
    public static boolean isBuiltInGamepad(int vendorId, int productId)
    {
        // Valve's built-in controller
        if(vendorId == 0x28DE && productId == 0x1205)
        {
            // Valve's built-in controller is matched by the exact vendor and product pair.
            return true;
        }

        // Any ASUS or Lenovo controller counts as built in
        return vendorId == VENDOR_ASUS || vendorId == VENDOR_LENOVO;
    }
}
