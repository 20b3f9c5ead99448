/*
 * Builds the success banner shown after an appointment has just been scheduled, rescheduled or
 * requested. setAppointment accepts only appointments that pass isJustScheduled, then
 * updateSuccessMessage chooses plural header and subtitle strings by schedule mode and scheduled
 * count. updateSchedulingBanner then adds an action label, theme colors and a count of
 * appointments still available when more can be booked. All text is resolved right away from
 * MyChartManager.applicationContext, so without a context the earlier values stay.
 * updateObservables runs last so observers receive the finished text.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.StringUtilities;

public class JustScheduledBannerViewModel extends BannerViewModel implements DetailItemViewModel, AppointmentHolderViewModel {

    @SuppressWarnings("unused")
    @Keep
    public JustScheduledBannerViewModel() {
    }

    /**
     * Goes through setAppointment, so an appointment that was not just scheduled leaves the banner
     * empty.
     */
    public JustScheduledBannerViewModel(Appointment appointment){
        setAppointment(appointment);
    }

    private void updateSchedulingBanner(boolean directLinkAvailable) {
        // Visibility is set before the guard below, so with no bookable appointments the banner is
        // hidden even though nothing else changes.
        visible = directLinkAvailable;

        Context context = MyChartManager.applicationContext;
        // Needs a subtitle already set by updateSuccessMessage, because the extra text is appended
        // to it; a theme is required for the colors.
        if (!directLinkAvailable || context == null || context.getResources() == null || appointment == null || subtitleModel == null || theme == null) {
            return;
        }

        actionModel = new DisplayText.ExternalBanner(R.string.wp_appointment_next_appointment_button_label);

        // The positive button color and its text color are kept in the padding fields.
        topPaddingValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
        bottomPaddingValue = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);

        int availableAppointments = appointment.getNumberOfAvailableAppointments();
        String number = Integer.toString(availableAppointments);
        String header;
        // Unlimited appointments get a fixed header; otherwise the plural form follows the count,
        // so 3 available picks the form for 3 and inserts "3".
        if (appointment.isInfinite())
        {
            header = context.getResources().getString(R.string.wp_appointment_medication_infinite_appointments_header);
        }
        else
        {
            header = context.getResources().getQuantityString(R.plurals.wp_appointment_available_appointments_header, availableAppointments, number);
        }

        String apptInfoMessage = header;
        // The appointment name, when not blank, follows the header after one space.
        if (!StringUtils.isBlank(appointment.getAppointmentName())) {
            String detail = context.getResources().getString(R.string.wp_appointment_name_text, appointment.getAppointmentName());
            apptInfoMessage = apptInfoMessage + " " + detail;
        }

        // The current subtitle is resolved to a string and the new info follows a blank line, for
        // example "success message\n\n3 appointments available ...".
        subtitleModel = new DisplayText.StaticText(subtitleModel.getString(context) + "\n\n" + apptInfoMessage);
    }

    /**
     * Returns either an empty string or the custom text after a blank line, so the caller can
     * append the result directly.
     */
    private String getRescheduleInstructions() {
        Context context = MyChartManager.applicationContext;
        if (context == null) {
            return "";
        }
        String text = CustomStrings.lookupString(context, CustomStrings.StringType.RESCHEDULE_INSTRUCTIONS);
        if (StringUtilities.isNullOrEmpty(text)) {
            return "";
        } else {
            return "\n\n" + text;
        }
    }

    /**
     * Returns whether or not we should show the success view for this appointment.
     * It is only shown when the appointment has successful scheduling details.
     *
     * @return Whether or not we should show this view.
     */
    public static boolean isJustScheduled(Appointment appointment) {
        // Inactive appointments never count as just scheduled.
        if (appointment.isInactive()) {
            return false;
        }
        JustScheduledDetails details = appointment.getJustScheduledDetails();
        // Missing details or an Unknown mode give false; otherwise the details' own success flag
        // decides.
        if (details != null && details.getMode() != JustScheduledDetails.ScheduleWebViewMode.Unknown) {
            return details.isSuccessful();
        }
        return false;
    }

    public static boolean isJustScheduledItem(AppointmentHolder item) {
        return isJustScheduled(item.appointment);
    }

    @Override
    public void setAppointment(Appointment appointment) {
        // A rejected appointment leaves the previous appointment and all banner text as they were.
        if (!isJustScheduled(appointment)) {
            return;
        }
        super.setAppointment(appointment);

        // Text is built before observers are updated, so they receive the final header and
        // subtitle.
        updateSuccessMessage();
        updateObservables();
    }

    @Override
    public void loadContent() {
        // Asks the listener for details only when both a listener and an appointment are present.
        if (listener != null && appointment != null) {
            listener.onDetailsRequested(appointment);
        }
    }

    @Override
    public void setListener(Object object) {
        super.setListener(object);

    }

    public void updateSuccessMessage() {
        // Returns with no change when the appointment, its details or the context is missing, or
        // when fewer than one appointment was scheduled.
        if (appointment == null || appointment.getJustScheduledDetails() == null || appointment.getJustScheduledDetails().getNumberScheduled() < 1 || MyChartManager.applicationContext == null || MyChartManager.applicationContext.getResources() == null) {
            return;
        }
        Context context = MyChartManager.applicationContext;

        int numberScheduled = appointment.getJustScheduledDetails().getNumberScheduled();

        purpose = BannerViewModel.BannerPurpose.SUCCESS;
        // Unknown shares the Schedule texts; Reschedule adds the reschedule instructions;
        // ApptRequest uses the request strings; other modes keep the previous header and subtitle.
        switch (appointment.getJustScheduledDetails().getMode()) {
            case Unknown:
            case Schedule:
                headerModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_title, numberScheduled));
                subtitleModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_message, numberScheduled));
                break;
            case Reschedule:
                headerModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_title, numberScheduled));
                subtitleModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_message, numberScheduled) + getRescheduleInstructions());
                break;
            case ApptRequest:
                headerModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_request_scheduled_success_title, numberScheduled));
                subtitleModel = new DisplayText.StaticText(context.getResources().getQuantityString(R.plurals.wp_appointment_request_scheduled_success_message, numberScheduled));
                break;
            default:
                break;
        }

        // Passes true only when at least one more appointment can be booked, which turns on the
        // banner's extra section.
        updateSchedulingBanner(appointment.getNumberOfAvailableAppointments() > 0);
    }
}
