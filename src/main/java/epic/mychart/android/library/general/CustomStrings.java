/*
 * Resolves display text for each StringType: a custom value is looked up in a static two-level map
 * (organization key, then normalized string key), and the enum's default Android string resource
 * is the fallback. getFormattedString chains that lookup into replaceTokens, which fills @name@
 * placeholders. All state is static and shared: the organization key set by setOrganizationKey
 * picks which inner map getCurrentStrings returns. It also picks the map that getStringsForKey
 * returns for a null or empty key. Call setOrganizationKey before storing or reading strings, or
 * they land under whatever key was current.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores organization-provided strings, grouped by organization key.
 */
public final class CustomStrings {

    /**
     * Outer map from organization key to that organization's strings; each inner map goes from
     * normalized string key to custom text. Inner maps are created on demand by getStringsForKey
     * and are handed out directly, so callers that write into them change what lookupString later
     * finds.
     */
    private static final Map<String, Map<String, String>> stringsByKey = new HashMap<>();

    /**
     * Stays null until setOrganizationKey runs; while it is null, getCurrentStrings reads and
     * creates the inner map stored under the null key, which HashMap permits.
     */
    private static String organizationKey;

    /**
     * Returns a string with the tokens replaced by the specified values.
     */
    public static String replaceTokens(String string, Map<String, String> tokens) {
        // A null input yields an empty string instead of null, so getFormattedString returns ""
        // when lookupString finds no custom value and the type has no default resource.
        if (string == null) {
            return "";
        }
        // Each token name is wrapped in at signs before searching; for example, tokens {"name":
        // "Ann"} turn "Hi @name@, bye @name@" into "Hi Ann, bye Ann". Entries are applied one
        // after another in the map's iteration order, so a replacement value that itself contains
        // another @key@ may or may not be replaced, depending on that order.
        for (String key : tokens.keySet()) {
            String searchKey = "@" + key + "@";
            if (string.contains(searchKey)) {
                // String.replace substitutes every literal occurrence, with no regex handling. A
                // null value for a key that appears in the string makes it throw
                // NullPointerException.
                string = string.replace(searchKey, tokens.get(key));
            }
        }
        return string;
    }

    /**
     * Looks up the specified string, falling back to its default resource when no custom value is set.
     */
    public static String lookupString(Context context, StringType type) {
        // A null type returns null rather than an empty string, unlike replaceTokens.
        if (type == null) {
            return null;
        }

        // The enum's XML key goes through StringUtilities.normalize before lookup, so a custom
        // entry is found only if it was stored under the same normalized form.
        String key = StringUtilities.normalize(type.key());
        String string = null;

        // The custom map is consulted only for a non-empty normalized key. Calling
        // getCurrentStrings here creates and stores an empty map for the current organization if
        // none exists yet.
        if (!StringUtilities.isNullOrEmpty(key) && getCurrentStrings().containsKey(key)) {
            string = getCurrentStrings().get(key);
        }
        // A custom value that is null or empty counts as unset and falls through to the default
        // resource. A defaultRes of 0 means the type has no default, so for example
        // ECHECKIN_COMPLETE_DETAILS with no custom entry returns null, or the empty custom string
        // if one was stored.
        if (StringUtils.isNullOrEmpty(string) && type.defaultRes() != 0) {
            string = context.getString(type.defaultRes());
        }

        return string;
    }

    /**
     * Looks up a formatted string
     */
    public static String getFormattedString(Context context, StringType type, Map<String, String> tokens) {
        // Because replaceTokens maps null to "", this never returns null, even when lookupString
        // does.
        return replaceTokens(lookupString(context, type), tokens);
    }

    public static String getOrganizationKey() {
        return organizationKey;
    }

    public static Map<String, String> getCurrentStrings() {
        // Passes the current organization key; if that key is null or empty, getStringsForKey
        // falls back to organizationKey anyway, so both paths land on the same map.
        return getStringsForKey(organizationKey);
    }

