/*
 * Maps each server context code to the resources that present it and resolves them against an
 * Android Context. Gson reads the codes through @SerializedName, while getValueFromString and
 * getStringFromValue convert them by hand. Each constant stores resource ids, and the getters turn
 * them into text, colours or drawables, treating an id of 0 as absent. That is how None, with
 * nearly every id at 0, gets empty text or default colours. Some wording switches to a proxy
 * variant that names the patient being viewed.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

/**
 * The kind of "Now" context a patient is in, as the server names it in the patient's
 * NowContextID and in the GetCurrentContext response. Each context carries its own wording,
 * icons, colours and header animations. None stands for the patient-wide (non-encounter) scope.
 */
public enum NowContextID {
    /**
     * All of None's text, animation and colour ids are 0. Its text getters therefore return empty
     * text or null, its animations are 0 and its header colour is the default. Only its icon and
     * tab name are real resources.
     */
    @SerializedName("NONE")
    None("NONE", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            R.drawable.wp_now_icon_missing, R.string.wp_now_tab_patient),

    /**
     * Argument order must match the constructor: server code, eight strings, two raw animations,
     * one colour, the icon, then the tab name.
     */
    @SerializedName("INPATIENT")
    Inpatient("INPATIENT",
            R.string.wp_now_context_inpatient_short_description,
            R.string.wp_now_context_inpatient_short_description_proxy,
            R.string.wp_now_context_inpatient_activity_header,
            R.string.wp_now_context_inpatient_activity_header_proxy,
            R.string.wp_now_context_inpatient_other_activity_list_title,
            R.string.wp_now_context_inpatient_start_date_label,
            R.string.wp_now_context_inpatient_end_date_label,
            R.string.wp_now_context_inpatient_generic_error,
            R.raw.wp_now_inpatient_header_background,
            R.raw.wp_now_inpatient_welcome_header,
            R.color.wp_now_inpatient_header_background,
            R.drawable.wp_now_icon_inpatient, R.string.wp_now_tab_inpatient),

    @SerializedName("ED")
    Emergency("ED",
            R.string.wp_now_context_emergency_short_description,
            R.string.wp_now_context_emergency_short_description_proxy,
            R.string.wp_now_context_emergency_activity_header,
            R.string.wp_now_context_emergency_activity_header_proxy,
            R.string.wp_now_context_emergency_other_activity_list_title,
            R.string.wp_now_context_emergency_start_date_label,
            R.string.wp_now_context_emergency_end_date_label,
            R.string.wp_now_context_emergency_generic_error,
            R.raw.wp_now_emergency_header_background,
            R.raw.wp_now_emergency_welcome_header,
            R.color.wp_now_emergency_header_background,
            R.drawable.wp_now_icon_emergency, R.string.wp_now_tab_emergency);

    /**
     * The code the server sends. It is also the lookup key and the value of uniqueIdentifier, so
     * changing it breaks both parsing and stored preference keys.
     */
    private final String serverValue;
    @StringRes private final int shortDescription;
    @StringRes private final int shortDescriptionProxy;
    @StringRes private final int activityHeader;
    @StringRes private final int activityHeaderProxy;
    @StringRes private final int otherActivityListTitle;
    @StringRes private final int startDateLabel;
    @StringRes private final int endDateLabel;
    @StringRes private final int genericErrorMessage;
    @RawRes private final int headerBackgroundAnimation;
    @RawRes private final int welcomeHeaderAnimation;
    /**
     * A colour resource id, not a colour value; 0 selects the default header colour.
     */
    private final int headerBackgroundColor;
    @DrawableRes private final int icon;
    @StringRes private final int tabName;

    NowContextID(String serverValue, int shortDescription, int shortDescriptionProxy, int activityHeader,
                 int activityHeaderProxy, int otherActivityListTitle, int startDateLabel, int endDateLabel,
                 int genericErrorMessage, int headerBackgroundAnimation, int welcomeHeaderAnimation,
                 int headerBackgroundColor, int icon, int tabName) {
        this.serverValue = serverValue;
        this.shortDescription = shortDescription;
        this.shortDescriptionProxy = shortDescriptionProxy;
        this.activityHeader = activityHeader;
        this.activityHeaderProxy = activityHeaderProxy;
        this.otherActivityListTitle = otherActivityListTitle;
        this.startDateLabel = startDateLabel;
        this.endDateLabel = endDateLabel;
        this.genericErrorMessage = genericErrorMessage;
        this.headerBackgroundAnimation = headerBackgroundAnimation;
        this.welcomeHeaderAnimation = welcomeHeaderAnimation;
        this.headerBackgroundColor = headerBackgroundColor;
        this.icon = icon;
        this.tabName = tabName;
    }

    /**
     * Case-insensitive lookup of the server's value (also accepts the constant's name).
     *
     * @return the matching context, or null for a blank or unknown value
     */
    public static NowContextID getValueFromString(String value) {
        // Blank input is rejected first, so the trim below only runs on real text.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String trimmed = value.trim();
        for (NowContextID id : values()) {
            // Matches either the server code or the constant's name, ignoring case and surrounding
            // spaces. " ed " and "emergency" both give Emergency, and "none" gives None.
            if (id.serverValue.equalsIgnoreCase(trimmed) || id.name().equalsIgnoreCase(trimmed)) {
                return id;
            }
        }
        return null;
    }

    public static String getStringFromValue(NowContextID id) {
        // The inverse of getValueFromString; null maps to null rather than to None's code.
        return id != null ? id.serverValue : null;
    }

