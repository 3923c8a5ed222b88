/*
 * Binds the shared runtime unpacker to the RTX Video runtime file under the /rtxvideo/ resource
 * folder; unpack and intact only forward to it.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d12;

import java.io.IOException;
import java.nio.file.Path;

final class RtxVideoBundle {

    static final String RUNTIME = "nvngx_vsr.dll";

    private static final NvidiaRuntimeBundle BUNDLE =
            new NvidiaRuntimeBundle(RUNTIME, "/rtxvideo/");

    private RtxVideoBundle() {}

    static NvidiaRuntimeBundle.Unpacked unpack(Path base) throws IOException {
        return BUNDLE.unpack(base);
    }

    static boolean intact(Path file, String sha256) {
        return NvidiaRuntimeBundle.intact(file, sha256);
    }
}
