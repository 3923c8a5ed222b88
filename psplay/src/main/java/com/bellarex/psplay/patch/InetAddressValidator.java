package com.bellarex.psplay.patch;

import java.util.regex.Pattern;

/**
 * Checks whether a string is an IPv4 or IPv6 address literal. Only the text is looked at, so no
 * host name is ever resolved.
 */
public class InetAddressValidator {

    private static final InetAddressValidator VALIDATOR = new InetAddressValidator();

    private static final int IPV4_MAX_OCTET_VALUE = 255;
    private static final int IPV6_MAX_HEX_GROUPS = 8;
    /**
     * Without UNICODE_CHARACTER_CLASS, \d matches only ASCII digits.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    private static final Pattern HEX_GROUP_PATTERN = Pattern.compile("^[0-9a-fA-F]{1,4}$");

    private InetAddressValidator() {
    }

    public static InetAddressValidator getInstance() {
        return VALIDATOR;
    }

    public boolean isValid(String inetAddress) {
        return isValidInet4Address(inetAddress) || isValidInet6Address(inetAddress);
    }

    /**
     * Four decimal octets of 0 to 255; a leading zero is refused, since some parsers read it as
     * octal.
     */
    private boolean isValidInet4Address(String inet4Address) {
        if (inet4Address == null) {
            return false;
        }
        var matcher = IPV4_PATTERN.matcher(inet4Address);
        if (!matcher.matches()) {
            return false;
        }
        for (int i = 1; i <= 4; i++) {
            String octet = matcher.group(i);
            if (octet.length() > 1 && octet.startsWith("0")) {
                return false;
            }
            // The pattern allows at most three digits, so parseInt cannot overflow; "256" passes
            // the pattern and fails here.
            if (Integer.parseInt(octet) > IPV4_MAX_OCTET_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Up to eight hex groups, at most one "::" standing for the missing ones, an optional dotted
     * IPv4 tail worth two groups and an optional "%zone" suffix.
     */
    private boolean isValidInet6Address(String inet6Address) {
        if (inet6Address == null) {
            return false;
        }
        int zoneIndex = inet6Address.indexOf('%');
        if (zoneIndex >= 0) {
            // the zone must name something
            if (zoneIndex == inet6Address.length() - 1) {
                return false;
            }
            inet6Address = inet6Address.substring(0, zoneIndex);
        }
        int compressionIndex = inet6Address.indexOf("::");
        boolean compressed = compressionIndex >= 0;
        // Searching again from one past the first match also catches overlapping colons, so ":::"
        // is refused as a second "::".
        if (compressed && inet6Address.indexOf("::", compressionIndex + 1) >= 0) {
            return false;
        }
        // a colon at either end is only allowed as part of the "::"
        if ((inet6Address.startsWith(":") && !inet6Address.startsWith("::"))
                || (inet6Address.endsWith(":") && !inet6Address.endsWith("::"))) {
            return false;
        }
        // The limit -1 keeps trailing empty parts, so "1::" still yields an empty last part.
        String[] parts = inet6Address.split(":", -1);
        int groups = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                // empty parts only come from the single "::"
                continue;
            }
            // Only the last part may be dotted; a dotted part anywhere else fails the hex pattern
            // below. The tail counts as two groups.
            if (i == parts.length - 1 && part.contains(".")) {
                if (!isValidInet4Address(part)) {
                    return false;
                }
                groups += 2;
                continue;
            }
            if (!HEX_GROUP_PATTERN.matcher(part).matches()) {
                return false;
            }
            groups++;
        }
        // With "::" at least one group must be left out, so "1:2:3:4:5:6:7:8::" is refused;
        // without it exactly eight groups are needed.
        return compressed ? groups < IPV6_MAX_HEX_GROUPS : groups == IPV6_MAX_HEX_GROUPS;
    }
}
