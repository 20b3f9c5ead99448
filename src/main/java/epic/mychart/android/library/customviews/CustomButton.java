/*
 * Styles a button with branded background and text colors chosen by one of three styles. The style
 * comes from the customButtonStyle XML attribute, or POSITIVE if there are no attributes. It can
 * later be changed through setStyle or setButtonStyle. Each style change looks up the current
 * theme once and applies both a state-based background tint and a text color from it.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.MyChartTheme;

/**
 * A button that is themed with the branded button colors.
 *
 */
public class CustomButton extends AppCompatButton {

    /// Enum representing the default button styles.
    public enum ButtonStyle {
        POSITIVE, // will use IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR for background color and IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR for text color
        NEGATIVE, // will use IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR for background color and IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR for text color
        NEUTRAL   // will use IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR for background color and IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR for text color
    }

    /**
     * Inflation constructor; the style is resolved only after the superclass has finished its own
     * setup.
     */
    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initStyle(context, attrs);
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context, attrs);
    }

    /**
     * Initializes the style of this button.
     * @param context The {@link Context} to use
     * @param attrs The xml attributes
     */
    private void initStyle(final Context context, final AttributeSet attrs) {
        // Default used when the view is built without XML attributes.
        ButtonStyle initialStyle = ButtonStyle.POSITIVE;
        if (attrs != null) {
            // The TypedArray must be recycled once the value is read, which happens on the next
            // lines.
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomButton);
            // The stored integer indexes ButtonStyle.values() in declaration order, so 0 is
            // POSITIVE, 1 is NEGATIVE and 2 is NEUTRAL; reordering the enum changes what existing
            // XML values mean.
            initialStyle = ButtonStyle.values()[array.getInt(R.styleable.CustomButton_customButtonStyle, 0)];
            array.recycle();
        }
        setStyle(context, initialStyle);
    }

    private void applyBackgroundTint(final Context context, final IPETheme theme, final ButtonStyle style) {
        final int navButtonColor;
        // Any value other than NEGATIVE or NEUTRAL falls through to the positive brand color.
        switch (style) {
            case NEGATIVE: {
                navButtonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR);
                break;
            }
            case NEUTRAL: {
                navButtonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
                break;
            }
            case POSITIVE:
            default: {
                navButtonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
            }
        }
        final int disabledButtonColor = context.getResources().getColor(R.color.wp_DisabledButtonColor);
        // ColorStateList picks the first state set that matches, so an enabled button gets the
        // brand color and a disabled one gets the shared disabled color.
        final int[][] tintArrayStates = new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}, {android.R.attr.state_pressed}};
        // Each color pairs by index with the state set at the same position in tintArrayStates.
        final int[] tintArrayColors = new int[]{navButtonColor, disabledButtonColor, navButtonColor};
        setBackgroundTintList(new ColorStateList(tintArrayStates, tintArrayColors));
    }

    private void applyTextColor(final Context context, final IPETheme theme, final ButtonStyle style) {
        final int textColorInt;
        switch (style) {
            case NEGATIVE: {
                textColorInt = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR);
                break;
            }
            case NEUTRAL: {
                textColorInt = theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
                break;
            }
            case POSITIVE:
            default: {
                textColorInt = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
            }
        }
        setTextColor(textColorInt);
    }

    /**
     * Sets the look of the button based on an enum.
     */
    public void setStyle(final Context context, ButtonStyle buttonStyle) {
        // A null theme from ContextProvider falls back to the MyChartTheme singleton, so the apply
        // methods always receive a theme.
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) {
            theme = MyChartTheme.getInstance();
        }
        applyBackgroundTint(context, theme, buttonStyle);
        applyTextColor(context, theme, buttonStyle);
    }

    public void setButtonStyle(final Context context, ButtonStyle buttonStyle) {
        setStyle(context, buttonStyle);
    }

    /**
     * Enabling or disabling also switches the background to or from the disabled tint through the
     * state list.
     */
    public void setPseudoEnabled(final boolean pseudoEnabled) {
        setEnabled(pseudoEnabled);
    }
}
