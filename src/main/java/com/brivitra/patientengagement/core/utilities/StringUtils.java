package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for translating strings into other sorts of data.
 */
public class StringUtils {

    /**
     * Change the first character of the given string to uppercase.
     *
     * @param original The given string.
     * @return The new string with uppercase.
     */
    public static String capitalize(String original) {
        // A null input gives an empty string, not null.
        if (original == null) {
            return "";
        }

        int length = original.length();
        switch (length) {
            case 0 :
                return "";
            case 1 :
                return Character.toString(Character.toUpperCase(original.charAt(0)));
            default:
                // Only the first char changes; the rest is kept as is, so "aBC" becomes "ABC" and
                // "abc" becomes "Abc".
                return Character.toUpperCase(original.charAt(0)) + original.substring(1);
        }
    }

    private static BidiFormatter bidiFormatter;
    /**
     * Wraps a string for correct text direction on a device configured for right-to-left languages.
     * @param context The context used to read the text direction setting
     * @param stringToWrap The string to wrap
     * @return Wrapped string if the user's selected language is right-to-left. Else, returns the input.
     */
    public static String wrapBidi(Context context, String stringToWrap) {
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            // The formatter is made once on first use and reused, so a later change in text
            // direction does not rebuild it.
            if (bidiFormatter == null) {
                bidiFormatter = BidiFormatter.getInstance();
            }
            // The RTL check relies on a resource flag, not on the locale.
            return bidiFormatter.unicodeWrap(stringToWrap, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
        }

        return stringToWrap;
    }

    /**
     * Convenience method to get a localized string, wrapping arguments as necessary for RTL languages.
     * @param context The context in which to localize the string
     * @param id The identifier for the localization string to format
     * @param args The arguments to replace placeholders in the localization string
     * @return Returns a formatted string in the user's selected language.
     */
    public static String getFormattedString(Context context, int id, Object... args) {
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            // For right-to-left localized strings, wrap any string args so that they will be aligned properly.
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof String) {
                        // Only String args are wrapped; args of other types, such as numbers, are
                        // passed through unchanged, and the caller's array is changed in place.
                        args[i] = wrapBidi(context, args[i].toString());
                    }
                }
            }

            // Format the string, then wrap the entire output.
            return wrapBidi(context, context.getString(id, args));
        } else {
            return context.getString(id, args);
        }
    }

    /**
     * Tries to produce a slash-delimited, fraction-style string for any pair of values.
     * @param numerator Generic capable of calling {@link String#valueOf(Object)}
     * @param denominator Generic capable of calling {@link String#valueOf(Object)}
     * @return "numerator/denominator"
     */
    public static <TNum,TDen> String toRatio(TNum numerator, TDen denominator) {
        // Null values come out as the text "null", so (3, null) gives "3/null".
        return numerator + "/" + denominator;
    }

    /**
     * Compares two strings, allowing for null equality.
     *
     * @param str1 The first string to compare.
     * @param str2 The second string to compare.
     *
     * @return true if the strings are the same, or if they're both null.
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * Compares two strings, allowing for null equality, ignoring case.
     *
     * @param str1 The first string to compare.
     * @param str2 The second string to compare.
     *
     * @return true if the strings are the same, or if they're both null.
     */
    public static boolean equalsIgnoreCaseNullSafe(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Check whether a string is null or empty.
     *
     * @param str The string to check for null or empty.
     *
     * @return {@code true} if the string is null or empty. Otherwise, {@code false}.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Check whether a string is null, empty or whitespace.
     *
     * @param charSeq The sequence of chars to check
     * @return {@code true} if the string is null, empty, or whitespace. Otherwise {@code false}
     */
    public static boolean isBlank(CharSequence charSeq) {
        // trim removes only chars up to U+0020, so other whitespace, such as U+00A0, counts as
        // content.
        return charSeq == null || charSeq.toString().trim().isEmpty();
    }

    /**
     * Splits on a character and removes blank entries.
     * @param string Input string to split.
     * @param stringSplitter Character on which to split the input string.
     * @return A list of non-blank split strings.
     * @see TextUtils#split(String, String)
     */
    public static List<String> splitNonBlank(String string, char stringSplitter) {
        List<String> nonBlankSplitResults = new ArrayList<>();
        TextUtils.SimpleStringSplitter splitterHelper = new TextUtils.SimpleStringSplitter(stringSplitter);
        // Empty pieces from adjacent or trailing splitters are dropped by the blank check below,
        // so "a,,b," with ',' gives [a, b].
        splitterHelper.setString(string);
        for (String splitResult : splitterHelper) {
            if (!StringUtils.isBlank(splitResult)) {
                nonBlankSplitResults.add(splitResult);
            }
        }
        return nonBlankSplitResults;
    }

    /**
     * Take an html encoded string and wrap it in a simple html envelope, right-aligned for right-to-left locales
     * @param context The context used to read the locale
     * @param text The text to wrap
     * @return The html enveloped text
     */
    public static String wrapHtmlForDisplay(Context context, String text) {
        String htmlHeader = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title>" +
                "<style type=\"text/css\">" +
                String.format("body { %s }", LocaleUtil.isRightToLeft(context) ? "text-align: right;" : "") +
                "</style></head><body>";
        String htmtlFooter = "</body></html>";
        // The text is inserted as is, so it must already be HTML-encoded.
        return htmlHeader + text + htmtlFooter;
    }

    /**
     * Parses the given html and returns its text.
     *
     * This method will return the contained characters without any tags/styling.  Use with caution.
     */
    public static String stripHtml(String rawHtmlText) {
        // Below API 24 the one-argument form is used, which matches the legacy mode above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return Html.fromHtml(rawHtmlText, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else {
            return Html.fromHtml(rawHtmlText).toString();
        }
    }

    /**
     * Returns {@link String#toLowerCase(Locale)} or an empty String if the input was null.
     *
     * @return {@link String#toLowerCase()}, "" if {@code s} was null
     */
    public static String toLowerInvariant(String s) {
        // A fixed locale keeps the result the same on every device; with some default locales the
        // lowercase letters would differ.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }


    /**
     * Other names under which callers use the helpers above.
     */
    public static boolean isNullOrWhiteSpace(String str) {
        return isBlank(str);
    }

    public static List<String> splitToList(String string, char stringSplitter) {
        return splitNonBlank(string, stringSplitter);
    }

    public static String formatHtmlContent(Context context, String text) {
        return wrapHtmlForDisplay(context, text);
    }
}
