/*
 * Builds the appointment details header for one appointment. populate sets the title, cancel flag,
 * organization name and organization info directly from the appointment. The date line is a
 * DynamicText worked out at resolve time from the appointment's kind, ED state, surgery time of
 * day, the device's 12/24-hour setting and time zone. No delegate is used, and every appointment
 * holder is accepted.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;
import java.util.TimeZone;

/**
 * The view model you can use to encapsulate the data for the Appointment details header.
 */
public class FutureDetailsHeaderViewModel implements AppointmentActionHandler {

    // The section title to display.
    public final PEChangeObservable<DisplayText> headerTitle = new PEChangeObservable<>(null);

    // The appointment date and time.
    public final PEChangeObservable<DisplayText> dateText = new PEChangeObservable<>(null);

    // The organization banner to display on the appointment.
    public final PEChangeObservable<DisplayText> organizationBanner = new PEChangeObservable<>(null);

    // Provides an indication of whether or not an appointment can be cancelled.
    public final PEChangeObservable<Boolean> canCancel = new PEChangeObservable<>(false);

    /**
     * Primary organization of the appointment, or null when it has none.
     */
    public final PEChangeObservable<OrganizationInfo> organization = new PEChangeObservable<>(null);

    /**
     * Provides an indication of whether or not this appointment is supported by the view model.
     *
     * @param appointment The appointment to validate.
     *
     * @return {@code true} if this appointment is supported by the view model.  Otherwise, {@code false}.
     */
    public static boolean isSupported(AppointmentHolder appointment) {
        // No check is made: every holder is reported as supported.
        return true;
    }

    /**
     * The header has no actions, so any delegate is ignored.
     */
    @Override
    public void setCallback(Object delegate) {
        // intentionally empty
    }

    @Override
    public void populate(AppointmentHolder appointmentHolder) {
        final Appointment appointment = appointmentHolder.appointment;
        headerTitle.setValue(appointment.getDisplayTitle());
        // Resolved with the view's Context, so the 24-hour setting and default time zone are read
        // when the text is shown, not when populate runs.
        dateText.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String timeText = null;

                // On-demand and e-visit appointments have no date line; a null start time also
                // yields null below.
                if (appointment.isOnDemand() || appointment.isEVisit()) {
                    return null; // No time text for on-demand or e-visit appointments.
                }

                Date startTime = appointment.getAdjustedStartDateTime();
                if (startTime == null) {
                    return timeText;
                }

                TimeZone appointmentTimeZone = appointment.getAppointmentTimeZone();
                // Upcoming ED visits show only the date, wrapped in an expected-date message until
                // the visit is in progress.
                if (appointment.isUpcomingED() && !appointment.isInProgress()) {
                    timeText = context.getString(R.string.wp_ed_visit_expected_date, DateUtil.formatDateWithTimeZone(context, startTime, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointmentTimeZone));
                } else if (appointment.isUpcomingED() && appointment.isInProgress()) {
                    timeText = DateUtil.formatDateWithTimeZone(context, startTime, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointmentTimeZone);
                } else {
                    // A fuzzy time means an admission-category appointment whose time is not TBD.
                    // Such an appointment with no surgery time of day shows date and time; it and
                    // every other appointment otherwise use the FULL format.
                    boolean hasFuzzyTime = !appointment.isTimeTbd() && appointment.isAdmissionCategory();
                    timeText = DateUtil.formatDateWithTimeZone(context, startTime,
                            hasFuzzyTime && !appointment.hasSurgeryTimeOfDay() ?
                                    DateUtil.DateFormatType.FULL_DATE_AND_TIME :
                                    DateUtil.DateFormatType.FULL, appointmentTimeZone);
                    // Matching is by substring after lowercasing: a time of day "AM" becomes "am"
                    // and picks the AM label, while text containing neither leaves timeText
                    // unchanged.
                    String timeAMPM = appointment.getSurgeryTimeOfDay().toLowerCase();
                    // The device's 24-hour preference selects between the two label families.
                    if (DateFormat.is24HourFormat(context)) {
                        if (timeAMPM.contains("am")) {
                            timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_AM, timeText);
                        } else if (timeAMPM.contains("pm")) {
                            timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_PM, timeText);
                        }
                    } else {
                        if (timeAMPM.contains("am")) {
                            timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_AM, timeText);
                        } else if (timeAMPM.contains("pm")) {
                            timeText = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_PM, timeText);
                        }
                    }
                    // The zone name is appended only for fuzzy times, only when the appointment
                    // zone differs from the device default, and only when a non-empty display name
                    // comes back.
                    if (hasFuzzyTime) {
                        TimeZone appointmentTimeZoneV2 = appointment.getAppointmentTimeZone();
                        if (!TimeZone.getDefault().equals(appointmentTimeZoneV2)) {
                            String timeZoneInfo = AppointmentService.getTimeZoneDisplayName(appointmentTimeZoneV2, startTime);
                            if (!StringUtilities.isEmpty(timeZoneInfo)) {
                                timeText = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeText, timeZoneInfo);
                            }
                        }
                    }
                }
                return timeText;
            }
        }));

        // canCancel mirrors whether the appointment's organization info is valid.
        canCancel.setValue(appointment.isOrgInfoValid());
        OrganizationInfo primaryOrgInfo = appointment.getPrimaryOrgInfo();
        if (primaryOrgInfo != null) {
            organizationBanner.setValue(new DisplayText.StaticText(primaryOrgInfo.getOrganizationName()));
            organization.setValue(primaryOrgInfo);
        } else {
            // Both are cleared so a reused view model does not keep showing a previous
            // appointment's organization.
            organizationBanner.setValue(null);
            organization.setValue(null);
        }
    }
}
