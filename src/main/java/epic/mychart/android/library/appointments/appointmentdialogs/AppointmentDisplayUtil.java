package epic.mychart.android.library.appointments.appointmentdialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.ECheckInStep;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.RespondingMyChartUser;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.ContactLink;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoVendor;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.Date;
import java.util.TimeZone;

/**
 * A class for displaying appointment data.
 */
public final class AppointmentDisplayUtil {

    /**
     * A struct class encapsulating all the strings to be displayed in a copay alert.
     */
    public static class CopayAlertInfo {
        public String Title;
        public String Message;
        public String PayCopayTitle;
        public String CancelTitle;
    }

    /**
     * Returns a contact link containing details about why an Add Wait List call failed.
     */
    public static ContactLink getAddWaitListErrorAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_adding_wait_list_alert_message);
        return new ContactLink(title, message);
    }

    /**
     * Returns a contact link saying that confirming the appointment failed.
     */
    public static ContactLink scheduleInfoDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_error_confirming_message);
        return new ContactLink(title, message);
    }

    /**
     * Returns a contact link saying that the answer to a wait list offer could not be sent.
     */
    public static ContactLink offerInfoDialog(Context context) {
        String title = context.getString(R.string.wp_appointments_list_offers_section_title);
        String message = context.getString(R.string.wp_appointment_offer_cell_unavailable);
        return new ContactLink(title, message);
    }

    /**
     * Returns a contact link containing details about why a Remove Wait List call failed.
     */
    public static ContactLink getRemoveWaitListErrorAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_removing_wait_list_alert_message);
        return new ContactLink(title, message);
    }

    /**
     * Returns a string describing when the given offer expires.
     *
     * @param context The context to load the string from.
     * @param expirationDateTime The expiration date of an Offer.
     * @return The expiration string.
     */
    public static String getOfferExpireText(Context context, Date expirationDateTime) {
        String time = DateUtil.formatDateOfType(context, expirationDateTime, DateUtil.DateFormatType.TIME);

        // If the Offer isn't today or tomorrow, then return a date and time string.
        String offerExpireText = null;

        // Today is checked before tomorrow, so an expiry can match at most one of the short forms.
        // Anything later falls through to the full date format.
        if (DateUtil.isToday(expirationDateTime)) {
            offerExpireText = context.getString(R.string.wp_appointment_offer_expire_today, time);
        } else if (DateUtil.isTomorrow(expirationDateTime)) {
            offerExpireText = context.getString(R.string.wp_appointment_offer_expire_tomorrow, time);
        }

        // A null here means neither today nor tomorrow matched.
        if (offerExpireText != null) {
            // The spot where we want to highlight the time should be the only place where there's a "^".
            // So let's get rid of the markup.
            return offerExpireText.replace("^", "");
        } else {
            // Use the full date format.
            String formattedDateTime = DateUtil.formatDateOfType(context, expirationDateTime, DateUtil.DateFormatType.FULL);
            return context.getString(R.string.wp_appointment_offer_expire, formattedDateTime, time);
        }
    }

    /**
     * Formats and returns the prompt for the give Offer. The expiration date is highlighted.
     *
     * @param context The context to load the string from.
     * @param expirationDateTime The expiration date of the offer to be wrapped into the prompt.
     * @param patientIsMyChartUser True to use the prompt for a linked MyChart user.
     * @return The offer prompt as a character sequence.
     */
    public static CharSequence getFastPassOfferPrompt(Context context, Date expirationDateTime, boolean patientIsMyChartUser) {
        String time = DateUtil.formatDateOfType(context, expirationDateTime, DateUtil.DateFormatType.TIME);

        // Determine the expiration string.
        int offerExpirePlaceholderID = 0;
        if (DateUtil.isToday(expirationDateTime)) {
            offerExpirePlaceholderID = R.string.wp_appointment_offer_expire_today;
        } else if (DateUtil.isTomorrow(expirationDateTime)) {
            offerExpirePlaceholderID = R.string.wp_appointment_offer_expire_tomorrow;
        }

        String offerPromptText;
        if (patientIsMyChartUser) {
            offerPromptText = context.getString(R.string.wp_appointment_linked_fast_pass_offer_prompt);
        } else {
            offerPromptText = context.getString(R.string.wp_appointment_standalone_fast_pass_offer_prompt);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(offerPromptText);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan errorTextColor = new ForegroundColorSpan(AndroidCompat.getColorCompat(context, R.color.wp_ErrorTextColor));

        char placeholder = '^';

        CharacterStyle[] spans = {bold, errorTextColor};
        // CharacterStyle.wrap gives a distinct span instance, which is needed because a span
        // object can mark only one range in a Spannable. Reusing `spans` for both placeholders
        // would leave only the last range styled.
        CharacterStyle[] wrappedSpans = {CharacterStyle.wrap(bold), CharacterStyle.wrap(errorTextColor)};

        // A nonzero ID means the expiry is today or tomorrow. Zero means neither, so the branch
        // below falls back to the full date plus the time.
        if (offerExpirePlaceholderID != 0) {
            CharSequence expiryText = UiUtil.formatWithSpans(context, new String[]{time}, offerExpirePlaceholderID, new CharacterStyle[][]{wrappedSpans});
            builder.append(UiUtil.applySpans(new char[]{placeholder}, expiryText, new CharacterStyle[][]{spans}));
        } else {
            String formattedDateTime = DateUtil.formatDateOfType(context, expirationDateTime, DateUtil.DateFormatType.FULL);
            // The two argument arrays line up by position: the date gets `spans` and the time gets
            // the wrapped copies. This way each argument's styling uses different span objects.
            CharSequence text = UiUtil.formatWithSpans(context, new String[]{formattedDateTime, time}, R.string.wp_appointment_offer_expire, new CharacterStyle[][]{spans, wrappedSpans});
            builder.append(text);
        }

        return builder;
    }

    public static boolean isCheckInAvailable(Appointment appointment) {
        if (appointment.getECheckInSteps() == null || appointment.getECheckInSteps().isEmpty()) {
            return false;
        }

        // One step with ID "7" anywhere in the list makes check-in unavailable, whatever the other
        // steps are. A null or empty step list also returns false.
        for (ECheckInStep step : appointment.getECheckInSteps()) {
            //A step with ID 7 makes e-check-in unavailable
            if (step.getStepId().equalsIgnoreCase("7")) {
                return false;
            }
        }

        return true;
    }

    //Checks only the component appointments
    public static boolean hasPendingEcheckIn(final Appointment appointment) {
        // Only children are scanned, so the parent's own status is ignored. A child counts as
        // pending when it is eligible and its status is anything but Completed. With no children
        // the result is false.
        for (Appointment child : appointment.getComponentAppointments()) {
            if (AppointmentDisplayUtil.isEcheckInEligible(child)) {
                if (child.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEcheckInEligible(Appointment appointment) {
        // Order matters: the feature and web checks run before the status switch. Only NotStarted,
        // InProgress and Completed can return true; every other status, including ones added
        // later, returns false.
        if (appointment.isOrgInfoValid() && !Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER)) {
            return false;
        }

        if (!WebLoginTokens.isMobileOptimizedWebAvailable()) {
            return false;
        }

        // Appointments with valid org info skip this ECHECKIN access check but need the feature
        // above instead. The two gates are mutually exclusive.
        if (!appointment.isOrgInfoValid() && !Session.hasAccessForCurrent("ECHECKIN")) {
            return false;
        }

        switch (appointment.getECheckInStatus()) {
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
        }

        return false;
    }

    //An appointment with components is available when any of its components is eligible.
    public static boolean isEcheckInAvailableForVisit(final Appointment appointment) {
        // A parent with components is judged only by its children; its own status is never
        // checked.
        if (appointment.hasComponentAppointments()) {
            return hasEligibleChildAppointment(appointment);
        }

        return isEcheckInEligible(appointment);
    }

    public static boolean hasEligibleChildAppointment(final Appointment appointment) {
        for (Appointment child : appointment.getComponentAppointments()) {
            if (isEcheckInEligible(child)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isVisitSummaryOrAdmissionsEnabled(boolean isAdmission) {
        //If access is enabled for the component, then this visit is available.
        if (isAdmission) {
            return Session.hasAccessForCurrent("ADMISSIONS");
        } else {
            return Session.hasAccessForCurrent("VISITSUMMARY");
        }
    }

    /**
     * Returns whether the user can be reschedule the given visit.
     */
    public static boolean canReschedule(Appointment appointment) {
        return (appointment != null &&
                !appointment.isOnDemand() &&
                !appointment.hasComponentAppointments() &&
                (appointment.getVisitCategory() != Appointment.VisitCategory.UpcomingED) &&
                !appointment.isEVisit());
    }

    /**
     * Returns whether the user should see the arrival time given its visibility setting and the arrival time differs from the appointment time.
     */
    public static boolean isArrivalTimeChanged(Appointment appointment) {
        boolean changed = false;

        // An appointment with no arrival time, or of any excluded kind, always yields false.
        // getArrivalTimeText then returns null for it.
        if (appointment != null && appointment.getArrivalDateTime() != null &&
                !appointment.isSurgeryVisit() && !appointment.isTimeTbd() && !appointment.isOnDemand() &&
                !appointment.isEVisit() && !appointment.isAdmissionCategory() && !appointment.isUpcomingED() && !appointment.isInProgress() && !appointment.shouldHideVisitTime()) {
            Date scheduledTime = appointment.getAdjustedStartDateTime();
            Date arrivalTime = appointment.getArrivalDateTime();

            // This returns true whenever the arrival time is flagged for display, even if it
            // equals the scheduled start. Otherwise it is true only when the two instants differ.
            changed = appointment.isArrivalTimeDisplayed() || !arrivalTime.equals(scheduledTime);
        }

        return changed;
    }

    public static boolean hasScheduledDate(Appointment appointment) {
        return appointment != null && !appointment.isOnDemand() && !appointment.isEVisit() && appointment.getAdjustedStartDateTime() != null;
    }

    //Is this a visit that the user is allowed to edit?
    public static boolean isVisitEditable(Appointment appointment) {
        return appointment != null && (!appointment.isVirtualOrHomeVisit()) && !appointment.isTelemedicine() && !appointment.isEVisit();
    }

    /**
     * Returns whether the location should be displayed for this appointment, which varies based upon appointment type.
     */
    public static boolean hasOnlineLocation(Appointment appointment) {
        //Only visits that are not video visits or e-visits and have a department name have a location
        return appointment != null && (!appointment.isTelemedicine() && !appointment.isEVisit() && !StringUtils.isBlank(appointment.getDepartmentName()));
    }

    /**
     * Returns the string representing the length of the provided appointment. This string uses device locale
     * to determine how to display hours and minutes.
     * @param appt The Appointment whose length we're fetching.
     * @return A DisplayText representing that length.
     */
    public static DisplayText getDurationDisplay(Appointment appt) {
        // This returns null, not empty text, when the duration should not be shown. Callers must
        // handle null.
        if (!hasAppointmentDuration(appt)) {
            return null;
        }

        final int hours;
        final int minutes;
        int rawMinutes = appt.getDurationMinutes();

        // The duration is split into whole hours and leftover minutes. For example, 95 gives 1
        // hour and 35 minutes, 120 gives 2 hours and 0 minutes and uses the hours-only text, and
        // 45 gives 0 hours and 45 minutes and uses the minutes-only text.
        hours = rawMinutes / 60;
        minutes = rawMinutes % 60;

        if (hours > 0 && minutes > 0) {
            // The text is resolved later from the caller's Context, so hours and minutes are
            // captured as final values. The plural form is chosen by the hour count.
            return new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    Resources res = context.getResources();
                    return res.getQuantityString(R.plurals.wp_appointment_duration_minutes_hours, hours, Integer.toString(hours), Integer.toString(minutes));
                }
            });
        } else if (hours > 0) {
            return new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_hours, hours, Integer.toString(hours));
                }
            });
        } else {
            return new DisplayText.ExternalBanner(R.string.wp_appointment_duration_minutes, Integer.toString(minutes));
        }
    }

    /**
     * Returns whether the length of the provided appointment should be displayed. This method does
     * not check for FastPass eligibility.
     * @param appointment The Appointment whose length we're fetching.
     * @return Whether the appointment duration should be displayed.
     */
    public static boolean hasAppointmentDuration(Appointment appointment) {
        if (appointment.isAdmissionCategory()) {
            return false;
        }

        if (appointment.isUpcomingED()) {
            return false;
        }

        if (!appointment.isDurationDisplayable()) {
            return false;
        }

        if (appointment.isOnDemand()) {
            return false;
        }

        if (appointment.isEVisit()) {
            return false;
        }

        if (appointment.isSurgeryVisit()) {
            return false;
        }

        // A displayed arrival time hides the duration, even when the duration is positive.
        if (appointment.isArrivalTimeDisplayed()) {
            return false;
        }

        if (appointment.shouldHideVisitTime()) {
            return false;
        }

        // Zero or negative durations are never shown. This means getDurationDisplay never formats
        // a value of 0 minutes.
        return appointment.getDurationMinutes() > 0;
    }

    public static boolean isVideoVisitAvailable(Appointment appointment) {
        return appointment.isClinicalInformationAvailable() && appointment.isClinicalNoteAvailable() &&
                Session.isWebAppRestricted() && (isVisitSummaryOrAdmissionsEnabled(appointment.isAdmissionCategory()) || appointment.isOrgInfoValid());
    }

    public static boolean isOfferStatusResolved(Offer offer) {
        Offer.OfferStatus status = offer.getStatus();
        switch (status) {
            case Active:
            case Declined:
            case Expired:
            case Unavailable:
            case Deleted:
                return true;
            case Accepted:
                // An Accepted offer counts as resolved only once its wait list entry has a current
                // appointment attached.
                WaitListEntry entry = offer.getWaitListEntry();
                return entry != null && entry.getCurrentAppointment() != null;
        }

        // This is reached for any status not listed above, which returns false.
        return false;
    }

    /**
     * Returns whether or not the given appointment can be accepted for FastPass. The appointment must not be
     * canceled, a no show or left without being seen.
     * @param appointment The appointment on which we wish to accept a FastPass offer.
     * @return Whether the appointment holds criteria for FastPass acceptance.
     */
    public static boolean isFastPassEligible(Appointment appointment) {
        if (!appointment.isNotViewed()) {
            return false;
        }
        if (!appointment.isClinicalInformationAvailable()) {
            return false;
        }
        if (appointment.isCanceled() ||
                appointment.isNoShow() ||
                appointment.isLeftWithoutSeen()) {
            return false;
        }

        return isVisitSummaryOrAdmissionsEnabled(appointment.isAdmissionCategory());
    }

    public static boolean isVideoVisitPresent(Appointment appointment) {
        // Telemedicine and e-visit parents never report a video URL, even if a child has a barcode
        // key.
        if(appointment.isTelemedicine() || appointment.isEVisit()) {
            return false;
        }
        if (appointment.hasComponentAppointments()) {
            for (Appointment child : appointment.getComponentAppointments()) {
                if (hasVideoUrl(child)) {
                    return true;
                }
            }
        } else {
            return hasVideoUrl(appointment);
        }
        return false;
    }

    /**
     * Given an appointment, determines if it looks like a video appointment. This is based off
     * of whether the appointment has a barcode key that's not blank.
     * @param appointment An Appointment object that we're verifying to be a video appointment.
     * @return Whether the appointment is video.
     */
    public static boolean hasVideoUrl(Appointment appointment) {
        if (appointment.isTelemedicine() || appointment.isEVisit()) {
            return false;
        }

        return !StringUtils.isBlank(appointment.getBarcodeKey());
    }

    /**
     * @param appointment The appointment for which arrival status is queried
     * @return true if the patient has checked in for their appointment
     */
    public static boolean isArrivalCheckedIn (Appointment appointment) {
        if (appointment.isOrgInfoValid()) return false;
        // User-initiated arrival alone is enough. Otherwise both a nonzero self-arrival mechanism
        // and a non-default arrival status are required. Appointments with valid org info always
        // return false.
        return appointment.isUserInitiatedArrivalAllowed() || (appointment.getSelfArrivalMechanism() != 0 && appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT);
    }

    /**
     * A method to get whether the video visit can be joined or not.
     * @param appointment The appointment for which video readiness is queried
     * @return true if the patient can join the visit
     */
    public static boolean isVideoJoinReady(Appointment appointment) {
        if(!AppointmentDisplayUtil.canJoinVideo(appointment)) {
            return false;
        }

        return appointment.canJoinVideoVisit();
    }

    /**
     * Returns whether or not a user can join the telemedicine visit, based on whether or not the feature is enabled
     * and whether or not the visit can be joined on this device.
     * @param appt The appointment for which we wish to determine joinability.
     * @return Whether or not we can allow the patient to view the video visit.
     */
    public static boolean canJoinVideo(Appointment appt) {
        if (!appt.isTelemedicine()) {
            return false;
        }

        // The order of these branches decides the result. A nonblank FDI ID returns true before
        // device video support is checked, and an unknown vendor status is what returns true after
        // that.
        if (appt.isOrgInfoValid() && !TelemedicineUtil.isTelehealthEnabled()) {
            return false;
        } else if (!appt.getFdiId().equals("")) {
            return true;
        } else if (!MyChartManager.isVideoSupported()){
            return false;
        } else if (VideoVendor.isUnknownStatus(appt.getVendorId())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the arrival or join time text for the given appointment.
     *
     * @param context The Context this is being called from.
     * @return The arrival or join time text, or null if the arrival time should not be shown.
     */
    public static String getArrivalTimeText(Context context, Appointment appointment) {
        if (!isArrivalTimeChanged(appointment)) {
            return null;
        }

        Date arrivalDateTime = appointment.getArrivalDateTime();
        TimeZone appointmentTimeZone = appointment.getAppointmentTimeZone();

        DateUtil.DateFormatType dateFormatType = android.text.format.DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;

        String time = DateUtil.formatDateWithTimeZone(context, arrivalDateTime, dateFormatType, appointmentTimeZone);

        // A time zone suffix is added only when the device zone differs from the appointment's
        // zone and a display name is available.
        if (!java.util.TimeZone.getDefault().equals(appointment.getTimeZone())) {
            String timeZone = AppointmentService.getTimeZoneDisplayName(appointmentTimeZone, arrivalDateTime);

            if (!StringUtilities.isEmpty(timeZone)) {
                time = context.getString(R.string.wp_futureappointmenttime_timetimezone, time, timeZone);
            }
        }

        // Telemedicine visits get "join" wording; all others get "arrival" wording.
        return context.getString(appointment.isTelemedicine() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime, time);

    }

    /**
     * A method to return the custom string used for echeckin.
     */
    public static String getEcheckinTitle(Context context, Appointment appointment) {
        if (appointment.isEVisit()) {
            return CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE);
        }

        if (appointment.isAdmissionCategory()) {
            return CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        }

        if (appointment.isUpcomingED() && appointment.isInProgress()) {
            return CustomStrings.lookupString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
        }

        return CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN);
    }

    /**
     * A method to return the details text shown once echeckin is complete.
     */
    public static String getEcheckinCompleteDetails(Context context, Appointment appointment) {
        String detailMessage = CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN_COMPLETE_DETAILS);
        // The org-info path always uses the built-in message, even when a custom string exists.
        if (StringUtils.isBlank(detailMessage) || appointment.isOrgInfoValid()) {
            detailMessage = context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, getEcheckinTitle(context, appointment));
        }
        return detailMessage;
    }

    public static String getEvisitStatusText(Context context, Appointment appointment) {
        if (appointment.getEVisit().hasUnreadResponse()) {
            return context.getString(R.string.wp_appointment_new_evisit_message_section_title);
        } else if (appointment.getEVisit().hasAnyResponse()) {
            return context.getString(R.string.wp_appointment_evisit_has_read_response);
        } else if (appointment.getEVisit().hasResponsibleProvider()) {
            return context.getString(R.string.wp_appointment_evisit_under_review_section_title);
        } else {
            return context.getString(R.string.wp_appointment_evisit_submitted_section_title);
        }
    }

    public static String getEcheckinCompleteHeader(Context context, Appointment appointment) {
        if (appointment.isEVisit()) {
            return getEvisitStatusText(context, appointment);
        }

        // The ED self-registration header is used only for an ED visit that is in progress. Any
        // other visit that is not an e-visit gets the generic completion string.
        if (!appointment.isUpcomingED() ||
                !appointment.isInProgress()) {
            return CustomStrings.lookupString(context, CustomStrings.StringType.ECHECKIN_COMPLETE);
        }

        return context.getString(R.string.wp_future_appointment_echeckin_complete_detail_header, CustomStrings.lookupString(context, CustomStrings.StringType.ED_SELF_REGISTRATION));
    }

    public static String getInpatientLocation(Appointment appointment) {
        if (!appointment.isAdmissionCategory()) {
            return null;
        }

        if (appointment.isVirtualOrHomeVisit() || appointment.isTelemedicine()) {
            return null;
        }

        // Only admissions reach this point. Virtual, home and telemedicine admissions have no
        // physical location.
        return appointment.getLocation().getName();
    }

    public static ContactLink getVideoHardwareError(Context context, DeviceUtil.VideoMissingHardware missingHardware) {
        String title = context.getString(R.string.wp_appointment_video_cannot_start_generic);
        String message = null;

        // ALL_HARDWARE_PRESENT returns null, not an alert, so callers must treat null as "no
        // error."
        switch (missingHardware) {
            case NO_CAMERA_OR_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike_camera);
                break;
            case NO_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike);
                break;
            case NO_CAMERA:
                message = context.getString(R.string.wp_appointment_device_no_camera);
                break;
            case ALL_HARDWARE_PRESENT:
                //user has all the required hardware. So no ContactLink object.
                return null;
        }
        return new ContactLink(title, message);
    }

    public static boolean isNotOnDemandAndNotEvisit(Appointment appointment) {
        return (appointment != null && !appointment.isOnDemand() & !appointment.isEVisit());
    }

    public static String getDepartmentName(Appointment appointment) {
        if (appointment.isVirtualOrHomeVisit() || appointment.isTelemedicine()) {
            return null;
        }

        Department department = appointment.getPrimaryDepartment();
        if (department == null) {
            return null; // If there is no location, return nothing.
        }

        return department.getName();
    }

    public static String getDepartmentAddress(Appointment appointment) {
        if (appointment.isVirtualOrHomeVisit() || appointment.isTelemedicine()) {
            return null;
        }
        Department department = appointment.getPrimaryDepartment();
        if (department == null) {
            return null; // If there is no location, return nothing.
        }

        return department.getDisplayAddress();
    }

    /**
     * How to get to the appointment: the arrival instructions of its department. Null for virtual
     * and home visits and when the department gives none.
     */
    public static String getTravelInfo(Appointment appointment) {
        if (appointment.isVirtualOrHomeVisit() || appointment.isTelemedicine()) {
            return null;
        }
        Department department = appointment.getPrimaryDepartment();
        return department == null ? null : department.getArrivalInstructions();
    }

    /**
     * Returns the location name for the provided appointment.
     */
    public static String getLocationName(Appointment appointment) {
        if (appointment.isVirtualOrHomeVisit() || appointment.isTelemedicine()) {
            return null;
        }

        String location = null;
        Department department = appointment.getPrimaryDepartment();
        if (department != null) {
            location = department.getName();
        }

        // The department's location name wins. The provider's location name is used only when the
        // department's is blank or there is no department.
        if (!StringUtils.isBlank(location)) {
            return location;
        }

        Provider provider = appointment.getPrimaryProvider();
        if (provider != null) {
            location = provider.getDepartmentName();
        }

        if (!StringUtils.isBlank(location)) {
            return location;
        }

        return null;
    }

    public static ContactLink getVideoInitFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_initialization_failed_generic_message);
        return new ContactLink(title, message);
    }

    public static ContactLink getCannotJoinVideoAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = CustomStrings.lookupString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
        return new ContactLink(title, message);
    }

    public static ContactLink getVideoTestSucceededAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_test_succeeded_title);
        String message = context.getString(R.string.wp_appointment_video_test_succeeded_message);
        return new ContactLink(title, message);
    }

    public static ContactLink getNotAllowedVideoAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = CustomStrings.lookupString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
        return new ContactLink(title, message);
    }

    public static ContactLink getVideoTooEarlyAlert(Context context, int startTimeBuffer) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_too_early, Integer.toString(startTimeBuffer));
        return new ContactLink(title, message);
    }

    public static ContactLink getAlreadyConnectedVideoAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_user_already_connected_message);
        return new ContactLink(title, message);
    }

    public static ContactLink getVideoConferenceFullAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_conference_full_title);
        String message = context.getString(R.string.wp_appointment_video_conference_full_message);
        return new ContactLink(title, message);
    }

    public static class ChangeAppointmentTypeAlertInfo {
        public String Title;
        public String CancelTitle;
        public String RescheduleTitle;
    }

    /**
     * Returns the alert info for the Wait List removal alert.
     *
     * @param context The Context this is being called from.
     * @return A Wait List removal alert info struct.
     */
    public static WaitListRemovalAlertInfo getWaitListRemovalAlertInfo(Context context) {
        WaitListRemovalAlertInfo alertInfo = new WaitListRemovalAlertInfo();

        alertInfo.Title = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_title);
        alertInfo.Message = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_message);
        alertInfo.GetOffTitle = context.getString(R.string.wp_appointment_wait_list_confirm_removal_get_off_action_title);
        alertInfo.StayOnTitle = context.getString(R.string.wp_appointment_wait_list_confirm_removal_stay_on_action_title);

        return alertInfo;
    }

    public static class WaitListRemovalAlertInfo {
        public String Title;
        public String Message;
        public String GetOffTitle;
        public String StayOnTitle;
    }

    /**
     * Returns the ChangeAppointmentTypeAlertInfo object, which wraps the strings needed for a Change Appointment Type alert.
     *
     * @param context The Context with which this is being called.
     */
    public static ChangeAppointmentTypeAlertInfo getChangeAppointmentTypeAlertInfo(Context context) {
        ChangeAppointmentTypeAlertInfo alertInfo = new AppointmentDisplayUtil.ChangeAppointmentTypeAlertInfo();

        alertInfo.Title = context.getString(R.string.wp_appointments_change_appointment_type_alert_title);
        alertInfo.RescheduleTitle = context.getString(R.string.wp_appointment_change_appointment_reschedule_alert_action_title);
        alertInfo.CancelTitle = context.getString(R.string.wp_appointment_change_appointment_cancel_alert_action_title);
        context.getString(R.string.wp_generic_go_back);

        return alertInfo;
    }

    /**
     * Returns a CopayAlertInfo struct for asking the patient whether or not they want to pay the copay.
     *
     * @param context The relevant context.
     * @return A struct encapsulating all the strings necessary to display a copay alert.
     */
    public static CopayAlertInfo getCopayPromptAlertInfo(Context context) {
        CopayAlertInfo alertInfo = new CopayAlertInfo();

        alertInfo.Title = context.getString(R.string.wp_appointment_copay_ask_patient_alert_title);
        alertInfo.Message = context.getString(R.string.wp_appointment_copay_ask_patient_alert_message);
        alertInfo.PayCopayTitle = context.getString(R.string.wp_appointment_copay_ask_patient_alert_pay_now_action_title);
        alertInfo.CancelTitle = context.getString(R.string.wp_appointment_copay_ask_patient_alert_cancel_action_title);

        return alertInfo;
    }

    /**
     * Returns an appointment confirming alert to use if the user was unable to confirm an appointment.
     *
     * @param context The Context with which this is being called.
     */
    public static ContactLink getConfirmingErrorAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_error_confirming_message);
        return new ContactLink(title, message);
    }

    public static String getWaitListOfferStatusText(Context context, WaitListEntry waitListEntry) {
        if (waitListEntry == null) {
            return null;
        }

        Offer offer = waitListEntry.getActiveOffer();
        if (offer == null) {
            return null;
        }

        Offer.OfferStatus status = offer.getStatus();
        // A missing entry, offer or status returns null. A known status that produces no message
        // falls back to the "unavailable" text below. This includes Accepted with no current
        // appointment, and all other statuses.
        if (status == null) {
            return null;
        }

        RespondingMyChartUser user = offer.getRespondingUser();
        String userName = user == null ? null : user.getName();

        String message = null;
        switch (status) {
            case Declined:
                // A blank responding user name switches to the wording that omits the name.
                if (!StringUtils.isBlank(userName)) {
                    message = context.getString(R.string.wp_appointment_offer_cell_declined, userName);
                } else {
                    message = context.getString(R.string.wp_appointment_offer_cell_declined_no_user);
                }
                break;
            case Expired:
                message = context.getString(R.string.wp_appointment_offer_cell_expired);
                break;
            case Accepted:
                AutoWaitListAppointment autoWaitListAppointment = waitListEntry.getCurrentAppointment();
                if (autoWaitListAppointment == null) {
                    break;
                }

                String date = DateUtil.formatDateWithTimeZone(context, autoWaitListAppointment.getDateTime(), DateUtil.DateFormatType.FULL, autoWaitListAppointment.getTimeZone());
                String time = DateUtil.formatDateWithTimeZone(context, autoWaitListAppointment.getDateTime(), DateUtil.DateFormatType.TIME, autoWaitListAppointment.getTimeZone());

                if (!StringUtils.isBlank(userName)) {
                    message = context.getString(R.string.wp_appointment_offer_cell_accepted, userName, date, time);
                } else {
                    message = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user, date, time);
                }
                break;
        }

        return StringUtils.isBlank(message) ? context.getString(R.string.wp_appointment_offer_cell_unavailable) : message;
    }

    public static CharSequence getAppointmentTimeText(Context context, Appointment appointment) {
        Pair<String, String> parts = getAppointmentTimeParts(context, appointment);

        // The time zone is appended only when the second part is non-empty.
        // getAppointmentTimeParts uses "" rather than null to signal "no zone".
        return parts.second.length() == 0 ? parts.first : context.getString(R.string.wp_futureappointmenttime_timetimezone, parts.first, parts.second);
    }

    public static String getExpectedTimeText(Context context, Appointment appointment) {
        // Time text is computed first, but visits with the time hidden return "" before it is
        // used.
        CharSequence time = getAppointmentTimeText(context, appointment);

        if (appointment.shouldHideVisitTime()) {
            return "";
        }

        // Empty time text yields "" except for admissions, which still get expected-time wording.
        if (StringUtilities.isEmpty(time) && !appointment.isAdmissionCategory()) {
            return "";
        }

        if (appointment.isSurgeryVisit() || appointment.isTimeTbd() || appointment.isOnDemand() || appointment.isEVisit()) {
            return time.toString();
        }

        if (appointment.isAdmissionCategory() && !appointment.isAdmitted()) {
            if (appointment.hasFuzzyTime()) {
                // Only the part of the day is known, so show a morning or afternoon text.
                String expectedTime = "";
                // Upper-cased so the AM/PM check matches any case. If neither marker is found,
                // expectedTime stays "" but may still gain a zone suffix.
                String timeOfDay = appointment.getSurgeryTimeOfDay().toUpperCase();
                if (DateFormat.is24HourFormat(context)) {
                    if (timeOfDay.contains("AM")) {
                        expectedTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_AM);
                    } else if (timeOfDay.contains("PM")) {
                        expectedTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_PM);
                    }
                } else if (timeOfDay.contains("AM")) {
                    expectedTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_AM);
                } else if (timeOfDay.contains("PM")) {
                    expectedTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_PM);
                }

                TimeZone appointmentTimeZone = appointment.getAppointmentTimeZone();
                if (!java.util.TimeZone.getDefault().equals(appointmentTimeZone)) {
                    String timeZone = AppointmentService.getTimeZoneDisplayName(appointmentTimeZone, appointment.getAdjustedStartDateTime());
                    if (!StringUtilities.isEmpty(timeZone)) {
                        expectedTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, expectedTime, timeZone);
                    }
                }
                return expectedTime;
            }
            return context.getString(R.string.wp_futureappointment_expected_time, time);
        }

        if (appointment.isUpcomingED()) {
            return context.getString(R.string.wp_ed_visit_expected_time);
        }

        if (appointment.isArrivalTimeDisplayed()) {
            return "";
        }

        return context.getString(R.string.wp_futureappointmenttime_start_time, time);
    }

    /**
     * Composes and returns the appointment time string. The first part is the time of the appointment and the second part is the
     * display string of the time zone in which to present the appointment time, if applicable.
     *
     * @param context     Used to fetch present times.
     * @param appointment The appointment whose time we will compose in text.
     * @return A pair whose first value is the appointment time and whose second value is the time zone display name.
     */
    public static Pair<String, String> getAppointmentTimeParts(Context context, Appointment appointment) {
        // Time text
        String time;
        String timezone = "";
        if (appointment.isOnDemand()) {
            time = context.getString(R.string.wp_futureappointment_time_ondemand);
        } else if (appointment.isEVisit()) {
            time = context.getString(R.string.wp_futureappointment_time_evisit, CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE));
        } else if (appointment.isTimeTbd()) {
            time = context.getString(R.string.wp_futureappointment_time_tbd);
        } else if (appointment.isSurgeryVisit()) {
            String dateText = appointment.getSurgeryTimeOfDay();
            if (!StringUtilities.isEmpty(dateText)) {
                // This check is case-sensitive on lowercase "am" and "pm", unlike the upper-cased
                // check in getExpectedTimeText. Any other value gives an empty time.
                if (dateText.contains("am")) {
                    time = context.getString(R.string.wp_futureappointment_amappointment);
                } else if (dateText.contains("pm")) {
                    time = context.getString(R.string.wp_futureappointment_pmappointment);
                } else {
                    time = "";
                }
            } else {
                time = "";
            }
        } else {
            Date dateTimeDate = appointment.getAdjustedStartDateTime();

            // Whether the appointment time is displayed in the device time zone or the appointment time zone
            TimeZone timeZone = appointment.getResolvedTimeZone();

            DateUtil.DateFormatType dateFormatType;
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                dateFormatType = DateUtil.DateFormatType.TIME_24;
            } else {
                dateFormatType = DateUtil.DateFormatType.TIME;
            }

            if (timeZone != null) {
                TimeZone appointmentTimeZone = appointment.getAppointmentTimeZone();
                time = DateUtil.formatDateWithTimeZone(context, dateTimeDate, dateFormatType, appointmentTimeZone);

                if (!java.util.TimeZone.getDefault().equals(timeZone)) {
                    timezone = AppointmentService.getTimeZoneDisplayName(appointmentTimeZone, dateTimeDate);
                }
            } else {
                time = DateUtil.formatDateOfType(context, dateTimeDate, dateFormatType);
            }
        }

        return new Pair<>(time, timezone);
    }
}
