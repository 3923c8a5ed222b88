/*
 * Joins VA-API driver directories into one colon-separated search path, with the
 * distribution-specific directories ahead of the generic ones.
 */
package com.bellarex.psplay.video.decoder;

/**
 * VA-API driver search paths for FFmpeg's VAAPI backend.
 */
public final class VaapiConstants {

    private static final String FEDORA_X86_64_1 = "/usr/lib64/dri-nonfree:";
    private static final String FEDORA_X86_64_2 = "/usr/lib64/dri-freeworld:";
    private static final String FEDORA_X86_64_3 = "/usr/lib64/dri:";
    private static final String GENTOO_X86_64 = "/usr/lib64/va/drivers:";
    private static final String UBUNTU_X86_64 = "/usr/lib/x86_64-linux-gnu/dri:";

    private static final String GENERIC_DRI_PATH = "/usr/lib/dri:";
    private static final String GENERIC_VA_DRIVERS_PATH = "/usr/lib/va/drivers:";

    /**
     * Each part already ends with a colon, so plain concatenation gives a valid list, which also
     * ends with one; order is kept as written.
     */
    public static final String VAPPI_DRIVER_PATHS = FEDORA_X86_64_1 + FEDORA_X86_64_2 + FEDORA_X86_64_3 + GENTOO_X86_64 + UBUNTU_X86_64 + GENERIC_DRI_PATH + GENERIC_VA_DRIVERS_PATH;

    private VaapiConstants()
        {
        }

}
