/*
 * Chooses header, background and divider colors, footer images and header or footer animations
 * from the current hour of the day. The answer differs when a dark-mode theme has been registered
 * through setTheme. That theme and its dark-mode flag are static state shared by every caller.
 * When the flag is set, color getters ask the theme for branded colors and image or animation
 * getters return 0. Otherwise each getter switches on Morning, Midday or Night.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

public class ToDoThemeUtil {

    private static IPETheme theme;
    /**
     * True only after setTheme received a theme reporting dark mode, so theme is non-null whenever
     * this is true.
     */
    private static boolean brandedActive = false;

    /**
     * A null theme is ignored and the earlier theme and flag stay in effect.
     */
    public static void setTheme(Context context, IPETheme theme) {
        if (theme != null) {
            ToDoThemeUtil.theme = theme;
            ToDoThemeUtil.brandedActive = theme.isDarkMode(context);
        }
    }

    public enum TimeOfDay {Morning, Midday, Night}

    /**
     * Uses the device's local hour. For example, 9 gives Morning, 10 gives Midday, 17 gives
     * Midday, and both 18 and 4 give Night.
     */
    public static TimeOfDay getTimeOfDay() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
        TimeOfDay result;
        if (timeOfDay >= 5 && timeOfDay < 10) // 5am-9:59am
        {
            result = TimeOfDay.Morning;
        } else if (timeOfDay >= 10 && timeOfDay < 18) // 10am-5:59pm
        {
            result = TimeOfDay.Midday;
        } else // 6pm-4:59am
        {
            result = TimeOfDay.Night;
        }
        return result;
    }

    public static int getBackgroundColor(final Context context, final TimeOfDay timeOfDay) {
        if (brandedActive) {
            return theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
        }

        switch (timeOfDay) {
            case Morning:
                return toArgbColor(1, 0.87f, 0.65f);
            case Midday:
                return toArgbColor(0.78f, 0.91f, 1f);
            case Night:
                return toArgbColor(0.11f, 0.18f, 0.36f);
            default: return 0;
        }
    }

    public static int getHeaderTextColor(final Context context, final TimeOfDay timeOfDay) {
        if (brandedActive) {
            return theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        }

        switch (timeOfDay) {
            case Morning:
                return toArgbColor(0.77f, 0.09f, 0.27f);
            case Midday:
                return toArgbColor(0.05f, 0.41f, 0.67f);
            case Night:
                return toArgbColor(0.71f, 0.71f, 1f);
            default: return 0;
        }
    }

    public static int getFooterImage(final TimeOfDay timeOfDay) {
        if (brandedActive) {
            // Resource id 0 stands for no image, so branded mode shows no footer art.
            return 0;
        }

        switch (timeOfDay) {
            case Morning:
                return R.drawable.companion_morning_footer;
            case Midday:
                return R.drawable.companion_afternoon_footer;
            case Night:
                return R.drawable.companion_night_footer;
            default: return 0;
        }
    }

    /**
     * Gives the same animation for every time of day unless branded mode is on.
     */
    public static int getFooterAnimation(final TimeOfDay timeOfDay) {
        if (brandedActive) {
            return 0;
        }

        return R.raw.companion_footer_feature_animation;
    }

    public static int getHeaderBaseAnimation(final TimeOfDay timeOfDay) {
        if (brandedActive) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning:
                return R.raw.companion_morning_header_base_animation;
            case Midday:
                return R.raw.companion_midday_header_base_animation;
            case Night:
                return R.raw.companion_night_header_base_animation;
            default: return 0;
        }
    }

    public static int getHeaderFeatureAnimation(final TimeOfDay timeOfDay) {
        if (brandedActive) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning:
                return R.raw.companion_morning_header_feature_animation;
            case Midday:
                return R.raw.companion_midday_header_feature_animation;
            case Night:
                return R.raw.companion_night_header_feature_animation;
            default: return 0;
        }
    }

    public static int getHeaderDividerColor(final Context context, final TimeOfDay timeOfDay) {
        if (brandedActive) {
            // Alpha 76 of 255 is about 30%, applied to the branded header text color.
            return ColorUtils.setAlphaComponent(theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR), 76); // ~30% opacity
        }

        switch (timeOfDay) {
            case Morning:
                return toArgbColor(0.94f, 0.58f, 0.66f);
            case Midday:
                return toArgbColor(0.27f, 0.67f, 0.95f);
            case Night:
                return toArgbColor(0.42f, 0.42f, 0.72f);
            default: return 0;
        }
    }

    /**
     * Scales each 0 to 1 channel to 0 to 255, rounding by adding 0.5 before truncating, and sets
     * alpha to fully opaque. For example, Morning background (1, 0.87, 0.65) gives 255, 221.85+0.5
     * truncated to 222, and 165.75+0.5 truncated to 166, which is 0xFFFFDEA6.
     */
    private static int toArgbColor(final float r, final float g, final float b) {
        return 0xff << 24 | ((int) (r * 255.0f + 0.5f)) << 16 | ((int) (g * 255.0f + 0.5f)) << 8 | ((int) (b * 255.0f + 0.5f));
    }
}
