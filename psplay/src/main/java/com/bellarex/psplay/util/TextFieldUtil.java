package com.bellarex.psplay.util;

import java.util.Locale;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

public final class TextFieldUtil
{
    /**
     * Exactly 32 hex digits with no dashes; only such keys are regrouped.
     */
    private static final Pattern LICENSE_KEY_DIGITS_PATTERN = Pattern.compile("[0-9A-Fa-f]{32}");

    private TextFieldUtil()
    {

    }

    public static TextFormatter<TextFormatter.Change> buildLengthLimitTextFormatter(int maxLength)
    {
        return new TextFormatter<TextFormatter.Change>((change) ->
        {
            if (change.isContentChange())
            {
                handleTextLengthLimit(maxLength, change);
            }

            return change;
        });
    }

    public static TextFormatter<TextFormatter.Change> buildLengthLimitAndNumbersOnlyTextFormatter(int maxLength, String regex)
    {
        return new TextFormatter<TextFormatter.Change>((change) ->
        {
            if (change.isContentChange())
            {
                String newText = change.getControlNewText();
                // An empty result is always allowed so the field can be cleared; otherwise the
                // whole new text must match the regex or the edit is rejected.
                if (!newText.isEmpty() && !newText.matches(regex))
                {
                    return null;
                }

                handleTextLengthLimit(maxLength, change);
            }

            return change;
        });
    }

    /**
     * Specialized formatter for license keys:
     * - Normalizes the inserted text (see {@link #normalizeLicenseKey(String)}).
     * - Enforces a maximum length on the resulting text by cutting the insertion.
     */
    public static TextFormatter<TextFormatter.Change> buildLicenseKeyFormatter(int maxLength)
    {
        TextFormatter<TextFormatter.Change> changeTextFormatter = new TextFormatter<TextFormatter.Change>((change) ->
        {
            if (!change.isContentChange())
            {
                return change;
            }

            // Normalize only the inserted text
            String insert = change.getText();
            if (insert != null && !insert.isEmpty())
            {
                insert = normalizeLicenseKey(insert);
                change.setText(insert);
            }

            // Enforce max length using Java string lengths
            enforceMaxLengthSmart(maxLength, change);
            return change;
        });

        return changeTextFormatter;
    }

    /**
     * Normalizes a license key by:
     * - replacing various dash characters (Unicode punctuation dash, minus, etc.) with ASCII '-'
     * - removing zero width chars and non-printable characters
     * - removing whitespace
     * - uppercasing (for hex)
     * - grouping 32 hex digits as 8-4-4-4-12
     */
    public static String normalizeLicenseKey(String input)
    {
        if (input == null)
        {
            return "";
        }

        String out = input;
        try
        {
            // Normalize dashes first (any Unicode dash/minus sign) -> ASCII hyphen-minus
            out = out.replaceAll("[\\p{Pd}\u2212\u02D7\u2796]", "-");

            // Remove invisible zero-width characters
            // (ZWSP U+200B, ZWNJ U+200C, ZWJ U+200D, BOM U+FEFF)
            out = out
                    .replace("\u200B", "")
                    .replace("\u200C", "")
                    .replace("\u200D", "")
                    .replace("\uFEFF", "");
            // Remove non-printable characters
            out = out.replaceAll("[^\\p{Print}]", "");

            // Remove whitespace (spaces, tabs, newlines)
            out = out.trim().replaceAll("\\s+", "");

            // Uppercase for hex matching
            out = out.toUpperCase(Locale.ROOT);

            out = groupLicenseKeyDigits(out);
        }
        catch (Throwable g)
        {
            // Fallback: trimmed input
            out = input.trim();
            // Uppercase for hex matching
            out = out.toUpperCase(Locale.ROOT);
        }

        return out;
    }

    private static String groupLicenseKeyDigits(String normalizedKey)
    {
        String withoutDashes = normalizedKey.replace("-", "");
        if (!LICENSE_KEY_DIGITS_PATTERN.matcher(withoutDashes).matches())
        {
            return normalizedKey;
        }

        // 8+4+4+4+12 = 32, for example "0123456789ABCDEF0123456789ABCDEF" becomes
        // "01234567-89AB-CDEF-0123-456789ABCDEF".
        return withoutDashes.substring(0, 8) + "-" +
                withoutDashes.substring(8, 12) + "-" +
                withoutDashes.substring(12, 16) + "-" +
                withoutDashes.substring(16, 20) + "-" +
                withoutDashes.substring(20, 32);
    }

    private static void handleTextLengthLimit(int maxLength, TextFormatter.Change change)
    {
        final int newLength = change.getControlNewText().length();
        if (newLength > maxLength)
        {
            // Keeps the first maxLength characters of the combined text, so anything past the
            // limit is lost even when it was typed at the start.
            final String truncatedText = change.getControlNewText().substring(0, maxLength);
            change.setText(truncatedText);

            // The truncated text replaces the full control text
            int oldLength = change.getControlText().length();
            // Replacing the whole old text is needed because the text set above is the full
            // truncated content, not only the inserted part.
            change.setRange(0, oldLength);
        }
    }

    private static void enforceMaxLengthSmart(int maxLength, TextFormatter.Change change)
    {
        final String oldText = change.getControlText();
        final int oldLen = (oldText != null) ? oldText.length() : 0;

        // Example: old "ABCDEF" with range 2..4 selected leaves a base of 4; with maxLength 10, at
        // most 6 characters of the insertion are kept.
        final int replacedLen = change.getRangeEnd() - change.getRangeStart();
        final int newBaseLen = oldLen - replacedLen;

        final String insert = (change.getText() != null) ? change.getText() : "";

        final int allowedInsertLen = maxLength - newBaseLen;

        // When nothing fits, the insertion is dropped; the replaced range is still removed, so a
        // delete keeps working.
        if (allowedInsertLen <= 0)
        {
            change.setText("");
            change.setRange(change.getRangeStart(), change.getRangeEnd());
            return;
        }

        if (insert.length() > allowedInsertLen)
        {
            change.setText(insert.substring(0, allowedInsertLen));
        }
    }
}
