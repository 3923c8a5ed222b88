/*
 * Returns the native ambient-mode id, or 0 when the video format is not an ambient one or no mode
 * is chosen.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.VideoFormat;

public final class AmbientBackgroundUtil {

    private AmbientBackgroundUtil() {}

    public static int getNativeAmbientMode(
            VideoFormat videoFormat, AmbientBackgroundMode ambientBackgroundMode) {
        if (!VideoFormat.isAmbient(videoFormat) || ambientBackgroundMode == null) {
            return 0;
        }
        return ambientBackgroundMode.getNativeId();
    }
}
