// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import java.io.IOException;

/**
 * Counts of one search round's sends: delivered, refused, refused per target, the first refusal and
 * when refusals happened (System.nanoTime()). One static observer receives every report.
 */
public class BroadcastSendReport {
    private static volatile BroadcastSendObserver observer;

    private final int delivered;
    private final int refused;
    private final int refusedOnInterfaces;
    private final IOException interfaceRefusal;
    private final long firstRefusalNanos;
    private final long lastRefusalNanos;

    public BroadcastSendReport(int delivered, int refused, int refusedOnInterfaces, IOException interfaceRefusal,
                               long firstRefusalNanos, long lastRefusalNanos) {
        this.delivered = delivered;
        this.refused = refused;
        this.refusedOnInterfaces = refusedOnInterfaces;
        this.interfaceRefusal = interfaceRefusal;
        this.firstRefusalNanos = firstRefusalNanos;
        this.lastRefusalNanos = lastRefusalNanos;
    }

    public static void setObserver(BroadcastSendObserver broadcastSendObserver) {
        observer = broadcastSendObserver;
    }

    static void publish(BroadcastSendReport report) {
        BroadcastSendObserver current = observer;
        if (current != null) {
            current.onBroadcastsSent(report);
        }
    }

    public int getDelivered() {
        return delivered;
    }

    public int getRefused() {
        return refused;
    }

    public int getRefusedOnInterfaces() {
        return refusedOnInterfaces;
    }

    public IOException getInterfaceRefusal() {
        return interfaceRefusal;
    }

    public long getFirstRefusalNanos() {
        return firstRefusalNanos;
    }

    public long getLastRefusalNanos() {
        return lastRefusalNanos;
    }
}
