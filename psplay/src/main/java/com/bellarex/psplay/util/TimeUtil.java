/*
 * Returns the current time in the JVM default zone as ISO date-time text, or a fixed fallback
 * string if that fails.
 */
package com.bellarex.psplay.util;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class TimeUtil
{
    private TimeUtil()
    {

    }

    public static String getCurrentTimeWithTimezone()
    {
        try
        {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
            // ISO_DATE_TIME prints the offset and, for region zones, the bracketed zone ID, such
            // as +01:00[Europe/Paris].
            return now.format(formatter);
        }
        catch (Exception ex)
        {
            return "unknownTimezone";
        }
    }
}
