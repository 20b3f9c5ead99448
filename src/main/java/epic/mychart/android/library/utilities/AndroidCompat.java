/*
 * Static helpers that choose between the newer and the older Android API for colors, text
 * appearance and time-picker hours and minutes, by testing Build.VERSION.SDK_INT against API 23
 * (M). It also formats phone numbers and holds shared UTF-8 and UTF-16 charset constants. Each
 * method stands alone, and no state is kept apart from the charset constants.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public final class AndroidCompat {
    public static CharSequence formatPhoneNumber(Editable phoneNumber) {
        // Normalizing first strips formatting characters, so only the digits are reformatted for
        // the country of the current locale. PhoneNumberUtils.formatNumber returns null when it
        // cannot format the number, and that null is passed back as is.
        return PhoneNumberUtils.formatNumber(PhoneNumberUtils.normalizeNumber(phoneNumber.toString()), LocaleUtil.getCurrentLocale().getCountry());
    }

    @Deprecated
    public static int generateViewIdLegacy(Activity activity) {
        return generateViewIdFor(activity, new Random());
    }

    @Deprecated
    public static int generateViewIdFor(Activity activity, Random random) {
        // Returns View.generateViewId(), an id that is unique among the ids generated in this
        // process.
        return View.generateViewId();
    }

    public static int getColorCompat(Context context, int colorResId) {
        // A null context gives light gray instead of a resource lookup, so callers without a
        // context still get a color.
        if (context == null) {
            return Color.LTGRAY;
        }
        // Context.getColor does not exist before API 23, so the color is read through Resources
        // without a theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorResId);
        }
        return context.getColor(colorResId);
    }

    /** Same as {@link #getColorCompat(Context, int)}. */
    public static int getColor(Context context, int colorResId) {
        return getColorCompat(context, colorResId);
    }

    public static int getColorFromResources(Resources resources, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The null theme resolves the color without theme attributes, which matches the pre-23
            // call below.
            return resources.getColor(colorResId, null);
        }
        return resources.getColor(colorResId);
    }

    @Deprecated
    public static Drawable getDrawableCompat(Context context, int drawableResId) {
        return context.getDrawable(drawableResId);
    }

    /**
     * The hour is in 24-hour form (0–23) on both paths.
     */
    public static int getTimePickerHour(TimePicker timePicker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getHour();
        }
        return timePicker.getCurrentHour();
    }

    public static int getTimePickerMinute(TimePicker timePicker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getMinute();
        }
        return timePicker.getCurrentMinute();
    }

    public static void setTextAppearanceCompat(Context context, TextView textView, int styleResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(styleResId);
        } else {
            textView.setTextAppearance(context, styleResId);
        }
    }


    /**
     * The hour is in 24-hour form (0–23), and on both paths it is set before the minute.
     */
    public static void setTimePickerTime(TimePicker timePicker, int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
            return;
        }
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    public static final Charset utf16Charset = StandardCharsets.UTF_16;

    static {
        // Looks the charset up at class load. Charset.forName throws UnsupportedCharsetException
        // if the platform lacks it, and that would fail class initialization.
        Charset.forName("ISO-8859-15");
    }

    /**
     * The same UTF-8 charset as utf8Charset under a second name; StringUtilities.encodeUtf8 uses
     * utf8Charset.
     */
    public static final java.nio.charset.Charset UTF8_CHARSET = java.nio.charset.StandardCharsets.UTF_8;
    public static final java.nio.charset.Charset UTF16_CHARSET = java.nio.charset.StandardCharsets.UTF_16;
}
