/*
 * Holds integer identifiers for quantity-dependent string resources, one public static final int
 * per resource name. Other code passes them, together with a count, to lookups such as
 * Resources.getQuantityString, and the count picks the singular or plural wording. Nothing is
 * computed at run time. The class keeps no state beyond these constants and is never instantiated.
 */
package epic.mychart.android.library;

/**
 * Being final with only a private constructor, the class works purely as a namespace. Callers read
 * its fields statically, for example R$plurals.wp_login_wrong_passcode_attempts, and never create
 * or extend an instance.
 */
public final class R$plurals {
    /**
     * Every value in this class shares the high 16 bits 0x7f0f, and the low 16 bits count up from
     * zero. This field takes 0x0000 and the next one takes 0x0001.
     */
    public static final int mtrl_badge_content_description = 0x7f0f0000;
    /**
     * These fields are compile-time constant variables (static final int set from a literal), so
     * javac copies their values into each class that uses them. If a value changes here, any
     * dependent class that is not recompiled keeps using the old number.
     */
    public static final int wp_alert_billingautopayerror = 0x7f0f0001;
    public static final int wp_alert_billingbalancedue = 0x7f0f0002;
    public static final int wp_alert_billingbalancedue_overdue = 0x7f0f0003;
    public static final int wp_alert_healthadvisory = 0x7f0f0004;
    /**
     * Names that differ only by a suffix such as _2010, _pt or _pt_2010 are separate resources
     * with separate IDs. Choosing among them happens wherever the ID is used, not in this class.
     */
    public static final int wp_alert_healthadvisory_2010 = 0x7f0f0005;
    public static final int wp_alert_healthadvisory_pt = 0x7f0f0006;
    public static final int wp_alert_healthadvisory_pt_2010 = 0x7f0f0007;
    public static final int wp_alert_inpatientlabs = 0x7f0f0008;
    public static final int wp_alert_inpatientlabs_pt = 0x7f0f0009;
    public static final int wp_alert_labs = 0x7f0f000a;
    public static final int wp_alert_labs_2010 = 0x7f0f000b;
    public static final int wp_alert_labs_pt = 0x7f0f000c;
    public static final int wp_alert_labs_pt_2010 = 0x7f0f000d;
    public static final int wp_alert_newbillingletter = 0x7f0f000e;
    public static final int wp_alert_newfaletter = 0x7f0f000f;
    public static final int wp_alert_newfaletter_pt = 0x7f0f0010;
    public static final int wp_alert_newinsuranceinvoice = 0x7f0f0011;
    public static final int wp_alert_newletter = 0x7f0f0012;
    public static final int wp_alert_newletter_pt = 0x7f0f0013;
    public static final int wp_alert_questionnaire = 0x7f0f0014;
    public static final int wp_alert_questionnaire_pt = 0x7f0f0015;
    public static final int wp_alert_rxrefilldelivered = 0x7f0f0016;
    public static final int wp_alert_rxrefilldelivered_pt = 0x7f0f0017;
    public static final int wp_alert_rxrefillpickup = 0x7f0f0018;
    public static final int wp_alert_rxrefillpickup_pt = 0x7f0f0019;
    /**
     * The change/plain and proxy/pt variants are four independent constants (0x7f0f001a through
     * 0x7f0f001d). No value encodes the others, so code that picks one has to name the field it
     * wants.
     */
    public static final int wp_alert_todo_change_proxy = 0x7f0f001a;
    public static final int wp_alert_todo_change_pt = 0x7f0f001b;
    public static final int wp_alert_todo_proxy = 0x7f0f001c;
    public static final int wp_alert_todo_pt = 0x7f0f001d;
    public static final int wp_alert_upcomingappointment = 0x7f0f001e;
    public static final int wp_alert_upcomingappointment_2010 = 0x7f0f001f;
    /**
     * The _no_provider and _today forms of the appointment alert each get their own ID. Code
     * needing the today-without-provider wording must use that exact field, because nothing here
     * combines two variants.
     */
    public static final int wp_alert_upcomingappointment_no_provider = 0x7f0f0020;
    public static final int wp_alert_upcomingappointment_pt = 0x7f0f0021;
    public static final int wp_alert_upcomingappointment_pt_2010 = 0x7f0f0022;
    public static final int wp_alert_upcomingappointment_pt_no_provider = 0x7f0f0023;
    public static final int wp_alert_upcomingappointment_pt_today = 0x7f0f0024;
    public static final int wp_alert_upcomingappointment_pt_today_no_provider = 0x7f0f0025;
    public static final int wp_alert_upcomingappointment_today = 0x7f0f0026;
    public static final int wp_alert_upcomingappointment_today_no_provider = 0x7f0f0027;
    public static final int wp_alert_webonly_pt = 0x7f0f0028;
    public static final int wp_alert_webonly_pt_jump = 0x7f0f0029;
    public static final int wp_alerts_estimates = 0x7f0f002a;
    public static final int wp_alerts_estimates_pt = 0x7f0f002b;
    public static final int wp_alerts_newmessage = 0x7f0f002c;
    public static final int wp_alerts_newmessage_2010 = 0x7f0f002d;
    public static final int wp_alerts_newmessage_pt = 0x7f0f002e;
    public static final int wp_alerts_newmessage_pt_2010 = 0x7f0f002f;
    public static final int wp_alerts_newstatement = 0x7f0f0030;
    public static final int wp_alerts_researchstudy = 0x7f0f0031;
    public static final int wp_appointment_acc_cancel_appointment_button = 0x7f0f0032;
    public static final int wp_appointment_available_appointments_header = 0x7f0f0033;
    public static final int wp_appointment_cancel_appointment_button_title = 0x7f0f0034;
    public static final int wp_appointment_direct_cancellation_succeeded_alert_message = 0x7f0f0035;
    public static final int wp_appointment_direct_scheduled_success_message = 0x7f0f0036;
    public static final int wp_appointment_direct_scheduled_success_title = 0x7f0f0037;
    public static final int wp_appointment_duration_hours = 0x7f0f0038;
    public static final int wp_appointment_duration_minutes_hours = 0x7f0f0039;
    public static final int wp_appointment_number_upcoming_procedures = 0x7f0f003a;
    public static final int wp_appointment_request_scheduled_success_message = 0x7f0f003b;
    public static final int wp_appointment_request_scheduled_success_title = 0x7f0f003c;
    public static final int wp_appointment_surgical_details_title_time_full = 0x7f0f003d;
    /**
     * The fuzzy time titles are four distinct IDs, one for each pairing of 12- or 24-hour clock
     * with AM or PM (0x7f0f003e to 0x7f0f0041). Selecting one therefore needs a branch on both
     * clock format and half of day.
     */
    public static final int wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM = 0x7f0f003e;
    public static final int wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM = 0x7f0f003f;
    public static final int wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM = 0x7f0f0040;
    public static final int wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM = 0x7f0f0041;
    public static final int wp_appointment_surgical_details_title_time_none = 0x7f0f0042;
    public static final int wp_future_appointment_change_appointment_button_title_cancel = 0x7f0f0043;
    /**
     * The sequence jumps from 0x7f0f0043 on the previous field to 0x7f0f0046 here, so the entries
     * are not contiguous. No ID should be derived from another by adding an offset; look each one
     * up by its field name.
     */
    public static final int wp_happening_soon_timespan_nearby_hours = 0x7f0f0046;
    public static final int wp_happening_soon_timespan_nearby_minutes = 0x7f0f0047;
    public static final int wp_happening_soon_timespan_timeofday_afternoon_hours = 0x7f0f0048;
    public static final int wp_happening_soon_timespan_timeofday_afternoon_minutes = 0x7f0f0049;
    public static final int wp_happening_soon_timespan_timeofday_evening_hours = 0x7f0f004a;
    public static final int wp_happening_soon_timespan_timeofday_evening_minutes = 0x7f0f004b;
    public static final int wp_happening_soon_timespan_timeofday_morning_hours = 0x7f0f004c;
    public static final int wp_happening_soon_timespan_timeofday_morning_minutes = 0x7f0f004d;
    public static final int wp_happening_soon_timespan_timeofday_night_hours = 0x7f0f004e;
    public static final int wp_happening_soon_timespan_timeofday_night_minutes = 0x7f0f004f;
    /**
     * Each value in this class is unique, so no two fields share an ID. Because every field is a
     * plain int, passing the wrong field still compiles, and only the resource lookup at run time
     * reveals the mistake.
     */
    public static final int wp_home_feed_h2g_error = 0x7f0f0050;
    public static final int wp_home_feed_h2g_error_title = 0x7f0f0051;
    public static final int wp_home_feed_todo_appointmenttask_label = 0x7f0f0052;
    public static final int wp_home_feed_todo_educationtask_label = 0x7f0f0053;
    public static final int wp_home_feed_todo_flowsheettask_label = 0x7f0f0054;
    public static final int wp_home_feed_todo_genpattask_label = 0x7f0f0055;
    public static final int wp_home_feed_todo_medicationtask_label = 0x7f0f0056;
    public static final int wp_home_feed_todo_questionnairetask_label = 0x7f0f0057;
    public static final int wp_homepage_accessibility_feed_header_text = 0x7f0f0058;
    public static final int wp_homepage_accessibility_feed_header_text_self = 0x7f0f0059;
    /**
     * The _proxy_selected_plural and _subject_selected_plural fields are separate entries. Code
     * that switches between the proxy and subject wording must choose the field itself before the
     * lookup.
     */
    public static final int wp_homepage_accessibility_feed_overview_proxy_selected_plural = 0x7f0f005a;
    public static final int wp_homepage_accessibility_feed_overview_subject_selected_plural = 0x7f0f005b;
    public static final int wp_infection_control_covid_screening_status_screened_hours_ago = 0x7f0f005c;
    public static final int wp_infection_control_covid_status_h2g_error = 0x7f0f005d;
    public static final int wp_infection_control_covid_status_h2g_error_title = 0x7f0f005e;
    public static final int wp_infection_control_covid_test_status_daysago = 0x7f0f005f;
    public static final int wp_infection_control_covid_vaccine_status_completed_no_total = 0x7f0f0060;
    public static final int wp_infection_control_covid_vaccine_status_in_progress_no_req_doses = 0x7f0f0061;
    public static final int wp_infection_control_qr_display_intro_text_scan_code = 0x7f0f0062;
    public static final int wp_infection_control_qr_display_vaccination_skew_status = 0x7f0f0063;
    /**
     * As a plural resource, this ID does not fix the text on its own; the count given at lookup
     * time selects the quantity form. A count of 1 and a count of 3 can therefore produce
     * different wording from this single ID.
     */
    public static final int wp_login_wrong_passcode_attempts = 0x7f0f0064;
    public static final int wp_now_problem_label_multiple_problems = 0x7f0f0065;
    public static final int wp_pastappointment_diagnosis = 0x7f0f0066;
    public static final int wp_pastappointment_medications = 0x7f0f0067;
    public static final int wp_pastappointment_reasons = 0x7f0f0068;
    public static final int wp_pastappointment_vitals = 0x7f0f0069;
    public static final int wp_springboard_new_notifications_accessibility_text = 0x7f0f006a;
    public static final int wp_test_string_with_plurals = 0x7f0f006b;
    /**
     * The _days and _weeks recurrence fields, with their _selection_ counterparts, are four
     * distinct IDs. Supporting another unit would mean another field, because the unit is not a
     * parameter of any existing entry.
     */
    public static final int wp_todo_patientcreatedtask_create_recurrence_days = 0x7f0f006c;
    public static final int wp_todo_patientcreatedtask_create_recurrence_selection_days = 0x7f0f006d;
    public static final int wp_todo_patientcreatedtask_create_recurrence_selection_weeks = 0x7f0f006e;
    public static final int wp_todo_patientcreatedtask_create_recurrence_weeks = 0x7f0f006f;
    /**
     * 0x7f0f0070 is the highest value in this class. Any field added must use a value not already
     * present here, or two names would resolve to the same resource.
     */
    public static final int wp_todo_personalize_schedule_bucket_description = 0x7f0f0070;

    /**
     * The only constructor is private and empty, so no code outside the class can instantiate it.
     * All access goes through the static fields.
     */
    private R$plurals() {
    }
}