    /**
     * A null or empty argument selects the current organization. The returned map is the stored
     * instance, created and registered here if absent, so it is never null. Writes to it become
     * visible to lookupString.
     */
    public static Map<String, String> getStringsForKey(String key) {
        if (StringUtilities.isNullOrEmpty(key))
            key = organizationKey;
        if (!stringsByKey.containsKey(key))
            stringsByKey.put(key, new HashMap<String, String>());
        return stringsByKey.get(key);
    }

    public static void clearAll() {
        // Each inner map is emptied before the outer map is cleared, so references earlier
        // returned by getStringsForKey also end up empty. organizationKey is not reset.
        for (String key : stringsByKey.keySet()) {
            Map<String, String> strings = stringsByKey.get(key);
            strings.clear();
        }
        stringsByKey.clear();
    }

    /**
     * Sets the organization key.
     */
    public static void setOrganizationKey(String key) {
        // Switching keys does not move or clear any strings; later lookups simply read the map
        // stored under the new key, starting empty if none exists.
        organizationKey = key;
    }

    /**
     * Container for enums which represent various localizable strings that can be overridden by a custom string from the organization.
     */
    public enum StringType {
        /**
         * Each constant carries a default string resource id (0 for none), the XML key looked up
         * in the organization's custom map, and optionally an OrganizationCustomString that
         * getStringType can map back to it. Several constants share a default resource but differ
         * in XML key; MED_ADVICE_TITLE and CUST_SVC_TITLE both default to wp_compose_title.
         */
        TEST_RESULTS_TITLE(R.string.wp_testresults_title, "TestResults", IPEOrganization.OrganizationCustomString.TEST_RESULTS),
        MESSAGES_TITLE(R.string.wp_messages_component_title, "Messages", IPEOrganization.OrganizationCustomString.MESSAGES),
        APPOINTMENTS_TITLE(R.string.wp_appointments_title, "Appointments"),
        SCHEDULING_TITLE(R.string.wp_scheduling_title, "Scheduling"),
        MED_ADVICE_TITLE(R.string.wp_compose_title, "MedicalAdvice"),
        CUST_SVC_TITLE(R.string.wp_compose_title, "CustomerService"),
        MED_ADVICE_TYPE(R.string.wp_message_type_medadvice, "MedicalAdviceType"),
        CUST_SVC_TYPE(R.string.wp_message_type_custsvc, "CustomerServiceType"),
        HEALTH_ADVISORIES_TITLE(R.string.wp_healthadvisories_title, "HealthAdvisories"),
        /**
         * Shares the XML key "PreventiveCare" with PREVENTIVE_CARE further down, so both resolve
         * to the same custom text. Only PREVENTIVE_CARE carries an OrganizationCustomString, so
         * getStringType maps to that constant.
         */
        PREVENTIVE_CARE_TITLE(R.string.wp_preventivecare_title, "PreventiveCare"),
        HEALTH_SUMMARY_TITLE(R.string.wp_healthsummary_title, "HealthSummary"),
        MEDICATIONS_TITLE(R.string.wp_medications_title, "Medications", IPEOrganization.OrganizationCustomString.MEDICATIONS),
        MEDICAL_ADVICE_HEADER(R.string.wp_compose_medicaladviceheader, "MedicalAdviceHeader"),
        CUSTOMER_SERVICE_HEADER(R.string.wp_compose_customerserviceheader, "CustomerServiceHeader"),
        DOCTORS_COMMENT_HEADER(R.string.wp_testdetail_commenttitle, "DoctorsCommentHeader"),
        RX_REFILL_LIST_HEADER(R.string.wp_medicationrefill_listTitle, "RxRefillListHeader"),
        RX_REFILL_DETAILS_HEADER(R.string.wp_medicationrefill_title, "RxRefillDetailsHeader"),
        RX_REFILL_ERROR_ADMITTED(R.string.wp_medications_refillMessageAdmitted, "RxRefillErrorAdmitted"),
        RX_REFILL_LIST_EMPTY_MESSAGE(R.string.wp_medicationrefill_listEmpty, "RxRefillListEmptyMessage"),
        RX_REFILL_BUTTON_TEXT_ENABLED(R.string.wp_medicationrefill_refillButtonTextEnabled, "RxRefillButtonTextEnabled"),
        RX_REFILL_BUTTON_TEXT_DISABLED(R.string.wp_medicationrefill_refillButtonTextDisabled, "RxRefillButtonTextDisabled"),
        RX_REFILL_BUTTON_TEXT_DISABLED_ADMITTED(R.string.wp_medicationrefill_refillButtonTextAdmitted, "RxRefillButtonTextDisabledAdmitted"),
        RX_REFILL_NO_AVAILABLE_PHARMACIES(R.string.wp_medications_no_pharmacies_error, "RxRefillNoAvailablePharmacies"),
        RX_REFILL_BUTTON_DESCRIPTION_SINGLE(R.string.wp_medications_refillbuttondescriptionsingle, "RxRefillButtonDescriptionSingle"),
        RX_REFILL_BUTTON_DESCRIPTION(R.string.wp_medications_refillbuttondescription, "RxRefillButtonDescription"),
        RX_REFILL_BODY_NO_REFILLS_REMAINING(R.string.wp_medicationbody_no_refills_remaining, "RxRefillBodyNoRefillsRemaining"),
        RX_REFILL_BODY_ONE_REFILL_REMAINING(R.string.wp_medicationbody_1_refill_remaining, "RxRefillBodyOneRefillRemaining"),
        RX_REFILL_BODY_MULTIPLE_REFILL_REMAINING(R.string.wp_medicationbody_n_refills_remaining, "RxRefillBodyMultipleRefillRemaining"),
        RX_REFILL_BODY_REFILL_PREFIX(R.string.wp_medicationbody_refill_prefix, "RxRefillBodyRefillPrefix"),
        RX_REFILL_REQUEST_SUCCESS(R.string.wp_medications_refill_success_message, "RxRefillRequestSuccess"),
        RX_REFILL_BILLING_MEDICATION_LABEL(R.string.wp_medicationrefill_refillMedsLabel, "RxRefillBillingMedicationLabel"),
        RX_REFILL_BILLING_RENEW_LABEL(R.string.wp_medicationrefill_renewMedsLabel, "RxRefillBillingRenewLabel"),
        RX_REFILL_BILLING_PAYMENT_TITLE(R.string.wp_billing_medrefillpaymentselectiontitle, "RxRefillBillingPaymentTitle"),
        RX_REFILL_DUE_ALERT_PATIENT_SINGLE(R.string.wp_alert_rxrefilldue_single, "RxRefillDueAlertPatientSingle"),
        RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE(R.string.wp_alert_rxrefilldue_multiple, "RxRefillDueAlertPatientMultiple"),
        RX_REFILL_DUE_ALERT_PROXY_SINGLE(R.string.wp_alert_rxrefilldue_proxy_single, "RxRefillDueAlertProxySingle"),
        RX_REFILL_DUE_ALERT_PROXY_MULTIPLE(R.string.wp_alert_rxrefilldue_proxy_multiple, "RxRefillDueAlertProxyMultiple"),
        // Appointment Details
        SCHEDULE_REASON_FOR_VISIT_NOTE(R.string.wp_reasonforvisit_instructions, "ScheduleReasonForVisitNote"),
        SCHEDULE_HEADER(R.string.wp_scheduling_preslotheader, "ScheduleHeader"),
        // List Separators
        LIST_SEPARATOR_PRIMARY(R.string.wp_general_listseparatorprimary, "ListSeparatorPrimary", IPEOrganization.OrganizationCustomString.LIST_SEPARATOR_PRIMARY),
        LIST_SEPARATOR_SECONDARY(R.string.wp_general_listseparatorsecondary, "ListSeparatorSecondary"),
        PCP_INDICATOR(R.string.wp_general_pcp, "PCPIndicator"),
        BILLING_TITLE(R.string.wp_billing_title_shared, "Billing"),
        //Login
        LOGIN_USERNAME_HINT(R.string.wp_login_username, ""),
        LOGIN_PASSWORD_HINT(R.string.wp_login_password, ""),
        // eCheckIn
        ECHECKIN(R.string.wp_appointments_default_echeckin_name, "eCheckInName"),
        /**
         * Same default resource as ECHECKIN, so the two read the same unless an organization
         * supplies a custom value under one of their distinct keys.
         */
        ED_SELF_REGISTRATION(R.string.wp_appointments_default_echeckin_name, "EDSelfRegistration"),
        ECHECKIN_FOR_INPATIENT(R.string.wp_appointments_echeckin_name_inpatient, "eCheckInNameForInpatient"),
        ECHECKIN_COMPLETE(R.string.wp_futureappointment_checkinonline_title_complete, "eCheckInComplete"),
        /**
         * A zero default resource means lookupString never calls context.getString for this type;
         * it can only produce a custom value, or null when none is set.
         */
        ECHECKIN_COMPLETE_DETAILS(0, "eCheckInCompleteDetails"),
        INPATIENT_ECHECKIN_COMPLETE(R.string.wp_futureappointment_checkinonline_title_complete, "InpatientEcheckInComplete"),
        //Questionnaires
        QUESTIONNAIRES(R.string.wp_questionnaires_title, "Questionnaires", IPEOrganization.OrganizationCustomString.QUESTIONNAIRES),
        // Preventive Care
        PREVENTIVE_CARE(R.string.wp_preventivecare_title, "PreventiveCare", IPEOrganization.OrganizationCustomString.PREVENTIVE_CARE),
        // Pregnancy Overview
        PREGNANCY_HUB_TITLE(R.string.wp_pregnancyhub_title, "PregnancyHub", IPEOrganization.OrganizationCustomString.PREGNANCY_HUB),
        APPOINTMENT_CONFIRM_DETAILS(R.string.wp_future_appointment_not_confirmed_detail_message, "AppointmentConfirmDetails"),
        INSURANCE_TITLE(R.string.wp_insurance_main_activity, "Insurance"),
        // Scheduling
        RESCHEDULE_INSTRUCTIONS(0, "RescheduleInstructions"),
        // AVS
        AVS_PDF_WARNING_HEADER(R.string.wp_avs_pdf_warning_header, "AvsPdfWarningHeader"),
        // Quick Scheduling
        QUICK_SCHEDULE_TITLE(R.string.wp_scheduling_quickschedule_title, "QuickSchedule"),
        // eVisit
        EVISIT_TITLE(R.string.wp_evisit_title, "EVisitName", IPEOrganization.OrganizationCustomString.EVISIT_NAME),
        PATIENT_ESTIMATES(R.string.wp_patient_estimates_title, "Estimates"),
        TODO_TITLE(R.string.wp_todo_title, "ToDo", IPEOrganization.OrganizationCustomString.TODO),
        EXPIRED_PASSWORD_TITLE(R.string.wp_settings_password_expiry_title, "ExpiredPasswordTitle"),
        PASSWORD_RESET_TITLE(R.string.wp_settings_password_change_title, "PasswordResetTitle"),
        PASSWORD_REQUIREMENTS(R.string.wp_settings_password_change_requirements, "PasswordRequirements"),
        // Share Everywhere
        SHARE_EVERYWHERE_TITLE(R.string.wp_share_everywhere_title, "ShareEverywhere", IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE),
        // Symptom Checker
        SYMPTOM_CHECKER_TITLE(R.string.wp_symptom_checker_title, "SymptomChecker"),
        // Test Results
        TEST_RESULTS_PRE_TEXT(0, "TestResultsPreText", IPEOrganization.OrganizationCustomString.TEST_RESULTS_PRE_TEXT),
        TEST_RESULTS_POST_TEXT(0, "TestResultsPostText", IPEOrganization.OrganizationCustomString.TEST_RESULTS_POST_TEXT),
        // Track My Health
        TRACK_MY_HEALTH_TITLE(R.string.wp_track_my_health_title, "TrackMyHealth"),
        ADD_FLOWSHEET_READINGS_TITLE(R.string.wp_flowsheet_add_readings, "AddFlowsheetReadings"),
        TRACK_MY_HEALTH_HEADER(0, "TrackMyHealthHeader"),
        ACCOUNT_SETTINGS_TITLE(R.string.wp_device_title, "Settings"),
        LETTERS_TITLE(R.string.wp_letters_title, "Letters"),
        ON_MY_WAY_TITLE(R.string.wp_onmyway_title, "OnMyWay"),
        PREMIUM_BILLING(R.string.wp_premium_billing_default_title, "PremiumBilling"),
        SHARE_EVERYWHERE_DISCLAIMER(0, "ShareEverywhereAdditionalText", IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE_ADDITIONAL_TEXT),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT(0, "MedicationsHospitalAdmissionBannerText", IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT(0, "MedicationsHospitalAdmissionBannerProxyText", IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT),
        TEST_RESULT_DETAIL_FDI_ROW_BODY(R.string.wp_testdetail_fdi_row_body, "TestResultDetailFDIRowBody"),
        ABNORMAL_FLOWSHEET_READING_ALERT(R.string.wp_flowsheet_value_abnormal, "AbnormalFlowsheetReadingAlertText"),
        EDUCATION_TITLE(R.string.wp_education_title, "Education"),
        DOCUMENT_CENTER_TITLE(R.string.wp_document_center_default_title, "DocumentCenter"),
        NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE(R.string.wp_appointment_not_allowed_to_join_video_message, "NotAllowedToJoinVideoVisitMessage"),
        CANNOT_JOIN_VIDEO_VISIT_MESSAGE(R.string.wp_appointment_cannot_join_video_visit_message, "CannotJoinVideoVisitMessage"),
        DIRECT_CANCEL_WORKFLOW_PRE_TEXT(0, "DirectCancelWorkflowPreText"),
        PERSONALIZE_PHOTO_DISCLAIMER(0, "PersonalizePhotoDisclaimer"),
        EMERGENCY_PHONE_NUMBER(0, "EmergencyPhoneNumber", IPEOrganization.OrganizationCustomString.EMERGENCY_PHONE_NUMBER),
        SHARE_MY_RECORD_TITLE(R.string.wp_sharemyrecord_default_title, "ShareMyRecord", IPEOrganization.OrganizationCustomString.SHARE_MY_RECORD),
        // Covid
        COVID_SCREENING_STATUS_LOW_RISK(R.string.wp_infection_control_covid_screening_status_screened_low_risk, "CovidScreeningStatusLowRisk", IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_LOW_RISK),
        /**
         * Defaults to the same resource as COVID_SCREENING_STATUS_HIGH_RISK, so the two show
         * identical text unless a custom string is provided for one of them.
         */
        COVID_SCREENING_STATUS_MEDIUM_RISK(R.string.wp_infection_control_covid_screening_status_screened_high_risk, "CovidScreeningStatusMediumRisk", IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_MEDIUM_RISK),
        COVID_SCREENING_STATUS_HIGH_RISK(R.string.wp_infection_control_covid_screening_status_screened_high_risk, "CovidScreeningStatusHighRisk", IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_HIGH_RISK),
        COVID_PAST_SCREENING_STATUS_LOW_RISK(R.string.wp_infection_control_covid_hx_screening_low_risk, "CovidPastScreeningStatusLowRisk", IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_LOW_RISK),
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK(R.string.wp_infection_control_covid_hx_screening_high_risk, "CovidPastScreeningStatusMediumRisk", IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_MEDIUM_RISK),
        COVID_PAST_SCREENING_STATUS_HIGH_RISK(R.string.wp_infection_control_covid_hx_screening_high_risk, "CovidPastScreeningStatusHighRisk", IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_HIGH_RISK),
        COVID_ACTIVITY_TITLE(R.string.wp_springboard_covid_activity_title, "CovidStatus", IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE),
        //Proxy, Dependent Access and Minor Patients
        SWITCH_PATIENTS(R.string.wp_home_header_switch_patients, "SwitchPatients", IPEOrganization.OrganizationCustomString.SWITCH_PATIENTS),
        CHOOSE_DEFAULT_PATIENT(R.string.wp_account_settings_choose_default_person_setting_title_patient, "ChooseDefaultPatient"),
        CHANGE_DEFAULT_PATIENT(R.string.wp_account_settings_change_default_person_setting_title_patient, "ChangeDefaultPatient"),
        NO_PATIENT_ACCESS(R.string.wp_login_alert_no_access, "NoPatientAccess"),
        GRANTED_PATIENT_ACCESS(R.string.wp_login_proxy_disclaimer_alert, "GrantedPatientAccess"),
        SELECT_PATIENT_TO_VIEW(R.string.wp_home_header_select_a_patient, "SelectPatientToView", IPEOrganization.OrganizationCustomString.SELECT_PATIENT_TO_VIEW),
        SELECT_PATIENT_TO_VIEW_ACCESSIBILITY(R.string.wp_homepage_accessibility_select_patient_or_cancel, "SelectPatientToViewAccessibility", IPEOrganization.OrganizationCustomString.SELECT_PATIENT_TO_VIEW_ACCESSIBILITY);

        /**
         * Null for constants built with the two-argument constructor.
         */
        private final IPEOrganization.OrganizationCustomString _customString;

        /**
         * Zero signals no fallback resource; lookupString checks for it before calling
         * context.getString.
         */
        private final int _defaultRes;

        /**
         * Normalized by lookupString before it is used as a key into the current organization's
         * map.
         */
        private final String _xmlKey;

        StringType(int defaultRes, String xmlKey) {
            this._xmlKey = xmlKey;
            this._defaultRes = defaultRes;
            this._customString = null;
        }

        StringType(int defaultRes, String xmlKey, IPEOrganization.OrganizationCustomString customString) {
            this._xmlKey = xmlKey;
            this._defaultRes = defaultRes;
            this._customString = customString;
        }

        /**
         * Scans constants in declaration order and returns the first whose linked
         * OrganizationCustomString is the same reference; null if none matches. Passing null
         * matches the first constant without a link, which is APPOINTMENTS_TITLE, since
         * TEST_RESULTS_TITLE and MESSAGES_TITLE both carry one.
         */
        public static StringType getStringType(IPEOrganization.OrganizationCustomString oCustomString) {
            for (StringType customString : values()) {
                if (customString._customString == oCustomString) {
                    return customString;
                }
            }
            return null;
        }

        /**
         * Package-private accessor read by lookupString to decide on the resource fallback.
         */
        int defaultRes() {
            return _defaultRes;
        }

        /**
         * Package-private accessor returning the raw, unnormalized XML key.
         */
        String key() {
            return _xmlKey;
        }
    }

    /**
     * Returns exactly what lookupString returns, including its null result for a null type.
     */
    public static String getString(Context context, StringType type) {
        return lookupString(context, type);
    }

    /**
     * Despite the name, also falls back to the default resource when no custom value exists,
     * because it is the same call as getString.
     */
    public static String getCustomString(Context context, StringType type) {
        return lookupString(context, type);
    }
}
