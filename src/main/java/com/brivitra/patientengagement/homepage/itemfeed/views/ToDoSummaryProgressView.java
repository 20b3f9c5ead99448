/*
 * Shows a to-do completion summary made of a heading, a large percentage and a progress bar. On
 * first use, setProgress binds the child views and reads the organization's branded tint. Each
 * call then computes the rounded percentage, fills the heading with custom or default text, and
 * colors the bar. A color given to setTextColor is also used by every later style application, and
 * setTextColor relies on views bound by an earlier setProgress.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;

public class ToDoSummaryProgressView extends LinearLayout {

     enum DateTextStyle {LARGE, NORMAL}

    public TextView topHeadingView;
    private TextView percentageView;
    private ProgressBar progressBar;
    /**
     * Fallback colors, kept when no organization theme is found. The channels 0.27, 0.67, 0.95
     * give RGB 69, 171, 242, and 0.05, 0.41, 0.67 give 13, 105, 171.
     */
    private int emptyBarColor = colorFromRgb(0.27f, 0.67f, 0.95f);
    private int completionBarColor = colorFromRgb(0.05f, 0.41f, 0.67f);
    /**
     * Set from the theme tint in bindViews or by setTextColor, and applied by applyStyle to each
     * styled text.
     */
    private int textColor;

    public ToDoSummaryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoSummaryProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void bindViews() {
        topHeadingView = findViewById(R.id.wp_top_heading);
        percentageView = findViewById(R.id.wp_middle_percentage);
        progressBar = findViewById(R.id.wp_todo_progress_progress_bar);


        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        // Each level of the theme chain is null-checked; if any level is missing, the fallback
        // colors stay.
        if (orgContext != null
                && orgContext.getOrganization() != null
                && orgContext.getOrganization().getTheme() != null) {
            int brandedColor = orgContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            textColor = brandedColor;
            completionBarColor = brandedColor;
            // Alpha 76 of 255 makes the unfilled part of the bar the brand color at about 30%
            // opacity.
            emptyBarColor = ColorUtils.setAlphaComponent(brandedColor, 76);
        }



    }

    /**
     * The color is set after the text appearance so the style cannot override it. LARGE also
     * forces the size to 34sp.
     */
    private void applyStyle(TextView view, DateTextStyle style) {
        switch (style) {
            case LARGE:
                view.setTextAppearance(getContext(), R.style.WP_Text_Title1);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                break;
            case NORMAL:
                view.setTextAppearance(getContext(), R.style.WP_Text_Body);
                break;
        }
        view.setTextColor(textColor);
    }


    public void setProgress(int numCompleted, int totalNum, String customTopHeadingText) {

        if (topHeadingView == null) {
            bindViews();
        }

        // For example, 2 of 3 gives 66.67, rounded to 67, and 0 of 0 gives 0. A nonzero count over
        // a zero total gives NaN, which Math.round turns into 0.
        int percentage = Math.round(computePercentage(numCompleted, totalNum));

        // Blank custom text falls back to the default completed-summary string.
        if (!StringUtils.isBlank(customTopHeadingText)) {
            setHeadingText(customTopHeadingText, DateTextStyle.NORMAL);
        } else {
            setHeadingText(getResources().getString(R.string.wp_homepage_todo_summary_completed), DateTextStyle.NORMAL);
        }
        setPercentageText(percentage + "%", DateTextStyle.LARGE);
        setBar(percentage);
    }


    void setPercentageText(String text, DateTextStyle style) {
        percentageView.setText(text);
        applyStyle(percentageView, style);
    }

    void setHeadingText(String text, DateTextStyle style) {
        topHeadingView.setText(text);
        applyStyle(topHeadingView, style);
    }

    void setBar(int percentage) {
        // Converts to a 0 to 1 fraction, so 67 becomes 0.67. A count above the total passes a
        // fraction above 1 through unchanged.
        progressBar.setCompletionPercentage(percentage / 100f);
        progressBar.setEmptyBarColor(emptyBarColor);
        // The empty bar and the background bar share the same translucent color.
        progressBar.setBackgroundBarColor(emptyBarColor);
        progressBar.setCompletionBarColor(completionBarColor);
    }

    /**
     * Needs views bound by a prior setProgress. The new color also applies to text styled by later
     * setProgress calls.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        topHeadingView.setTextColor(textColor);
        percentageView.setTextColor(textColor);

    }

    /**
     * Zero over zero is treated as 0% rather than the NaN a zero total gives otherwise.
     */
    private float computePercentage(float oneSide, float otherside) {
        if (oneSide == 0f && otherside == 0f) {
            return 0f;
        }
        if (otherside == 0f) {
            return Float.NaN;
        }
        return (oneSide / otherside) * 100f;
    }

    /**
     * Builds an opaque ARGB int. Each 0 to 1 channel is rounded to the nearest value from 0 to 255
     * by adding 0.5 before truncation.
     */
    private static int colorFromRgb(float r, float g, float b) {
        return (0xff << 24) |
                ((int) (255f * r + 0.5f) << 16) |
                ((int) (255f * g + 0.5f ) << 8) |
               (int) (255f * b + 0.5f);
    }


}
