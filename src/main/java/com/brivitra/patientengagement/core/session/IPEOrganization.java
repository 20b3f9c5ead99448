/*
 * Describes what the session needs from an organization. Its identifier is the key ContextProvider
 * matches on. The interface also covers display strings (including keyed custom strings), an image
 * and a logo delivered asynchronously through a listener, the theme, available tabs and feature
 * support. The default methods only forward to the abstract ones.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.ArrayList;
import java.util.Map;

public interface IPEOrganization {
    /**
     * Keys for getCustomString and formatCustomString. Each constant selects one
     * organization-specific string.
     */
    enum OrganizationCustomString {
         SHARE_EVERYWHERE_ADDITIONAL_TEXT, SHARE_EVERYWHERE, TEST_RESULTS_PRE_TEXT, TEST_RESULTS_POST_TEXT, LIST_SEPARATOR_PRIMARY,
            MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT, MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT, TEST_RESULTS, MEDICATIONS, QUESTIONNAIRES, PREVENTIVE_CARE, EVISIT_NAME,
            MyDocuments, TODO, PREGNANCY_HUB, MESSAGES, SHARE_MY_RECORD, SWITCH_PATIENTS, SELECT_PATIENT_TO_VIEW, SELECT_PATIENT_TO_VIEW_ACCESSIBILITY, EMERGENCY_PHONE_NUMBER,
            COVID_SCREENING_STATUS_LOW_RISK, COVID_SCREENING_STATUS_MEDIUM_RISK, COVID_SCREENING_STATUS_HIGH_RISK,
            COVID_PAST_SCREENING_STATUS_LOW_RISK,COVID_PAST_SCREENING_STATUS_MEDIUM_RISK, COVID_PAST_SCREENING_STATUS_HIGH_RISK, COVID_ACTIVITY_TITLE;
    }

    /**
     * ContextProvider compares this value with the ids stored in contexts, so it must stay stable
     * while the organization is held.
     */
    String getIdentifier();
    String getCustomString(Context context, OrganizationCustomString key);
    /**
     * Works like getCustomString for the same key, but also takes a map of additional elements
     * used in formatting.
     */
    String formatCustomString(Context context, OrganizationCustomString key, Map<String, String> additionalElements);
    String getName();
    String getDisplayName();
    String getAddress();
    boolean isActive();
    void loadImage(Context context, IImageLoaderListener imageLoaderListener);
    IPETheme getTheme();
    String getHelpUrl();
    boolean isBrandingAvailable(Context context);
    ArrayList<String> getAvailableTabs();
    void loadLogo(Context context, IImageLoaderListener imageLoaderListener, boolean showLoadingIfNeeded);
    /**
     * isFeatureAvailable forwards here, so implementations only need to answer this method.
     */
    boolean supportsFeature(SupportedFeature feature);

    /**
     * The name of the organization's MyChart website, sent to the server with each request.
     */
    String getWebsiteName();

    /**
     * Other names under which callers read the same values.
     */
    default IPETheme getBrandingTheme() {
        return getTheme();
    }

    default String getOrganizationName() {
        return getName();
    }

    default boolean isFeatureAvailable(SupportedFeature feature) {
        return supportsFeature(feature);
    }
}
