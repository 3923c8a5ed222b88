package com.bellarex.psplay.util;

import com.bellarex.psplay.localization.LocalizationManager;

/**
 * Formats an epoch time as a very coarse, human readable relative time ("just now", "x minutes ago",
 * "yesterday", ...).
 */
public final class RelativeTimeUtil {
	private static final long MILLIS_PER_MINUTE = 60_000L;
	private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

	private RelativeTimeUtil() {
	}

	/**
	 * @return The time elapsed since the given epoch time. Or an empty String if the time is unknown.
	 */
	public static String formatRelativeToNow(long epochMillis) {
		// Zero or negative times count as unknown and give an empty String instead of a huge
		// elapsed time.
		if (epochMillis <= 0L) {
			return "";
		}

		long elapsedMillis = System.currentTimeMillis() - epochMillis;
		// Integer division truncates. 90 minutes gives "90 minutes ago" and 119 minutes still
		// gives minutes, because only at 2 hours does the hours form begin. A time in the future
		// gives a negative elapsed value and lands in "just now".
		if (elapsedMillis < 2 * MILLIS_PER_MINUTE) {
			return LocalizationManager.getString("justNow");
		} else if (elapsedMillis < 2 * MILLIS_PER_HOUR) {
			return LocalizationManager.getString("minutesAgo", String.valueOf(elapsedMillis / MILLIS_PER_MINUTE));
		} else if (elapsedMillis < MILLIS_PER_DAY) {
			return LocalizationManager.getString("hoursAgo", String.valueOf(elapsedMillis / MILLIS_PER_HOUR));
		} else if (elapsedMillis < 2 * MILLIS_PER_DAY) {
			return LocalizationManager.getString("yesterday");
		} else {
			return LocalizationManager.getString("daysAgo", String.valueOf(elapsedMillis / MILLIS_PER_DAY));
		}
	}
}
