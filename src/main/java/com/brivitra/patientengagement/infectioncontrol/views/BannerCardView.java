package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * View to display a colored banner with a title, icon and subtext
 */
public class BannerCardView extends LinearLayout {
    public enum BannerSize { Small, Normal }

    /**
     * Set once in initViews from the inflated layout; every setter assumes these are non-null.
     */
    private LinearLayout bannerRoot;
    private ImageView bannerIcon;
    private TextView bannerTitle;
    private TextView bannerSubtext;

    /**
     * Both constructors inflate the layout, so the view works from XML with or without a style
     * attribute.
     */
    public BannerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.wp_banner_card, this);

        bannerRoot = root.findViewById(R.id.wp_banner_root);
        bannerIcon = root.findViewById(R.id.wp_banner_icon);
        bannerTitle = root.findViewById(R.id.wp_banner_title);
        bannerSubtext = root.findViewById(R.id.wp_banner_subtext);

    }

    /**
     * Sets the color of the banner and the text
     *
     * @param bannerBackgroundColor background color of the banner
     * @param textColor text color
     */
    public void setBannerColors(int bannerBackgroundColor, int textColor) {
        bannerTitle.setTextColor(textColor);
        final Drawable background = bannerRoot.getBackground();

        // Only a GradientDrawable background can be recolored; any other background keeps its
        // color. The subtext color is never changed here.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(bannerBackgroundColor);
        }
    }

    /**
     * Sets the subtext of the banner, and icon
     *
     * @param subtext banner subtext
     * @param icon banner icon
     */
    public void setSubtextAndIcon(String subtext, Drawable icon) {
        bannerSubtext.setText(subtext);
        bannerIcon.setImageDrawable(icon);
    }

    /**
     * Sets the title, subtext and icon of the banner
     *
     * @param title banner title
     * @param subtext banner subtext
     * @param icon banner icon
     */
    public void setTitleSubtextAndIcon(String title, String subtext, Drawable icon) {
        bannerTitle.setText(title);
        setSubtextAndIcon(subtext, icon);
    }

    /**
     * Styles the banner as an informational notice: no title, the informational background and
     * dark text. Branded colours can be applied over it with setBannerColors.
     */
    public void applyInfoStyle() {
        hideTitle();
        setBannerColors(getContext().getColor(R.color.wp_infection_control_info_banner_background),
                getContext().getColor(R.color.wp_infection_control_info_banner_text));
        bannerSubtext.setTextColor(getContext().getColor(R.color.wp_infection_control_info_banner_text));
    }

    /**
     * Hides the title
     */
    public void hideTitle() {
        // No method shows the title again, so a hidden title stays hidden for this view.
        bannerTitle.setVisibility(View.GONE);
    }

    /**
     * Sets the banner's size
     *
     * @param size BannerCardView size
     */
    public void setBannerSize(BannerSize size) {
        float subtextSize;
        float titleSize;
        int iconSize;

        // Any size other than Small, including Normal, uses the larger values. Text sizes are in
        // sp; the icon is converted from dp to whole pixels, e.g. 24dp at density 2.0 gives 48px.
        switch (size) {
            case Small:
                subtextSize = 11.0f;
                titleSize = 13.0f;
                iconSize = Math.round(UiUtil.dpToPx(getContext(), 24));
                break;
            default:
                subtextSize = 13.0f;
                titleSize = 16.0f;
                iconSize = Math.round(UiUtil.dpToPx(getContext(), 30));
                break;
        }

        bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        bannerSubtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtextSize);
        // Changing the existing layout params in place does not itself request a new layout.
        bannerIcon.getLayoutParams().height = iconSize;
        bannerIcon.getLayoutParams().width = iconSize;
    }

    /**
     * Read by Accessibility services
     *
     * @param bannerAx accessibility wording for the banner
     */
    public void setupIconAx(String bannerAx) {
        bannerIcon.setContentDescription(bannerAx);
    }
}
