package com.bellarex.streamutils.pacer;

/**
 * Native vsync source: blocks a dedicated thread until the next refresh of the display the window
 * is on and reports when that refresh happened.
 */
public class Pacer {

    /** Receives the native pacer's log lines. */
    public interface NativeLogCallback {
        void onLog(String message);
    }

    /**
     * Zero means no native state; init stores the handle and destroy clears it before the native
     * state is freed.
     */
    private volatile long pacerHandle;

    /**
     * Returns the new handle, or 0 when no vsync source is available.
     */
    private native long nativeInit(long displayPtr, long windowPtr, NativeLogCallback log);

    private native long nativeWaitForVsync(long pacerHandle);

    private native void nativeSetDisplay(long pacerHandle, long displayId);

    private native void nativeStopWaiting(long pacerHandle);

    private native void nativeDestroy(long pacerHandle);

    /**
     * Frees any earlier native state first, so one instance can be started again after a stop.
     * Returns false when the platform has no vsync source for this display and window.
     */
    public boolean init(long displayPtr, long windowPtr, NativeLogCallback log) {
        destroy();
        // The volatile store lets a thread blocked in or entering a wait see the new handle.
        pacerHandle = nativeInit(displayPtr, windowPtr, log);
        return pacerHandle != 0;
    }

    /**
     * Blocks until the next vsync and returns its System.nanoTime based timestamp, or 0 once
     * stopWaiting was called or when there is no native state.
     */
    public long waitForVsyncAndGetTimestampNs() {
        // The handle is read once, so a concurrent destroy makes later calls pass 0.
        return nativeWaitForVsync(pacerHandle);
    }

    public void setDisplay(long displayId) {
        nativeSetDisplay(pacerHandle, displayId);
    }

    /** Wakes a blocked wait; later waits return at once until the next init. */
    public void stopWaiting() {
        nativeStopWaiting(pacerHandle);
    }

    public void destroy() {
        long handle = pacerHandle;
        // The field is cleared before the native free, so no later call gets the freed handle. A
        // second destroy passes 0.
        pacerHandle = 0;
        nativeDestroy(handle);
    }
}
