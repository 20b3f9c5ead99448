package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A collection of utilities related to User Interfaces.
 */
public class UiUtil {

    private UiUtil(){

    }

    /**
     * Sets the color of a checkbox.
     * @param checkbox The checkbox to set the color of
     * @param color The color to set the checkbox
     */
    public static void tintCheckBox(CheckBox checkbox, int color) {
        if (checkbox == null) {
            return;
        }
        // ColorStateList takes the first state set that matches, so disabled wins over checked,
        // and the empty set must stay last as the fallback.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // Disabled
                new int[] { android.R.attr.state_checked}, // Checked
                new int[] { } // Default
        };
        int[] colors = new int[] {
                Color.LTGRAY, // Disabled
                color, // Checked
                Color.LTGRAY  // Default
        };
        checkbox.setButtonTintList(new ColorStateList(states, colors));
    }

    /**
     * Sets the thumb and track colors of a switch.
     *
     * @param lswitch The switch to set the color of
     * @param color The color to set the switch
     */
    public static void tintSwitch(SwitchCompat lswitch, int color) {
        if (lswitch == null) {
            return;
        }

        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // Disabled
                new int[] { android.R.attr.state_checked}, // Checked
                new int[] { } // Default
        };

        final int[] thumbColors = new int[] {
                Color.LTGRAY, // Disabled
                color, // Checked
                Color.LTGRAY  // Default
        };

        // The tracks use the same colors as the thumbs but with alpha 128 and 64 out of 255,
        // roughly 50% and 25%.
        final int[] trackColors = new int[] {
                androidx.core.graphics.ColorUtils.setAlphaComponent(Color.LTGRAY, 128), // Disabled
                androidx.core.graphics.ColorUtils.setAlphaComponent(color, 64), // Checked
                androidx.core.graphics.ColorUtils.setAlphaComponent(Color.LTGRAY, 128) // Default
        };

        // set thumb and track color
        ColorStateList colorStateList = new ColorStateList(states, thumbColors);
        androidx.core.graphics.drawable.DrawableCompat.setTintList(lswitch.getThumbDrawable(), colorStateList);

        colorStateList = new ColorStateList(states, trackColors);
        androidx.core.graphics.drawable.DrawableCompat.setTintList(lswitch.getTrackDrawable(), colorStateList);
    }

    /**
     * Tints overflow/action menu icons with themed colors.
     */
    public static void tintMenuIcons(Context context, Menu menu, IPETheme theme) {
        if (context == null || menu == null || theme == null) return;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            //color action menu overflow button with branded bar button color
            int overflowColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);

            if (item.getIcon() != null) {
                tintDrawable(item.getIcon(), overflowColor);

                //reduce opacity of disabled items to about 33%
                if (!item.isEnabled()) {
                    // 85 out of 255 is about 33% opacity.
                    item.getIcon().setAlpha(85);
                }
            }
        }
    }

    /**
     * Tints a drawable with the default tint color of the app.
     *
     * @param context The context used to resolve the color.
     * @param d The drawable to tint.
     */
    public static void tintDrawableWithTheme(Context context, Drawable d) {
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            tintDrawable(d, theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        }
    }


    /**
     * Tints a drawable with the given color.
     * @param d Drawable to be tinted, will be mutated
     * @param color Tint color to use
     */
    public static void tintDrawable(Drawable d, int color) {
        if (d == null) {
            return;
        }

        PorterDuffColorFilter cf =
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate is called before the filter so that other users of the same drawable resource
        // keep their own look.
        d.mutate();
        d.setColorFilter(cf);
    }

    /**
     * Converts DP to pixels.
     *
     * @param context The Android app context.
     * @param dp The dp value to convert.
     *
     * @return The value in pixels.
     */
    public static float dpToPx(Context context, float dp) {
        if (context == null) {
            // Without a context, the display density is taken to be 2, so 10dp gives 20px.
            return dp * 2;
        }

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts pixels to DP.
     *
     * @param context The Android app context.
     * @param px The px value to convert.
     *
     * @return The value in DP.
     */
    public static float pxToDp(Context context, float px) {
        if (context == null) {
            // Uses the same assumed density of 2 as dpToPx, so 20px gives 10dp.
            return px / 2;
        }

        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Helper method to convert a resource to BitmapDrawable. If the resource is already a bitmap
     * drawable, it will just be cast.
     * @param context Application context
     * @param resourceId ID for desired drawable.
     * @return The associated resource as a bitmap drawable.
     */
    public static BitmapDrawable resourceToBitmapDrawable(Context context, int resourceId) {
        return drawableToBitmapDrawable(context, context.getResources().getDrawable(resourceId));
    }

    /**
     * Helper method to convert a drawable to a BitmapDrawable. If the drawable is already a bitmap
     * drawable, it will just be cast.
     * @param context Application context
     * @param drawable Drawable to convert.
     * @return The associated drawable as a bitmap drawable.
     */
    public static BitmapDrawable drawableToBitmapDrawable(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }

        // The drawable must report a positive intrinsic size; a drawable without one, such as a
        // plain color, reports -1 and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Given a format string such as "The %2$s %1$s foxes", style the substrings %N with CharacterStyle styles[N-1]
     * <p/>
     * Location references do not depend on the order of the arguments. They can go in any order and do not have to
     * be used.
     * <p/>
     * Args must be formatted when called (i.e., doubles as "103.2")
     *
     * @param context The context used to load the format string
     * @param args String args, in order.
     * @param format String resource id of the format string, see {@link String#format(String, Object...)}
     * @param styles in order
     * @return The formatted text with the styles applied
     */
    public static CharSequence formatWithSpans(Context context, String[] args, int format, CharacterStyle[][] styles) {
        final int countArgs = args.length;
        char[] formatChars = new char[countArgs];
        String[] escapedArgs = new String[countArgs];
        for (int i = 0; i < countArgs; i++) {
            // Blank or null args stay null and get no marker char
            if (!StringUtils.isBlank(args[i])) {
                formatChars[i] = (char) (i + 1);
                escapedArgs[i] = Character.toString(formatChars[i]) + args[i] + Character.toString(formatChars[i]);
            }
        }
        // A null entry is formatted as "null" by the format string; it has no marker, so
        // applySpans leaves it unstyled.
        String formatted = context.getString(format, (Object[]) escapedArgs);
        return applySpans(formatChars, formatted, styles);
    }

    /**
     * given text with chars at the beginning and end of a string, set spans on the text
     *
     * @param formatChars The marker chars, one per style group
     * @param formattedString Text containing each marker char before and after its substring
     * @param styles The styles for each marker, in order
     * @return The text with the spans set and the marker chars removed
     */
    public static CharSequence applySpans(char[] formatChars, CharSequence formattedString, CharacterStyle[][] styles) {
        int countSpans = formatChars.length;
        SpannableStringBuilder builder = new SpannableStringBuilder(formattedString);
        String remaining_formatted = formattedString.toString();
        ArrayList<Pair<Integer, Integer>> markerPositions = new ArrayList<Pair<Integer, Integer>>(countSpans);
        for (int i = 0; i < countSpans; i++) {
            char c = formatChars[i];
            // Markers are looked up in the unchanged text, so the positions of every pair refer to
            // the same original indexes.
            int firstMarker = remaining_formatted.indexOf(c);
            int secondMarker = remaining_formatted.indexOf(c, firstMarker + 1);
            // A marker that appears fewer than twice, for example when the format string does not
            // use that arg, is skipped and no span is set for it.
            if (firstMarker >= 0 && secondMarker >= 0) {
                Pair<Integer, Integer> p = new Pair<Integer, Integer>(firstMarker, secondMarker);
                markerPositions.add(p);
                //also apply the spans to the builder
                if (styles != null && i < styles.length && styles[i] != null) {
                    for (CharacterStyle s : styles[i]) {
                        // The span covers from the first marker up to, but not including, the
                        // second; once the markers are deleted, the span covers exactly the arg
                        // text.
                        builder.setSpan(s, firstMarker, secondMarker, 0);
                    }
                }
            }
        }
        // Remove the markers starting from the end of the string, so positions of markers
        // earlier in the string stay valid.
        Collections.sort(markerPositions, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                // Sorted by the second marker, descending. Each pair is deleted second marker
                // first, then first marker, and since pairs do not overlap, the later indexes stay
                // valid.
                if (lhs.equals(rhs)) {
                    return 0;
                } else if (lhs.second > rhs.second) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        for (Pair<Integer, Integer> p : markerPositions) {
            // Deleting the second marker first keeps the index of the first marker valid.
            builder.delete(p.second, p.second + 1);
            builder.delete(p.first, p.first + 1);
        }
        return builder;
    }

    /** Container for attributes that may either be a single color or semantically-typed colors according to user interface state. */
    public static class ColorOrStateList {

        private int color = 0;

        private ColorStateList colorStateList = null;

        public int getColor() {
            return color;
        }

        public ColorStateList getColorStateList() {
            return colorStateList;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setColorStateList(ColorStateList colorStateList) {
            this.colorStateList = colorStateList;
        }
    }

    /**
     * Resolves the <code>TypedValue</code> for a given android theme attribute.
     *
     * @param context The context whose theme is used
     * @param attr    the attribute to resolve
     * @return the TypedValue
     */
    public static TypedValue resolveThemeAttribute(Context context, int attr) {
        final TypedValue outValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, outValue, true);
        return outValue;
    }

    /**
     * Resolves a color for a given android theme attribute.
     * Does support resolving color references which are used by attributes that support {@link android.content.res.ColorStateList}s.
     * Appropriate state is not inferred from context.
     *
     * @param context The context whose theme is used
     * @param attribute the attribute to resolve
     * @return the resolved color value
     */
    public static int resolveColor(Context context, int attribute) {
        ColorOrStateList c = new ColorOrStateList();
        resolveColorInto(context, attribute, c);
        // A state list wins over the plain color, and only its default color is used.
        if (c.getColorStateList() != null) {
            return c.getColorStateList().getDefaultColor();
        } else {
            return c.getColor();
        }
    }

    /**
     * Stores a color from a theme attribute into a {@link com.brivitra.patientengagement.core.utilities.UiUtil.ColorOrStateList}.
     *
     * @param context The context whose theme is used
     * @param attr    the attribute to resolve
     * @param out     the object to store the value in
     */
    private static void resolveColorInto(Context context, int attr, ColorOrStateList out) {
        if (out == null) {
            return;
        }
        final TypedValue value = resolveThemeAttribute(context, attr);
        // A color-state-list reference resolves to a string path such as a .xml file, so it is
        // loaded through its resource id; a plain color comes in data.
        if (value.type == TypedValue.TYPE_STRING) {
            out.setColorStateList(getColorStateList(context, value.resourceId));
        } else {
            out.setColor(value.data);
        }
    }

    /**
     * Retrieves the <code>ColorStateList</code> for the given resource resid.
     *
     * @param context The context used to load the resource
     * @param resid The resource id
     * @return the ColorStateList
     */
    public static ColorStateList getColorStateList(Context context, int resid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColorStateList(resid);
        } else {
            return context.getColorStateList(resid);
        }
    }

    /**
     * Converts a bitmap into a square avatar image with a background color and foreground initial.
     * @param context Application context
     * @param bmp Bitmap to use for avatar
     * @param backgroundColor Background color for square avatar
     * @param initial Initial to draw if there is no bitmap
     * @param size Size length for square image.
     * @return A square image composed of the inputs.
     */
    public static Bitmap createAvatarBitmap(Context context, Bitmap bmp, int backgroundColor, CharSequence initial, int size) {
        Bitmap avatarBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas resizedCanvas = new Canvas(avatarBmp);
        resizedCanvas.drawColor(backgroundColor);

        if (bmp != null) {
            // Crop the center square of the input bitmap and draw it scaled to fill the avatar
            RectF outputRect = new RectF(0, 0, size, size);
            int side = Math.min(bmp.getWidth(), bmp.getHeight());
            // These are crop offsets, not scales: for a 300x200 bitmap, side=200, x offset 50, and
            // the input rect is 50..250 by 0..200.
            int scaleX = (bmp.getWidth() - side) / 2;
            int scaleY = (bmp.getHeight() - side) / 2;
            Rect inputRect = new Rect(scaleX, scaleY, bmp.getWidth() - scaleX, bmp.getHeight() - scaleY);
            resizedCanvas.drawBitmap(bmp, inputRect, outputRect, null);
        } else if (!StringUtils.isBlank(initial)){
            // Draw the first character of the initial centered in the avatar
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setTextAlign(Paint.Align.CENTER);
            drawPaint.setColor(0xEEffffff);
            // Text size is half the avatar height, so 96px gives 48px glyphs.
            drawPaint.setTextSize(avatarBmp.getHeight()/2);
            Rect bounds = new Rect();
            drawPaint.getTextBounds("" + initial.charAt(0), 0, 1, bounds);
            int initialHeight = bounds.height();
            // The baseline is moved down by half the glyph height so the glyph is centered
            // vertically; alignment is centered horizontally.
            resizedCanvas.drawText("" + initial.charAt(0), 0, 1, avatarBmp.getWidth()/2, avatarBmp.getHeight()/2 + initialHeight/2.0f, drawPaint);
        }

        return avatarBmp;
    }

    /**
     * Takes a bitmap and creates a background drawable that covers the screen.
     * @param context Activity used to read the screen size
     * @param backgroundBmp Bitmap to use as background
     * @param backgroundColor Color drawn behind the bitmap
     * @return A drawable composed of the background bitmap, scaled to cover the screen.
     */
    public static Drawable createBackgroundDrawable(Activity context, Bitmap backgroundBmp, int backgroundColor) {
        if (context == null || backgroundBmp == null) {
            return null;
        }

        // Create an empty canvas with the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        Bitmap resizedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, backgroundBmp.getConfig());
        Canvas resizedCanvas = new Canvas(resizedBitmap);

        // Fill the resized bitmap with the background color
        resizedCanvas.drawColor(backgroundColor);

        // Scale to cover the entire screen rather than fit inside it
        double scale = Math.max((double) screenWidth / (double) (backgroundBmp.getWidth()),
                (double)screenHeight / (double) (backgroundBmp.getHeight()));

        int resizedWidth = (int) Math.round(backgroundBmp.getWidth() * scale);
        int resizedHeight = (int) Math.round (backgroundBmp.getHeight() * scale);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBmp, resizedWidth, resizedHeight, false);

        // The identity matrix draws at the top-left, so any overflow falls off the right or bottom
        // edge.
        resizedCanvas.drawBitmap(scaledBitmap, new Matrix(), null);

        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }

    /**
     * Only the last line is checked, since with maxLines the ellipsis appears on that line; false
     * before layout.
     */
    public static boolean isEllipsized(TextView tv) {
        Layout l = tv.getLayout();

        if (l == null) {
            return false;
        }
        int lines = l.getLineCount();
        if (lines == 0) {
            return false;
        }
        return l.getEllipsisCount(lines - 1) > 0;
    }


    public static int getColorFromAttribute(Context context, int attribute) {
        return resolveColor(context, attribute);
    }
}
