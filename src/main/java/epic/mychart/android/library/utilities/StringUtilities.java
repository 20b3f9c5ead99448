/*
 * String helpers used across the library: null-tolerant comparison, case and trimming, joining and
 * splitting, number and address cleanup, HTML to text, UTF-8 encoding, and styled
 * value-plus-subscript text. The RTL helpers read the wp_is_right_to_left boolean resource. Only
 * when it is true do they wrap the format arguments and the final string in Unicode bidi isolates
 * through one shared BidiFormatter, so numbers and left-to-right text keep their order inside
 * right-to-left text. Several public methods only forward to another method here under a second
 * name.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class StringUtilities {
    /**
     * Created lazily by formatForRtl on the first right-to-left call and reused after that.
     */
    private static BidiFormatter bidiFormatter;

    public static String toPlainNumber(String text) {
        if (StringUtils.isBlank(text)) {
            return "0";
        }
        // Leading zeros are dropped and the first run of digits with at most one dot is kept;
        // everything from the next non-digit on is cut. Example: "007.500kg" gives "7.500", which
        // the step below trims to "7.5"; "abc" gives "", which becomes "0".
        String number =
                text.replaceAll("(?s)^0*(\\d*\\.?\\d*)[^\\d]*.*$", "$1");
        if (number.contains(".")) {
            // Trailing zeros are removed only after a dot, so "100" keeps its zeros. For "0.0",
            // this step leaves ".", which the last line turns into "0".
            number = number.replaceAll("0+$", "");
        }
        if (StringUtils.isBlank(number)) {
            return "0";
        }
        return number.equals(".") ? "0" : number;
    }

    public static String join(Collection<String> collection, String separator) {
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        // A null or empty separator falls back to one space, so joining ["a","b"] with "" gives "a
        // b".
        if (isEmpty(separator)) {
            separator = " ";
        }
        StringBuilder sb = new StringBuilder();
        // The first flag puts separators only between items, so three items get two separators.
        // StringBuilder appends a null item as "null".
        boolean first = true;
        for (String item : collection) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static boolean splitContains(String text, String regex, String value, boolean caseSensitive) {
        // regex is a regular expression. caseSensitive true compares case-sensitively and false ignores case.
        for (String part : text.split(regex)) {
            // Returns on the first matching part. String.split drops trailing empty parts, and a
            // null text throws NullPointerException.
            if (caseSensitive && part.equals(value)) {
                return true;
            }
            if (!caseSensitive && part.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equalsIgnoreCaseNullSafe(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        // equalsIgnoreCase returns false when s2 is null, so only two nulls compare equal.
        return s1.equalsIgnoreCase(s2);
    }

    public static String removeCarriageReturns(String text) {
        // Only "\r" is removed, so "\r\n" line ends become "\n"; null gives "".
        return !isEmpty(text) ? text.replace("\r", "") : "";
    }

    public static String getPluralStringRtl(Context context, int resId, int quantity, Object... formatArgs) {
        // When the resource is false, the plain quantity string is returned with no bidi marks.
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return context.getResources().getQuantityString(resId, quantity, formatArgs);
        }
        if (formatArgs != null) {
            // Strings in formatArgs are replaced in place, so an array the caller passed in comes
            // back with wrapped strings. Numbers and other types pass through unchanged.
            for (int i = 0; i < formatArgs.length; i++) {
                if (formatArgs[i] instanceof String) {
                    formatArgs[i] = formatForRtl(context, formatArgs[i].toString());
                }
            }
        }
        // The formatted result is wrapped again, so the whole string also becomes an isolate
        // inside the surrounding text.
        return formatForRtl(context, context.getResources().getQuantityString(resId, quantity, formatArgs));
    }

    public static String formatForRtl(Context context, String text) {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return text;
        }
        if (bidiFormatter == null) {
            bidiFormatter = BidiFormatter.getInstance();
        }
        // FIRSTSTRONG_LTR takes the direction from the first strong character and defaults to
        // left-to-right; true adds isolation marks around the text.
        return bidiFormatter.unicodeWrap(text, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
    }

    public static String getCustomString(Context context, CustomStrings.StringType stringType, Map<String, String> map) {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return CustomStrings.getFormattedString(context, stringType, map);
        }
        // Unlike getStringRtl, this builds a new map and leaves the caller's map unchanged; a null
        // map becomes an empty one.
        Map<String, String> wrappedMap = new HashMap<>();
        if (map != null) {
            for (String key : map.keySet()) {
                wrappedMap.put(key, formatForRtl(context, map.get(key)));
            }
        }
        return formatForRtl(context, CustomStrings.getFormattedString(context, stringType, wrappedMap));
    }


    public static String getStringRtl(Context context, int resId, Object... formatArgs) {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return context.getString(resId, formatArgs);
        }
        // Wraps String arguments in place, the same way getPluralStringRtl does.
        if (formatArgs != null) {
            for (int i = 0; i < formatArgs.length; i++) {
                if (formatArgs[i] instanceof String) {
                    formatArgs[i] = formatForRtl(context, formatArgs[i].toString());
                }
            }
        }
        return formatForRtl(context, context.getString(resId, formatArgs));
    }

    public static byte[] encodeUtf8(CharSequence charSequence) throws CharacterCodingException {
        CharsetEncoder encoder = AndroidCompat.utf8Charset.newEncoder();
        // A sequence the encoder cannot map, such as an unpaired surrogate, gives null instead of
        // an exception.
        if (!encoder.canEncode(charSequence)) {
            return null;
        }
        ByteBuffer encoded = encoder.encode(CharBuffer.wrap(charSequence));
        int limit = encoded.limit();
        byte[] array = encoded.array();
        // The encoder's backing array can be longer than the bytes written, so only the first
        // limit bytes are copied.
        return Arrays.copyOf(array, limit);
    }

    public static String joinListSeparator(Context context, List<String> list) {
        // The separator text comes from CustomStrings for LIST_SEPARATOR_PRIMARY; an empty list
        // gives "".
        return TextUtils.join(CustomStrings.lookupString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY), list);
    }

    public static CharSequence createSpannedText(Context context, String value, int valueTextStyle, String subscript, int subscriptTextStyle) {
        // The no-break space keeps the value and its subscript together on one line, as in 120
        // followed by mg.
        return createSpannedTextWithSeparator(context, value, valueTextStyle, subscript, subscriptTextStyle, "\u00a0");
    }

    public static CharSequence createSpannedTextWithSeparator(Context context, String value, int valueTextStyle, String subscript, int subscriptTextStyle, String separator) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (!isEmpty(value)) {
            spannableStringBuilder.append(value);
            // The value span covers the range from 0 to the value's length.
            spannableStringBuilder.setSpan(new TextAppearanceSpan(context, valueTextStyle), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!isEmpty(subscript)) {
            // The subscript span starts before the separator, so the separator takes the subscript
            // style. Example: value "120" and subscript "mg" give a value span of 0–3 and a
            // subscript span of 3–6. With an empty value, the separator and subscript start at 0.
            int length = spannableStringBuilder.length();
            if (separator != null) {
                spannableStringBuilder.append(separator);
            }
            spannableStringBuilder.append(subscript);
            spannableStringBuilder.setSpan(new TextAppearanceSpan(context, subscriptTextStyle), length, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static boolean areEqual(String s1, String s2) {
        // Case-sensitive, unlike equalsIgnoreCaseNullSafe; two nulls count as equal.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static String toLowerCase(String text) {
        return toLowerCaseSafe(text);
    }

    /** The text without surrounding white space ("" for null), so equal texts compare equal. */
    public static String normalize(String text) {
        return trimOrEmpty(text);
    }

    /** Whether the delim-separated list holds item (the delimiter is plain text, not a pattern). */
    public static boolean delimitedListContains(String list, String delim, String item, boolean caseSensitive) {
        if (list == null || item == null) {
            return false;
        }
        // Pattern.quote makes a delimiter such as "|" or "." match literally. Example: list "a|b",
        // delimiter "|" and item "B", compared case-insensitively, give true.
        return splitContains(list, java.util.regex.Pattern.quote(delim), item, caseSensitive);
    }

    /** The items joined for display with the locale's list separator. */
    public static String formatList(Context context, List<String> items) {
        return joinListSeparator(context, items);
    }

    /** An address for display on one line: its lines joined with ", ". */
    public static String formatAddress(String address) {
        if (address == null) {
            return "";
        }
        // Each line break, together with the spaces around it, becomes ", ". Example: " 1 Main St
        // \n Town " gives "1 Main St, Town".
        return address.trim().replaceAll("\\s*(\\r\\n|\\n|\\r)\\s*", ", ");
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String fromHtmlToText(String html) {
        // On API 24 and up, FROM_HTML_MODE_LEGACY keeps the behavior of the older single-argument
        // call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(html).toString();
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null gives
            // defaultValue too.
            return Integer.parseInt(text);
        } catch (NumberFormatException unused) {
            return defaultValue;
        }
    }


    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        // The length is measured after trimming, so a whitespace-only string gives "". Longer text
        // has its first character upper-cased and the rest left unchanged.
        int length = text.trim().length();
        if (length == 0) {
            return "";
        }
        if (length != 1) {
            return Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
        return Character.toString(Character.toUpperCase(text.charAt(0)));
    }

    public static String trimOrEmpty(String text){
        // Blank text, including null, becomes ""; any other text has its surrounding white space
        // trimmed.
        return StringUtils.isBlank(text) ? "": text.trim();
    }

    public static String toLowerCaseSafe(String text){
        // Locale.US keeps case mapping independent of the device locale, so for example "I" never
        // maps to a dotless i.
        return text == null ? "" : text.toLowerCase(Locale.US);
    }

    public static String toUpperCaseSafe(String text){
        return text == null ? "" : text.toUpperCase(Locale.US);
    }


}
