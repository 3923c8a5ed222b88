package com.bellarex.remoteplay.handler.feedback;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrientationTrackerTest {
    private static final float HALF_SQRT2 = (float) Math.sqrt(0.5);

    @Test
    void steadyTurnAboutGravityBecomesAQuarterTurn() {
        OrientationTracker tracker = new OrientationTracker();
        // Pad at rest (gravity on +Y), turning at 90 degrees per second about Y for one second at 100 Hz.
        float rate = (float) (Math.PI / 2);
        for (long t = 0; t <= 1_000_000; t += 10_000) {
            assertTrue(tracker.updateOrientationTracker(0, rate, 0, 0, 1, 0, 0, 0, 0, t));
        }

        Orientation q = tracker.getOrientation();
        assertEquals(HALF_SQRT2, q.getW(), 1e-3);
        assertEquals(0, q.getX(), 1e-3);
        assertEquals(HALF_SQRT2, q.getY(), 1e-3);
        assertEquals(0, q.getZ(), 1e-3);
    }

    @Test
    void gravityPullsATiltedEstimateBackAndStaleSamplesAreIgnored() {
        OrientationTracker tracker = new OrientationTracker();
        // First sample: pad lying on its side (gravity on +X), so the tilt is a quarter turn about Z.
        assertTrue(tracker.updateOrientationTracker(0, 0, 0, 1, 0, 0, 0, 0, 0, 0));
        assertEquals(HALF_SQRT2, tracker.getOrientation().getW(), 1e-3);
        assertEquals(HALF_SQRT2, tracker.getOrientation().getZ(), 1e-3);
        assertFalse(tracker.updateOrientationTracker(0, 0, 0, 1, 0, 0, 0, 0, 0, 0));

        // It is stood up and held still: the accelerometer (less its zero offset) now reads +Y.
        for (long t = 10_000; t <= 20_000_000; t += 10_000) {
            tracker.updateOrientationTracker(0, 0, 0, 0.1f, 1.05f, 0, 0.1f, 0.05f, 0, t);
        }

        assertEquals(1, tracker.getOrientation().getW(), 1e-2);
        assertEquals(0.1f, tracker.getRealAccel().getX(), 1e-6);
        assertEquals(0, tracker.getAccel().getX(), 1e-6);
    }
}
