// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay;

import com.bellarex.remoteplay.connection.PSConnectionHandler;

/**
 * Entry point for the stream session: one connection service for the whole process.
 */
public final class ConnectionServiceBuilder {
    private static volatile PSConnectionHandler instance;

    private ConnectionServiceBuilder() {
    }

    /**
     * Prepares the library once at start-up. Nothing needs loading in this build, so it only creates
     * the shared service early.
     */
    public static void initializeLib() {
        buildConnectionService();
    }

    public static PSConnectionHandler buildConnectionService() {
        PSConnectionHandler handler = instance;
        if (handler == null) {
            synchronized (ConnectionServiceBuilder.class) {
                if (instance == null) {
                    instance = new PSConnectionHandler();
                }
                handler = instance;
            }
        }
        return handler;
    }
}
