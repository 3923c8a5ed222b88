/*
 * Converts account ids between text and long, treating them as unsigned 64-bit values and using 0
 * to mean "not set".
 */
package com.bellarex.psplay.util;

public final class AccountIdUtil {
    private AccountIdUtil() {
    }

    /**
     * Null, blank, non-numeric or out-of-range text gives 0. For example, "18446744073709551615"
     * parses to -1L, which still counts as set.
     */
    public static long parse(String accountId) {
        if (accountId == null || accountId.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseUnsignedLong(accountId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static String format(long accountId) {
        return Long.toUnsignedString(accountId);
    }

    public static boolean isSet(long accountId) {
        return accountId != 0L;
    }
}
