/*
 * A tab-style switcher item that shows an icon, a label, a count badge and an underline. It marks
 * its selected state by moving the icon and label tint between an active and an inactive color and
 * by fading the underline in or out. The active color comes from the organization's branded header
 * text color when a theme is available, and is black otherwise. The accessibility description is
 * rebuilt whenever the label or badge changes, so the badge count is read only while the badge is
 * shown. The item also carries a switcher context that callers set and read back.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.mychartnow.R;

public class NowSwitcherItemView extends ConstraintLayout {

    private final TextView labelView;
    private final TextView badgeView;
    private final ImageView imageView;
    private final View underlineView;

    /**
     * The constructor replaces this with the theme's header text color when an organization theme
     * exists.
     */
    private int activeColor = Color.BLACK;
    private final int inactiveColor = Color.GRAY;

    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext;

    public NowSwitcherItemView(@NonNull Context context) {
        this(context, null);
    }

    public NowSwitcherItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NowSwitcherItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.wp_mychart_now_switcher_item, this, true);

        labelView = view.findViewById(R.id.buttonLabel);
        badgeView = view.findViewById(R.id.buttonBadge);
        imageView = view.findViewById(R.id.buttonImage);
        underlineView = view.findViewById(R.id.underlineView);

        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        if (orgContext != null && orgContext.getOrganization() != null){
            IPETheme theme = orgContext.getOrganization().getTheme();

            if (theme != null) {
                activeColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            }
        }

        // The item starts unselected: the underline is hidden but already in the active color, and
        // the icon and label are gray.
        underlineView.setAlpha(0);
        underlineView.setBackgroundColor(activeColor);

        labelView.setTextColor(inactiveColor);
        imageView.setColorFilter(inactiveColor);

        updateContentDescription();
    }

    private void updateContentDescription(){
        // The label is read as plain text, so styled text set through setLabel is accepted too.
        String labelText = labelView.getText().toString();
        Context context = getContext();
        // When the badge is hidden only the label is read. Otherwise the formatted string combines
        // the label with the badge text, for example the label and "3".
        if (badgeView.getVisibility() == View.GONE || context == null){
            setContentDescription(labelText);
        }
        else {
            setContentDescription(context.getString(R.string.wp_now_tab_acc_label, labelText, badgeView.getText()));
        }
    }

    /**
     * Calls super.setSelected for the view's own selected state. The tint starts from the label's
     * current text color and the underline from its current alpha, rather than from fixed end
     * points.
     */
    public void setSelectedAnimated(boolean isSelected, boolean shouldAnimate) {
        super.setSelected(isSelected);

        float currentAlpha = underlineView.getAlpha();
        float targetAlpha = isSelected ? 1.0f : 0.0f;

        @ColorInt int curColor = labelView.getCurrentTextColor();
        @ColorInt int targetColor = isSelected ? activeColor : inactiveColor;

        if (shouldAnimate){
            AnimatorSet set = new AnimatorSet();
            // Both the icon and the label animate from the label's current text color. All three
            // animators run together for 500 ms at constant speed.
            ObjectAnimator imageAnimator = ObjectAnimator.ofArgb(imageView, "colorFilter", curColor, targetColor);
            ObjectAnimator labelAnimator = ObjectAnimator.ofArgb(labelView, "textColor", curColor, targetColor);
            ObjectAnimator underlineAnimator = ObjectAnimator.ofFloat(underlineView, "alpha", currentAlpha, targetAlpha);

            set.playTogether(imageAnimator, labelAnimator, underlineAnimator);
            set.setDuration(500);
            set.setInterpolator(new LinearInterpolator());
            set.start();
        }
        else {
            // Without animation the end values are applied at once.
            underlineView.setAlpha(targetAlpha);
            imageView.setColorFilter(targetColor);
            labelView.setTextColor(targetColor);
        }
    }

    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    /**
     * A count of zero or less clears and hides the badge, which also drops the count from the
     * accessibility description.
     */
    public void setBadgeCount(int badgeCount){
        if (badgeCount > 0){
            badgeView.setText(String.valueOf(badgeCount));
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setText("");
            badgeView.setVisibility(View.GONE);
        }

        updateContentDescription();
    }

    public void setImage(@DrawableRes int imageRes){
        imageView.setImageResource(imageRes);
    }

    public void setLabel(@StringRes int labelRes) {
        labelView.setText(labelRes);
        updateContentDescription();
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
        updateContentDescription();
    }

    public void setSwitcherContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        this.switcherContext = switcherContext;
    }
}
