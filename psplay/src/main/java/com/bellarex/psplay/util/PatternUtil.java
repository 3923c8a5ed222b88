package com.bellarex.psplay.util;

import com.bellarex.psplay.patch.InetAddressValidator;

import java.util.regex.Pattern;

/**
 * Checks for the address fields of the manual connection dialogs; an entry is accepted when any
 * one of the checks passes.
 */
public final class PatternUtil
{
    /**
     * One DNS-style label of 1 to 63 characters (1 + up to 61 + 1): letters, digits and inner
     * hyphens, never a hyphen at either end. For example, "a-b" passes and "-ab" does not.
     */
    private static final String LABEL = "[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?";

    /**
     * An optional http or https scheme, an optional "www.", dot-separated labels ending in a
     * top-level domain of letters, then an optional port and path.
     */
    private static final Pattern WEB_URL_PATTERN = Pattern.compile(
            "^(https?://)?(www\\.)?(" + LABEL + "\\.)+[a-zA-Z]{2,63}(:\\d{1,5})?(/\\S*)?$");

    /**
     * Any scheme, or none, then a host name of one or more labels (e.g. "console" or
     * "console.local"), an optional port and path. The last label needs a letter, so a mistyped
     * IP such as "300.1.1.1" does not pass as a host name.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^([a-zA-Z][a-zA-Z0-9+.-]*://)?(" + LABEL + "\\.)*(?=[a-zA-Z0-9-]*[a-zA-Z])" + LABEL
                    + "(:\\d{1,5})?(/\\S*)?$");

    private PatternUtil()
    {

    }

    /**
     * Same check as registration uses: an IPv4 or IPv6 literal, never resolved.
     */
    public static boolean validateIpAddress(String ipAddress)
    {
        return InetAddressValidator.getInstance().isValid(ipAddress);
    }

    public static boolean validateWebURL(String url)
    {
        // Null answers false instead of throwing; the pattern has to match the whole string.
        return url != null && WEB_URL_PATTERN.matcher(url).matches();
    }

    public static boolean validateURL(String url)
    {
        // Null answers false. A bare IPv4 literal fails here because of the letter lookahead, so
        // IP input has to go through validateIpAddress.
        return url != null && URL_PATTERN.matcher(url).matches();
    }
}
