package com.brivitra.patientengagement.core.utilities.color;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ColorUtil {

    /**
     * Parses string into color int by taking an rgba() CSS color string and converting it to a packed int
     * @param rgba The CSS rgba color string
     * @return Integer representation of that color
     */
    public static Integer parseRgbaColor(@NonNull String rgba) {
        // Blank input returns null rather than throwing.
        if (StringUtils.isBlank(rgba)) {
            return null;
        }

        int entries = 4;
        int alphaIndex = 3;
        Float[] rgbaFloats = new Float[entries];

        try {
            String prefix = "rgba(";

            if (rgba.startsWith(prefix)) {
                int end = rgba.indexOf(')');

                if (end != -1) {
                    String cleaned = rgba.substring(prefix.length(), end);
                    // Float.parseFloat trims surrounding whitespace, so "rgba(10, 20, 30, 0.5)"
                    // parses. Any text after ')' is ignored.
                    String[] rgbaStrings = cleaned.split(",");
                    if (rgbaStrings.length == entries) {
                        for (int i = 0; i < entries; i++) {
                            rgbaFloats[i] = Float.parseFloat(rgbaStrings[i]);
                            // CSS alpha is a fraction 0..1, so it is scaled to 0..255. For
                            // example, 0.5 becomes 127.5, which truncates to 127.
                            if (i == alphaIndex) {
                                rgbaFloats[i] *= 255;
                            }
                            // The range check runs on the truncated int, and the same truncation
                            // is used when packing.
                            int rgbaPart = (int) rgbaFloats[i].floatValue();
                            if (rgbaPart < 0 || rgbaPart > 255) {
                                return null;
                            }
                        }
                        return packArgb((int) rgbaFloats[alphaIndex].floatValue(),
                                        (int) rgbaFloats[0].floatValue(),
                                        (int) rgbaFloats[1].floatValue(),
                                        (int) rgbaFloats[2].floatValue());
                    }
                }
            }
        } catch (Exception e) {
            // Malformed numbers are logged, and the method falls through to return null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Takes four color components (alpha, red, green, blue, each in their range of 0-255) and packs them into an integer.
     * Example produced color values: -16777216 (opaque black), -3355444 (opaque gray)
     */
    public static int packArgb(int alpha, int red, int green, int blue) {
        // Components are not masked, so each must already be in 0..255 or it will overwrite a
        // neighbouring byte.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Pick text color (black or white) depending on the background color, treated as fully opaque
     * @param context Context for retrieving resources
     * @param backgroundColor The background color you are checking against
     * @return The white or black color from resources
     */
    public static int pickTextColor(Context context, @ColorInt int backgroundColor) {
        int white = context.getResources().getColor(R.color.wp_White);
        int black = context.getResources().getColor(R.color.wp_Black);

        // calculateContrast needs an opaque background, so alpha is forced to 0xFF first.
        double contrastRatioWithWhite = ColorUtils.calculateContrast(white, ColorUtils.setAlphaComponent(backgroundColor, 0xFF));
        // 4.5:1 is the WCAG AA minimum contrast for normal text. White is used only when it
        // reaches that ratio.
        return (contrastRatioWithWhite < 4.5) ? black : white;
    }

    /**
     * Parses a #RRGGBB or #AARRGGBB color; 0 for a blank string.
     */
    public static int parseColor(String color) {
        return com.brivitra.patientengagement.core.utilities.GsonUtil.ColorJsonAdapter.parseColorString(color);
    }

    public static int getContrastingTextColor(Context context, @ColorInt int backgroundColor) {
        return pickTextColor(context, backgroundColor);
    }
}
