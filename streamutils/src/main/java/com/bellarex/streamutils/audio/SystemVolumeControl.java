package com.bellarex.streamutils.audio;

public final class SystemVolumeControl {
    /**
     * Returned by every public method here in place of a level; real levels are kept within 0 to
     * 1.
     */
    public static final float UNAVAILABLE = -1.0f;

    private SystemVolumeControl() {
    }

    /** Returns the current system volume as reported by native code. */
    private static native float nativeGetVolume();

    /** Adjusts the system volume by the given delta and returns the new level. */
    private static native float nativeAdjustVolume(float delta);

    /** Returns normalized volume without throwing across the JNI boundary. */
    public static float getVolumeSafe() {
        try {
            // Catching Throwable also covers UnsatisfiedLinkError when the native library is not
            // loaded.
            return sanitize(nativeGetVolume());
        } catch (Throwable ignored) {
            return UNAVAILABLE;
        }
    }

    /** Adjusts normalized volume without throwing across the JNI boundary. */
    public static float adjustVolumeSafe(float delta) {
        // NaN or infinite deltas are rejected before reaching native code, so they can never move
        // the volume.
        if (!Float.isFinite(delta)) {
            return UNAVAILABLE;
        }
        try {
            return sanitize(nativeAdjustVolume(delta));
        } catch (Throwable ignored) {
            return UNAVAILABLE;
        }
    }

    /** Reports whether the system volume can be read. */
    public static boolean isSupported() {
        // Exact float comparison is sound because sanitize returns the constant itself, never a
        // computed value near it.
        return getVolumeSafe() != UNAVAILABLE;
    }

    /** Normalizes invalid native values into the public unavailable marker. */
    private static float sanitize(float level) {
        // NaN, infinities and negatives collapse to UNAVAILABLE; values above 1 are clamped, so
        // 1.7 becomes 1.0.
        if (!Float.isFinite(level) || level < 0.0f) {
            return UNAVAILABLE;
        }
        return Math.min(level, 1.0f);
    }
}
