package com.bellarex.psplay.shortcut;

import java.util.Locale;
import java.util.Set;

/**
 * Turns console names and titles into safe Windows shortcut base names.
 *
 * <h2>Contract</h2>
 * <ul>
 *   <li>Control characters and characters that are illegal in Windows file names are stripped.</li>
 *   <li>Leading blanks are dropped and runs of blanks collapse into one.</li>
 *   <li>Trailing dots and blanks are cut off.</li>
 *   <li>Length caps never cut inside a surrogate pair.</li>
 *   <li>Names Windows reserves (CON, PRN, AUX, NUL, COM1-9, LPT1-9) are rejected as {@code ""}.</li>
 *   <li>No unique suffix is appended here; collision resolution belongs to the shortcut writer.</li>
 * </ul>
 */
public final class ShortcutNameSanitizer {
    /** Characters Windows forbids in file names, besides the control range. */
    private static final String RESERVED_CHARACTERS = "<>:\"/\\|?*";
    private static final Set<String> RESERVED_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private ShortcutNameSanitizer() {
    }

    /**
     * Converts a proposed shortcut name to a safe base name that fits the given budget.
     *
     * @param proposed name as entered or shown; may be {@code null} or blank
     * @param maxLength maximum number of characters to keep; 0 or less yields an empty string
     * @return safe base name, or an empty string when no safe name remains
     */
    public static String sanitize(String proposed, int maxLength) {
        if (proposed == null || maxLength <= 0) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(proposed.length());
        boolean pendingSpace = false;
        for (int i = 0; i < proposed.length(); i++) {
            char current = proposed.charAt(i);
            // Both checks are used: isWhitespace covers tabs and line breaks, isSpaceChar covers
            // no-break and other Unicode spaces.
            if (Character.isWhitespace(current) || Character.isSpaceChar(current)) {
                // collapse runs of blanks into one, drop leading ones
                pendingSpace = buffer.length() > 0;
                continue;
            }
            // Whitespace controls such as tab were already handled as blanks above; the rest are
            // removed outright.
            if (current < 0x20 || current == 0x7F) {
                // remaining control characters are dropped
                continue;
            }
            if (RESERVED_CHARACTERS.indexOf(current) >= 0) {
                continue;
            }
            if (pendingSpace) {
                buffer.append(' ');
                pendingSpace = false;
            }
            buffer.append(current);
        }

        // Truncation counts UTF-16 chars, not code points, so a supplementary character uses two
        // of the budget.
        truncate(buffer, maxLength);
        // trim after truncation: it may expose a dot or space
        trimTrailingDotsAndSpaces(buffer);

        String result = buffer.toString();
        // The check runs on the final string, since truncation or trimming can turn a longer name
        // into a reserved one.
        return isReservedName(result) ? "" : result;
    }

    private static void truncate(StringBuilder name, int maxLength) {
        if (name.length() <= maxLength) {
            return;
        }
        int end = maxLength;
        // never leave half a surrogate pair behind
        if (Character.isHighSurrogate(name.charAt(end - 1))) {
            end--;
        }
        name.setLength(end);
    }

    private static void trimTrailingDotsAndSpaces(StringBuilder name) {
        int end = name.length();
        while (end > 0) {
            char last = name.charAt(end - 1);
            if (last != '.' && last != ' ') {
                break;
            }
            end--;
        }
        name.setLength(end);
    }

    private static boolean isReservedName(String name) {
        if (name.isEmpty()) {
            return false;
        }
        int dot = name.indexOf('.');
        // Windows reserves these names with any extension, so only the part before the first dot
        // is checked; "con.txt" is rejected too.
        String stem = dot < 0 ? name : name.substring(0, dot);
        return RESERVED_NAMES.contains(stem.toUpperCase(Locale.ROOT));
    }
}
