/*
 * Computes header, patient image and margin sizes in pixels for the home page from dimension
 * resources, the theme's action bar size and two static values shared by every caller.
 * setScreenAspectRatio and setStatusBarHeight must be called first; until then both values are
 * zero, so every aspect choice takes the squat branch and the status bar offset is zero. Several
 * header sizes pick between a tall and a squat dp value through chooseByAspect.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowInsets;

import com.brivitra.patientengagement.core.utilities.UiUtil;

public class HomePageDimens {

    /**
     * Top system window inset in pixels; zero means unset and disables the status bar offset.
     */
    private static int statusBarHeight;
    /**
     * Height divided by width; a ratio of 1 or above counts as tall.
     */
    private static float aspectRatio;

    public static int getDefaultProxyStackSpacing(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_default_proxy_stack_spacing);
    }

    private static int getActionBarSize(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        // Zero when the theme does not resolve actionBarSize.
        return 0;
    }

    // Uses the first value on screens at least as tall as they are wide, the second otherwise.
    private static int chooseByAspect(float tall, float squat) {
        if (aspectRatio >= 1) {
            // The cast truncates any fractional part.
            return (int) tall;
        } else {
            return (int) squat;
        }
    }

    public static int getHeaderSubtitleOffset(Context context) {
        // Example on a tall screen: 140dp in pixels plus the status bar offset, minus 56dp in
        // pixels; a squat screen uses 95dp and 20dp instead.
        return (int) (getHeaderHeight(context) - UiUtil.dpToPx(context, chooseByAspect(56, 20)));
    }

    public static int getHeaderHeight(Context context) {
        return (int) UiUtil.dpToPx(context, chooseByAspect(140, 95)) + getStatusBarOffset(context);
    }

    public static int getHeaderImageHeight(Context context) {
        return (int) UiUtil.dpToPx(context, chooseByAspect(140, 95));
    }

    public static int getHeaderBackgroundOverflowWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_background_image_overflow_width);
    }

    public static int getHeaderPatientImageCollapsedRightMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_collapsed_right_margin);
    }

    public static int getPatientImageWidth(Context context) {
        // Tall screens get the collapsed width (136dp in pixels), others the quicklink expanded
        // dimension; both are already pixel values.
        return chooseByAspect(getCollapsedPatientImageWidth(context), getQuicklinkMenuExpandedSize(context));
    }

    public static int getCollapsedPatientImageWidth(Context context) {
        return (int) UiUtil.dpToPx(context, 136);
    }

    public static int getPatientImageSmallSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_small);
    }

    public static boolean isTallScreen() {
        return aspectRatio >= 1;
    }

    public static int getProxySelectionPaddingTop(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_proxy_selection_padding_top);
    }

    public static int getCollapsedHeaderHeight(Context context) {
        return (int) UiUtil.dpToPx(context, 108);
    }

    public static int getGeneralMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    public static float getQuicklinkMenuExpandedSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
    }

    public static float getQuicklinkMenuSmallSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);
    }

    public static int getStatusBarOffset(Context context) {
        int offset = 0;
        if (statusBarHeight > 0) {
            // Example: an inset of 96 pixels with a 168-pixel action bar gives -72, so the offset
            // can be negative and shrink the header height.
            offset = statusBarHeight - getActionBarSize(context);
        }
        return offset;
    }

    public static void setStatusBarHeight(WindowInsets windowInsets) {
        statusBarHeight = windowInsets.getSystemWindowInsetTop();
    }

    public static int getDefaultMargin(Context context) {
        // Reads the same resource as getGeneralMargin.
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    public static void setScreenAspectRatio(DisplayMetrics displayMetrics) {
        // Float division: a zero width gives infinity or NaN rather than an exception, and NaN
        // counts as squat.
        aspectRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
    }
}
