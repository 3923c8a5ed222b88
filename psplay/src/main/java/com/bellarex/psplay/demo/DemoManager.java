/*
 * Counts demo sessions started in this process, in a static counter, against a limit of three per
 * launch. Each session is 6*60*1000 = 360000 ms long.
 */
package com.bellarex.psplay.demo;

import java.util.concurrent.atomic.AtomicInteger;

import org.tinylog.Logger;

public final class DemoManager {

    public static final int MAX_SESSIONS_PER_LAUNCH = 3;

    public static final long SESSION_LENGTH_IN_MS = 6 * 60 * 1000L;

    private static final AtomicInteger STARTED_SESSIONS = new AtomicInteger();

    private DemoManager() {
    }

    /**
     * True while the count is 0, 1 or 2. After the third noteSessionStarted it stays false until
     * the process restarts.
     */
    public static boolean hasSessionLeft() {
        return STARTED_SESSIONS.get() < MAX_SESSIONS_PER_LAUNCH;
    }

    public static void noteSessionStarted() {
        int startedSessions = STARTED_SESSIONS.incrementAndGet();
        Logger.info("[DEMO]: session {} of {} has started", startedSessions, MAX_SESSIONS_PER_LAUNCH);
    }

}
