/*
 * A base row showing a bold status headline, an optional secondary line, an expandable subtext
 * area, and an info banner with an icon or spinner and up to two buttons. Subclasses fill it
 * through setStatus or setStatusWithDivider, which both route to setStatusDetails. They can also
 * supply another layout through getLayoutId. The row becomes expandable only when setStatusDetails
 * gets non-blank info or setCustomSubtext is called. After that, taps on the root, toggle icon or
 * subtext call toggleExpanded, which shows or hides the subtext holder. The expanded flag is set
 * when a banner is populated. Together with hideInfoBannerWhenCollapsed, it ties banner visibility
 * to the subtext's. Banner colors, icons and button styles are applied only if setTheme has
 * already stored a theme.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class StatusDetailRow extends LinearLayout {
    private TextView secondaryText, subtext;
    private LinearLayout subtextHolder, infoBannerHolder, bannerButtonHolder, infoBanner;
    private View textBottomDivider;
    private ImageView toggleIcon, externalDataIcon, bannerIcon;
    private ProgressBar bannerLoading;
    private boolean expanded = false, hideInfoBannerWhenCollapsed = false;
    private ActionButton primaryButton, secondaryButton;
    private IPETheme theme;
    public ImageView icon;
    public TextView bannerTitle;
    private TextView bannerText;
    public TextView primaryText;
    private LinearLayout rootLayout;


    /**
     * Selects the banner background color, icon and icon accessibility text. INFORMATIONAL also
     * serves as the switch default.
     */
    public enum BannerStyle {
        INFORMATIONAL,
        SUCCESS,
        WARNING
    }

    public StatusDetailRow(Context context) {
        super(context);
        initViews(context);
    }

    public StatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs inside this class's constructors. An overriding getLayoutId therefore executes before
     * subclass field initializers, and must not read subclass fields. The toggle icon starts
     * hidden until setupClickListeners shows it.
     */
    private void initViews(Context context) {
        // Inflate the basic status layout into this row
        View view = inflate(context, getLayoutId(), this);

        rootLayout = view.findViewById(R.id.wp_covid_status_detail_row_root);

        primaryText = view.findViewById(R.id.wp_covid_status_detail_row_primary_text);
        secondaryText = view.findViewById(R.id.wp_covid_status_detail_row_secondary_text);
        subtext = view.findViewById(R.id.wp_covid_status_detail_row_subtext);
        subtextHolder = view.findViewById(R.id.wp_covid_status_detail_row_subtext_holder);
        icon = view.findViewById(R.id.wp_covid_status_detail_row_icon);
        textBottomDivider = view.findViewById(R.id.wp_covid_status_detail_row_text_bottom_divider);
        toggleIcon = view.findViewById(R.id.wp_covid_status_detail_row_toggle);
        externalDataIcon = view.findViewById(R.id.wp_external_data_icon);
        infoBanner = view.findViewById(R.id.wp_covid_status_detail_row_info_banner);
        infoBannerHolder = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_holder);
        bannerIcon = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_icon);
        bannerLoading = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_loading);
        bannerTitle = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_title);
        bannerText = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_text);
        bannerButtonHolder = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_button_holder);
        primaryButton = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_primary_button);
        secondaryButton = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_secondary_button);

        toggleIcon.setVisibility(GONE);
    }

    /**
     * Package-private hook. An alternative layout must contain every id looked up in initViews.
     */
    int getLayoutId() {
        return R.layout.covid_status_detail_row;
    }

    /**
     * Makes the row expandable. It can run more than once, for example from both setStatusDetails
     * and setCustomSubtext. Each call simply replaces the three listeners.
     */
    private void setupClickListeners() {
        toggleIcon.setVisibility(VISIBLE);
        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpanded();
            }
        });

        toggleIcon.setOnClickListener(view -> {
            toggleExpanded();
        });

        subtextHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Move accessibility focus to the primary text before toggling
                primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
                toggleExpanded();
            }
        });
    }

    /**
     * Convenience form with no secondary line and the divider hidden.
     */
    public void setStatus(String status, String statusInfo, Integer icon, Integer textColor) {
        setStatusDetails(status, null, statusInfo, icon, textColor, false);
    }

    public void setStatusWithDivider(String status, String statusInfo, Integer icon, Integer textColor, boolean showDivider) {
        setStatusDetails(status, null, statusInfo, icon, textColor, showDivider);
    }

    /**
     * The bold style is applied on top of the current typeface. The secondary line is hidden only
     * when blank. A non-blank statusInfo enables the expand behaviour, which otherwise stays off
     * with the toggle hidden.
     */
    public void setStatusDetails(String primaryStatus, String secondaryStatus, String statusInfo, Integer icon, Integer textColor, boolean showDivider) {
        primaryText.setText(primaryStatus);
        primaryText.setTypeface(primaryText.getTypeface(), Typeface.BOLD);
        secondaryText.setText(secondaryStatus);
        subtext.setText(statusInfo);

        if (StringUtils.isBlank(secondaryStatus))
            secondaryText.setVisibility(GONE);
        if (!StringUtils.isBlank(statusInfo))
            setupClickListeners();
        // INVISIBLE rather than GONE keeps the icon's space, so the text keeps its position when
        // no icon is given.
        if (icon != null)
            this.icon.setImageResource(icon);
        else
            this.icon.setVisibility(INVISIBLE);
        // One color tints both the headline text and the icon. Null keeps whatever color and
        // filter were there before.
        if (textColor != null) {
            primaryText.setTextColor(textColor);
            this.icon.setColorFilter(textColor);
        }

        if (showDivider)
            textBottomDivider.setVisibility(VISIBLE);
        else
            textBottomDivider.setVisibility(GONE);
    }

    /**
     * Clearing expanded stops expand and toggleExpanded from showing or hiding the banner
     * afterwards.
     */
    public void hideInfoBanner(){
        expanded = false;
        infoBannerHolder.setVisibility(GONE);
    }

    /**
     * The 180° rotation flips the toggle icon, and the new state is announced for accessibility.
     * The banner is shown again only if one was populated and hideInfoBannerWhenCollapsed is on.
     */
    public void expand() {
        subtextHolder.setVisibility(VISIBLE);
        toggleIcon.setRotation(180);
        String contentDescription = getResources().getString(R.string.wp_infection_control_covid_status_row_expanded_ax);
        toggleIcon.setContentDescription(contentDescription);
        announceForAccessibility(contentDescription);
        if (expanded && hideInfoBannerWhenCollapsed) {
            infoBannerHolder.setVisibility(VISIBLE);
        }
    }

    /**
     * The blank title and button text hide those parts, leaving only the text and icon. The style
     * is still applied when a theme is set.
     */
    public void showBanner(String text, BannerStyle bannerStyle){
        showBannerWithButton("", text, "", null, bannerStyle);
    }

    public void showBannerWithButton(String title, String text, String buttonText, OnClickListener listener, BannerStyle bannerStyle){
        showBannerWithLoading(title, text, buttonText, listener, bannerStyle, false);
    }

    public void showBannerWithLoading(String title, String text, String buttonText, OnClickListener listener, BannerStyle bannerStyle, boolean showLoading){
        updateInfoBanner(title, text, buttonText, listener, null, null, bannerStyle, showLoading);
    }

    public void showBannerWithTwoButtons(String title, String text, String buttonText, OnClickListener listener, String buttonText2, OnClickListener listener2, BannerStyle bannerStyle) {
        updateInfoBanner(title, text, buttonText, listener, buttonText2, listener2, bannerStyle, false);
    }

    /**
     * Sets expanded, so later toggles control this banner. For example, with
     * hideInfoBannerWhenCollapsed on and the subtext collapsed, the banner stays GONE until expand
     * shows it. Every blank title, text or button label hides its view, and every non-blank one
     * shows it again, so repeated calls fully replace the previous content.
     */
    public void updateInfoBanner(String title, String text, String buttonText, OnClickListener listener, String buttonText2, OnClickListener listener2, BannerStyle bannerStyle, boolean showLoading) {
        expanded = true;
        if (this.hideInfoBannerWhenCollapsed && subtextHolder.getVisibility() == GONE)
            infoBannerHolder.setVisibility(GONE);
        else
            infoBannerHolder.setVisibility(VISIBLE);

        // The spinner takes the icon's place, so only one of the two is visible.
        if (showLoading) {
            bannerIcon.setVisibility(GONE);
            bannerLoading.setVisibility(VISIBLE);
        } else {
            bannerIcon.setVisibility(VISIBLE);
            bannerLoading.setVisibility(GONE);
        }

        if (StringUtils.isBlank(title))
            bannerTitle.setVisibility(GONE);
        else {
            bannerTitle.setVisibility(VISIBLE);
            bannerTitle.setText(title);
        }

        if (StringUtils.isBlank(text))
            bannerText.setVisibility(GONE);
        else {
            bannerText.setVisibility(VISIBLE);
            bannerText.setText(text);
        }

        if (StringUtils.isBlank(buttonText))
            bannerButtonHolder.setVisibility(GONE);
        else {
            bannerButtonHolder.setVisibility(VISIBLE);
            primaryButton.setText(buttonText);
            primaryButton.setOnClickListener(listener);
        }

        if (StringUtils.isBlank(buttonText2))
            secondaryButton.setVisibility(GONE);
        else {
            secondaryButton.setVisibility(VISIBLE);
            secondaryButton.setText(buttonText2);
            secondaryButton.setOnClickListener(listener2);
        }

        // Without a theme, content and visibility are updated, but button styles, colors and icon
        // keep their earlier or layout values.
        if (theme == null) {
            return;
        }
        primaryButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
        secondaryButton.setStyle(ActionButton.ButtonStyle.TERTIARY);

        // The background is recolored only when it is a GradientDrawable. The icon and its
        // accessibility text change either way.
        Drawable infoBannerDrawable = infoBanner.getBackground();
        GradientDrawable bannerDrawable = null;
        if (infoBannerDrawable instanceof GradientDrawable) {
            bannerDrawable = (GradientDrawable) infoBannerDrawable;
        }
        switch(bannerStyle) {
            case SUCCESS:
                if (bannerDrawable != null) {
                    bannerDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                }
                bannerIcon.setImageResource(R.drawable.success_banner_icon);
                bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
                bannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
                break;
            case WARNING:
                if (bannerDrawable != null) {
                    bannerDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                }
                bannerIcon.setImageResource(R.drawable.warning_banner_icon);
                bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                break;
            case INFORMATIONAL:
            default:
                if (bannerDrawable != null) {
                    bannerDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
                bannerIcon.setImageResource(R.drawable.info_button);
                bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
                bannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                break;
        }
    }

    /**
     * Chooses by the subtext holder's current visibility, not by the expanded field, which only
     * gates the banner.
     */
    public void toggleExpanded () {
        if (subtextHolder.getVisibility() == GONE) {
            expand();
        } else {
            subtextHolder.setVisibility(GONE);
            toggleIcon.setRotation(0);
            String contentDescription = getResources().getString(R.string.wp_infection_control_covid_status_row_collapsed_ax);
            toggleIcon.setContentDescription(contentDescription);
            announceForAccessibility(contentDescription);
            if (expanded && hideInfoBannerWhenCollapsed) {
                infoBannerHolder.setVisibility(GONE);
            }
        }
    }

    /**
     * Replaces everything in the holder, including the default subtext view, so later
     * setStatusDetails text no longer appears there. The row is made expandable.
     */
    public void setCustomSubtext(View view){
        subtextHolder.removeAllViews();
        subtextHolder.addView(view);
        setupClickListeners();
    }

    /**
     * Read when banners are updated or toggled, so it should be set before the first banner call.
     */
    public void setHideInfoBannerWhenCollapsed(boolean hideInfoBannerWhenCollapsed){
        this.hideInfoBannerWhenCollapsed = hideInfoBannerWhenCollapsed;
    }

    /**
     * A null or non-external organization hides the external-data icon. Otherwise, tapping the
     * icon opens the organization info popup for that organization.
     */
    public void setOrg(PEOrganizationInfo org){
        if (org == null || !org.isExternal()) {
            externalDataIcon.setVisibility(GONE);
        } else {
            externalDataIcon.setVisibility(VISIBLE);
            externalDataIcon.setOnClickListener(view -> InfectionControlUtilities.showOrganizationInfoPopup(getContext(), org));
        }
    }

    /**
     * A null theme is ignored and the earlier theme is kept. The stored theme is what
     * updateInfoBanner later uses for banner styling.
     */
    public void setTheme(IPETheme theme) {
        if (theme == null) {
            return;
        }
        this.theme = theme;
        toggleIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

}
