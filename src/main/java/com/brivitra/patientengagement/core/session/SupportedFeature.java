/*
 * Maps feature flags to fixed integer codes and, for six of them, to a long bit value. fromInt
 * scans the constants and falls back to UNKNOWN for codes that have no constant. For example, 29,
 * 31, 42 and 54 are skipped in the list, so fromInt(29) returns UNKNOWN. getFeatureBitValue gives
 * each of the six a distinct single-bit mask and returns -1 for every other feature.
 */
package com.brivitra.patientengagement.core.session;

public enum SupportedFeature {
    UNKNOWN(0),
    SHARE_EVERYWHERE(1),
    MYC3_NOTIFICATION_SETTINGS(2),
    PATIENT_FRIENDLY_NAME(3),
    PATIENT_ENTERED_FLOWSHEETS(4),
    TO_DO(5),
    MYC3_PERSONALIZATION(6),
    MARK_HMTOPIC_COMPLETE(7),
    HAPPY_TOGETHER(8),
    HOME_PAGE(9),
    PROBLEM_LIST(10),
    PROVIDER_PHOTOS(11),
    MYC3_TIMEZONE_CUSTOMIZATION(12),
    HAPPENING_SOON(13),
    TEST_RESULTS(14),
    MOBILE_OPTIMIZED_WEB(15),
    CLINICAL_INFO(16),
    TREATMENT_TEAM(17),
    CARETEAM_SCHEDULING(18),
    ENCOUNTERSPECIFIC_MEDICATIONS(19),
    MO_DIRECT_URL(20),
    NPP_MOBILE_OPTIMIZED_WEB(21),
    EDUCATION(22),
    TWO_FACTOR_OPT_IN(23),
    HM_SCHEDULING(24),
    PATIENT_CREATED_TASK(25),
    TO_DO_PROGRESS(26),
    H2G_ACTIONS(27),
    MYC3_TASK_TYPE_NOTIFICATIONS(28),
    TREATMENT_TEAM_2019(30),
    PANEL_APPOINTMENTS(32),
    MO_MESSAGES(33),
    EXPLORE_MORE_AUDITING(34),
    MO_SHORTCUT_PERSONALIZATION(35),
    COVID_STATUS(36),
    BRANDING_PATHS_LOOKUP(37),
    MO_TO_DO_CHANGE_DETAILS(38),
    TO_DO_PERSISTENT_QUESTIONNAIRES(39),
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(40),
    UPCOMING_ORDERS(41),
    HP_REMOVE_FUN_ICONS(43),
    HOW_TO_VIDEOS(44),
    NPP_BILLING(45),
    MO_PERSONAL_INFORMATION(46),
    LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT(47),
    MO_TO_DO(48),
    MO_IMMUNIZATIONS(49),
    PRELOGIN_COVID_STATUS(50),
    COVID_PDF(51),
    EMMI_EDUCATION(52),
    COVID_REGISTRY_QUERY(53),
    COVID_VACCINE_RECONCILIATION(55),
    COVID_STATUS_ALWAYS_ON(56),
    HOME_PAGE_MENU_AUDIT(57),
    MO_EDUCATION(58),
    COVID_TEST_RESULTS(59),
    COVID_CREDENTIALS_HOW_TO_VIDEO(60);

    /**
     * The integer code passed to the constructor. Codes are unique across the constants, so
     * fromInt can match at most one.
     */
    private final int value;

    SupportedFeature(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * A linear scan over values() in declaration order. For example, fromInt(14) returns
     * TEST_RESULTS, and fromInt(0) matches UNKNOWN directly.
     */
    public static SupportedFeature fromInt(int key) {
        for (SupportedFeature type: values()){
            if (type.getValue() == key) {
                return type;
            }
        }
        // Any code without a constant, including negative ones, collapses to UNKNOWN instead of
        // failing.
        return UNKNOWN;
    }

    /**
     * The six masks are distinct powers of two, so they can be combined with OR and tested with
     * AND without overlapping. For example, 0x8 | 0x20 holds both COVID_STATUS and HAPPY_TOGETHER.
     */
    public long getFeatureBitValue() {
        long returnValue;
        switch (this) {
            case COVID_STATUS:
                returnValue = 0x0000000000000008L;
                break;
            case HAPPY_TOGETHER:
                returnValue = 0x0000000000000020L;
                break;
            case PRELOGIN_COVID_STATUS:
                returnValue = 0x0000000000001000L;
                break;
            case COVID_VACCINE_RECONCILIATION:
                returnValue = 0x0000000000040000L;
                break;
            case COVID_STATUS_ALWAYS_ON:
                returnValue = 0x0000000000080000L;
                break;
            case COVID_TEST_RESULTS:
                returnValue = 0x0000000000100000L;
                break;
            default:
                // -1 marks a feature with no bit. It isn't a power of two, so it never equals any
                // of the masks above.
                returnValue = -1;
        }
        return returnValue;
    }
}
