package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * View responsible for rendering a rounded corner action button containing text with a surrounding filled rounded rectangle.
 */
@SuppressLint("AppCompatCustomView")
public class ActionButton extends TextView {
    private Paint buttonPaint;
    private Paint fillPaint;
    private Paint clearPaint;
    private int cornerRadius;
    private int strokeWidth;
    private ButtonStyle style;
    private IPETheme theme;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        buttonPaint = new Paint();
        buttonPaint.setAntiAlias(true);

        // Both sizes are truncated to whole pixels; for example 2dp at density 1.5 gives a 3px
        // stroke.
        strokeWidth = (int) UiUtil.dpToPx(getContext(), 2);
        cornerRadius = (int) UiUtil.dpToPx(getContext(), 4);

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.wp_White));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(getResources().getColor(R.color.wp_Clear));
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.FILL);

        // The theme is read before setStyle, because setStyle sets no colors while the theme is
        // null.
        theme = ContextProvider.getTheme();
        setStyle(ButtonStyle.PRIMARY);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        //This must be drawn first to be behind the button itself
        if (style == ButtonStyle.NEUTRAL_TERTIARY) {
            // The clear backing lets the parent show through for the one style with a clear fill.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, clearPaint);
        } else {
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, fillPaint);
        }

        //Draw the custom button
        switch (style) {
            // Filled styles draw a solid shape; every other style draws only an outlined border.
            case PRIMARY:
            case NEUTRAL_PRIMARY:
            case NEUTRAL_TERTIARY:
            case DISABLED:
                buttonPaint.setStyle(Paint.Style.FILL);
                break;
            default:
                buttonPaint.setStyle(Paint.Style.STROKE);
                buttonPaint.setStrokeWidth(strokeWidth);
                break;
        }
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, buttonPaint);

        super.onDraw(canvas);
    }

    /**
     * Sets the theme to use for styling the button.
     * @param theme An IPETheme to change styles within the button for.
     */
    @SuppressWarnings("WeakerAccess")
    public void setTheme(IPETheme theme) {
        // This changes no colors on its own; they are only updated by a later call to setStyle.
        this.theme = theme;
    }

    /**
     * Each style has a slightly different applied styled, see the enum values.
     */
    @SuppressWarnings("WeakerAccess")
    public enum ButtonStyle {
        PRIMARY /* Colored fill and colored text */, SECONDARY /* White fill with colored border and text */, TERTIARY /* White fill with neutral colored border and text */,
        NEUTRAL_PRIMARY /* Neutral fill with neutral text color */, NEUTRAL_TERTIARY /* Clear fill with neutral color text */, NEGATIVE_SECONDARY /* White fill with negative color text and border */,
        DISABLED /* Disabled button */
    }

    /**
     * Sets the style this button will render in.
     * @param buttonStyle a ButtonStyle value representing how this button should be styled.
     */
    @SuppressLint("ResourceType")
    public void setStyle(ButtonStyle buttonStyle) {
        style = buttonStyle;
        // Removes the default TextView background so that only the shapes drawn in onDraw appear.
        setBackground(null);
        // Without a theme, paint and text colors stay as they were and only the style field
        // changes.
        if (theme == null) {
            return;
        }
        switch(style){
            case PRIMARY:
                buttonPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
                break;
            case SECONDARY:
                buttonPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                break;
            case TERTIARY:
                buttonPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                break;
            case NEUTRAL_PRIMARY:
                buttonPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR));
                break;
            case NEUTRAL_TERTIARY:
                buttonPaint.setColor(getResources().getColor(R.color.wp_Clear));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                break;
            case NEGATIVE_SECONDARY:
                buttonPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                break;
            case DISABLED:
                buttonPaint.setColor(getResources().getColor(R.color.wp_DisabledButtonColor));
                setTextColor(getResources().getColor(R.color.wp_DisabledButtonTextColor));
                break;
        }
    }
}
