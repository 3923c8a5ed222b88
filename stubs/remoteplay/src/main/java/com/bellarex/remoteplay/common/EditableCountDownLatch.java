// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.common;

/**
 * A count-down latch that can be set back to its initial count, used for frame pacing.
 */
public class EditableCountDownLatch {
    private final int initialCount;
    private int count;

    public EditableCountDownLatch(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count < 0");
        }
        this.initialCount = count;
        this.count = count;
    }

    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }

    public synchronized void reset() {
        count = initialCount;
    }
}
