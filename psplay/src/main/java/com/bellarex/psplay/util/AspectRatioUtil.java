package com.bellarex.psplay.util;

import com.bellarex.psplay.preference.enumeration.VideoFormat;

/**
 * Static helpers that turn a video format into the width over height it should be shown with.
 */
public final class AspectRatioUtil {

	private AspectRatioUtil() {}

	/**
	 * Returns the width over height the given format targets.
	 * <ul>
	 *   <li>formats with a fixed display aspect: that fixed aspect.</li>
	 *   <li>{@code KEEP_ASPECT_RATIO} / ambient formats: the aspect of the stream size, or 0 if
	 *       that size is not known.</li>
	 *   <li>every other format: 0.</li>
	 * </ul>
	 */
	public static double getTargetAspect(VideoFormat videoFormat, int captureWidth, int captureHeight) {
		if (VideoFormat.isFixedDisplayAspectFormat(videoFormat)) {
			return videoFormat.getFixedDisplayWidthOverHeight();
		}

		// These formats follow the stream size
		if (videoFormat == VideoFormat.KEEP_ASPECT_RATIO || VideoFormat.isAmbient(videoFormat)) {
			if (captureWidth <= 0 || captureHeight <= 0) {
				return 0;
			}
			// The cast keeps the division in floating point, so 1920 by 1080 gives about 1.778
			// instead of 1.
			return captureWidth / (double) captureHeight;
		}

		return 0;
	}

	/**
	 * The fixed display aspect of the given format, or 0 if there is no format.
	 */
	public static float getNativeTargetAspect(VideoFormat videoFormat) {
		// Unlike getTargetAspect, this never looks at the stream size, so KEEP_ASPECT_RATIO gets
		// whatever fixed aspect the format reports.
		return videoFormat == null ? 0 : (float) videoFormat.getFixedDisplayWidthOverHeight();
	}
}
