// Replacement for the Opus wrapper's OpusCodec: written for this build, not the original.
package com.bellarex.opuscodec;

import java.io.IOException;

/**
 * The original unpacks a native Opus library into a temporary folder and loads it. Here the codec is
 * the pure-Java Concentus, so setting up only checks once per process that it can be loaded.
 */
public final class OpusCodec {
    private static volatile boolean ready;

    private OpusCodec() {
    }

    public static synchronized void setupWithTemporaryFolder() throws IOException {
        if (ready) {
            return;
        }
        try {
            Class.forName("io.github.jaredmdobson.concentus.OpusEncoder");
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IOException("Opus codec is not available", e);
        }
        ready = true;
    }
}
