package com.bellarex.psplay.video.desktop.renderer.d3d12;

import java.io.IOException;
import java.nio.file.Path;

/**
 * DLSS 4.5 runtime files, bundled under {@code /dlss45/}; see
 * {@link NvidiaRuntimeBundle} for the layout and verification rules.
 */
final class Dlss45Bundle {

    /** The DLSS runtime library. */
    static final String RUNTIME = "nvngx_dlss.dll";

    /**
     * Resource prefix ends in "/" so entry names can be appended directly to it.
     */
    private static final NvidiaRuntimeBundle BUNDLE = new NvidiaRuntimeBundle(
        RUNTIME,
        "/dlss45/");

    private Dlss45Bundle() {
    }

    /** Unpack the bundle under [base]; see {@link NvidiaRuntimeBundle#unpack}. */
    static NvidiaRuntimeBundle.Unpacked unpack(Path base) throws IOException {
        // Throws IOException when unpacking fails, so callers must handle a missing runtime.
        return BUNDLE.unpack(base);
    }

    /** Whether [file] matches the given SHA-256 digest; see {@link NvidiaRuntimeBundle#intact}. */
    static boolean intact(Path file, String sha256) {
        // Static check, independent of this bundle's contents; callers supply the expected digest.
        return NvidiaRuntimeBundle.intact(file, sha256);
    }
}