    /**
     * A stable key for this context, used in stored preference keys.
     */
    public String uniqueIdentifier() {
        return serverValue;
    }

    private static boolean isProxy(PatientContext patientContext) {
        // A context whose patient has been changed counts as viewing someone else, which selects
        // the proxy wording.
        return patientContext != null && patientContext.isPatientChanged();
    }

    private static String getProxyName(Context context, PatientContext patientContext) {
        IPEPatient patient = patientContext != null ? patientContext.getPatient() : null;
        // The Context argument is unused. A missing patient gives an empty name, which makes the
        // caller fall back to the non-proxy string.
        return patient != null ? patient.getNickname() : "";
    }

    private CharSequence getPersonalizedString(Context context, PatientContext patientContext, int ownRes, int proxyRes) {
        // Without a Context or an id for the user's own wording, as for None, nothing can be
        // resolved, so the result is empty text.
        if (context == null || ownRes == 0) {
            return "";
        }
        // Proxy wording needs three things: a changed patient, a proxy string id and a non-blank
        // nickname, which fills the string's format argument. If any one is missing, the plain
        // wording is returned instead.
        if (isProxy(patientContext) && proxyRes != 0) {
            String name = getProxyName(context, patientContext);
            if (!StringUtils.isBlank(name)) {
                return context.getString(proxyRes, name);
            }
        }
        return context.getString(ownRes);
    }

    /**
     * A short title for the context, such as "Your Hospital Stay" (or the proxied patient's).
     */
    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        return getPersonalizedString(context, patientContext, shortDescription, shortDescriptionProxy);
    }

    /**
     * The header shown above the list of activities.
     */
    public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
        return getPersonalizedString(context, patientContext, activityHeader, activityHeaderProxy);
    }

    /**
     * The title under which this context is listed among a patient's other activities.
     */
    public CharSequence getOtherActivityListTitle(Context context) {
        // Unlike the other text getters, a missing title gives null rather than empty text.
        if (context == null || otherActivityListTitle == 0) {
            return null;
        }
        return context.getString(otherActivityListTitle);
    }

    /**
     * @param accessible true for the wording read out by screen readers (the same words here)
     */
    public CharSequence getStartDateLabel(Context context, boolean accessible) {
        return getDateLabel(context, startDateLabel, accessible);
    }

    public CharSequence getEndDateLabel(Context context, boolean accessible) {
        return getDateLabel(context, endDateLabel, accessible);
    }

    private static CharSequence getDateLabel(Context context, int res, boolean accessible) {
        // Returns empty text for a missing Context or an id of 0, as for None.
        if (context == null || res == 0) {
            return "";
        }
        return context.getString(res);
    }

    /**
     * The string shown when this context's information could not be loaded, 0 for none.
     */
    @StringRes
    public int getGenericErrorMessage() {
        // 0 for None, which Resources.getString would reject, so callers check it before
        // resolving.
        return genericErrorMessage;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    @DrawableRes
    public int getHeaderIcon() {
        // The header icon is the same resource as getIcon for every constant.
        return icon;
    }

    @DrawableRes
    public int getStartDateIcon() {
        // The start and end date icons are shared by all contexts rather than stored per constant.
        return R.drawable.wp_now_icon_start_date;
    }

    @DrawableRes
    public int getEndDateIcon() {
        return R.drawable.wp_now_icon_end_date;
    }

    @RawRes
    public int getHeaderBackgroundAnimation() {
        return headerBackgroundAnimation;
    }

    @RawRes
    public int getWelcomeHeaderAnimation() {
        return welcomeHeaderAnimation;
    }

    @ColorInt
    public int getHeaderBackgroundColor(Context context) {
        // A null Context gives 0. A Context paired with a colour id of 0, as for None, gives the
        // default header colour.
        if (context == null || headerBackgroundColor == 0) {
            return context != null ? context.getColor(R.color.wp_now_default_header_background) : 0;
        }
        return context.getColor(headerBackgroundColor);
    }

    @ColorInt
    public int getItemFeedHeaderTextColor(Context context) {
        // This text colour and the images below are the same for every context; the Context-taking
        // getters return 0 or null without one.
        return context != null ? context.getColor(R.color.wp_now_header_text) : 0;
    }

    public Drawable getItemFeedHeaderBackgroundImage(Context context) {
        return context != null ? context.getDrawable(R.drawable.wp_now_header_background_image) : null;
    }

    @DrawableRes
    public int getItemFeedStartBackgroundImage() {
        return R.drawable.wp_now_header_start_background;
    }

    @DrawableRes
    public int getItemFeedEndBackgroundImage() {
        return R.drawable.wp_now_header_end_background;
    }

    @DrawableRes
    public int getFooterImageLeft() {
        return R.drawable.wp_now_footer_image_left;
    }

    @DrawableRes
    public int getFooterImageRight() {
        return R.drawable.wp_now_footer_image_right;
    }

    /**
     * The label of this context's tab in the switcher (None is the patient-wide tab).
     */
    @StringRes
    public int getTabName(MyChartNowFeatureType featureType) {
        // featureType is accepted but unused; the label depends only on the constant.
        return tabName;
    }

    /**
     * The icon of this context's tab in the switcher. The patient-wide tab shows the feature's own
     * icon.
     */
    @DrawableRes
    public int getTabIcon(MyChartNowFeatureType featureType) {
        // None shows the feature type's own icon, or the missing-icon drawable when no feature
        // type is given. Every other constant shows its stored icon.
        if (this == None) {
            return featureType != null ? featureType.getIcon() : R.drawable.wp_now_icon_missing;
        }
        return icon;
    }
}
