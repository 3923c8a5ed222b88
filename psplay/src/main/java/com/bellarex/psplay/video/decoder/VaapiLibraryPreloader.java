/*
 * Loads the system libdrm, libva and libva-drm with System.load on Linux, and does nothing
 * elsewhere. It scans a fixed list of directories and stops at the first whose libva loads. The
 * load helper reports success as a boolean and turns every failure into false, so startup carries
 * on with the bundled copies.
 */
package com.bellarex.psplay.video.decoder;

import com.bellarex.psplay.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Pins the system VA-API runtime on Linux.
 *
 * <p>Loading the system libdrm, libva and libva-drm from the first directory
 * that has libva makes those copies win over the ones bundled with FFmpeg.
 * When no system copy loads, the bundled one is kept.
 */
public final class VaapiLibraryPreloader {

    private static final String LIBDRM_SONAME = "libdrm.so.2";
    private static final String LIBVA_SONAME = "libva.so.2";
    private static final String LIBVA_DRM_SONAME = "libva-drm.so.2";

    private static final String DEBIAN_X86_64 = "/usr/lib/x86_64-linux-gnu";
    private static final String DEBIAN_AARCH64 = "/usr/lib/aarch64-linux-gnu";
    private static final String FEDORA_X86_64 = "/usr/lib64";
    private static final String GENERIC_LIB_PATH = "/usr/lib";
    private static final String DEBIAN_X86_64_OLD = "/lib/x86_64-linux-gnu";
    private static final String LOCAL_LIB_PATH = "/usr/local/lib";

    /**
     * Scan order matters: the first directory whose libva.so.2 loads wins, so the multiarch Debian
     * paths come before /usr/lib64 and the generic paths.
     */
    private static final String[] LIBRARY_PATHS = {
        DEBIAN_X86_64, DEBIAN_AARCH64, FEDORA_X86_64,
        GENERIC_LIB_PATH, DEBIAN_X86_64_OLD, LOCAL_LIB_PATH
    };

    private VaapiLibraryPreloader()
        {
        }

    public static void preloadSystemLibraries()
        {
        if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM))
            {
            return;
            }

        for (String libraryPath : LIBRARY_PATHS)
            {
            Path directory = Path.of(libraryPath);
            // A directory is tried only when libva itself is present; a libdrm on its own does not
            // qualify it.
            if (Files.isRegularFile(directory.resolve(LIBVA_SONAME)))
                {
                // libdrm goes first and its result is ignored, so a missing or failing libdrm does
                // not stop libva from loading.
                load(directory, LIBDRM_SONAME);
                // Only a loaded libva ends the scan; on failure the next directory is tried,
                // although this directory's libdrm may already be loaded.
                if (load(directory, LIBVA_SONAME))
                    {
                    // libva-drm's result is ignored as well; the scan ends once libva has loaded.
                    load(directory, LIBVA_DRM_SONAME);
                    return;
                    }
                }
            }

        // Reached when no directory had libva or every libva found failed to load.
        Logger.info("Found no usable system {}, using the copy bundled with FFmpeg", LIBVA_SONAME);
        }

    private static boolean load(Path directory, String soname)
        {
        Path library = directory.resolve(soname);
        // An absent file returns false without logging, so a missing optional library stays
        // silent.
        if (!Files.isRegularFile(library))
            {
            return false;
            }
        try
            {
            System.load(library.toString());
            Logger.info("Pinned system VA-API library {}", library);
            return true;
            }
        catch (Throwable t)
            {
            // Any Throwable, UnsatisfiedLinkError included, is logged and turned into false
            // instead of propagating.
            Logger.warn(t, "Could not load {}, keeping the bundled copy", library);
            return false;
            }
        }
}
