package com.bellarex.psplay.util;

/**
 * Tells cursor moves that the application caused itself apart from moves of a physical cursor device.
 * A move is treated as synthetic if it arrives shortly after one was announced and stays close to the
 * last position that was reported by a real move.
 */
public final class SyntheticCursorGuard {
	/**
	 * 250 ms after the announcement, and the position has to stay within 4 pixels of the last real
	 * position on each axis.
	 */
	private static final long EXPECTED_WITHIN_NANOS = 250_000_000L;
	private static final double TOLERANCE = 4d;

	/**
	 * Only this field is volatile, so the announcement may come from another thread. lastX and
	 * lastY are meant to be used from the thread that reports positions.
	 */
	private volatile long expectedUntilNanos;
	private double lastX = Double.NaN;
	private double lastY = Double.NaN;

	/**
	 * Tells the guard that the application is about to move the cursor on its own behalf.
	 * Only reported positions close to the last real position are then assumed to stem from that move.
	 */
	public void expectSyntheticMove() {
		expectedUntilNanos = System.nanoTime() + EXPECTED_WITHIN_NANOS;
	}

	/**
	 * @return Whether the given position needs to be ignored as it most likely stems from a move the
	 *         application did itself. Or whether it has to be handled like a move of a physical cursor device.
	 */
	public boolean isSyntheticMove(double x, double y) {
		boolean synthetic = (expectedUntilNanos != 0L)
				&& (System.nanoTime() - expectedUntilNanos < 0L)
				&& (Math.abs(x - lastX) <= TOLERANCE)
				&& (Math.abs(y - lastY) <= TOLERANCE);

		if (!synthetic) {
			// A real move ends any pending expectation and becomes the new reference position.
			expectedUntilNanos = 0L;
			lastX = x;
			lastY = y;
		}

		return synthetic;
	}
}
