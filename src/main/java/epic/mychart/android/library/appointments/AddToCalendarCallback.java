package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.CalendarEventUtil;

/**
 * Callback to launch the calendar to add an appointment
 */
class AddToCalendarCallback implements CalendarEventUtil.CalendarChoiceListener {
    // The activity that launches the calendar
    final Activity activity;

    // The appointment to add to calendar
    final Appointment appointment;

    // The fragment where we launch the calendar
    final FutureAppointmentFragment fragment;

    /**
     * baseFragment is not stored; the calendar is launched from the separate fragment argument.
     */
    AddToCalendarCallback(FutureAppointmentFragment baseFragment, Activity activity, Appointment apt, FutureAppointmentFragment fragment) {
        this.activity = activity;
        this.appointment = apt;
        this.fragment = fragment;
    }

    @Override
    public void onDetailSelected(boolean includeDetails) {
        Intent calIntent = CalendarEventUtil.createCalendarIntent(activity, (appointment), includeDetails);
        // Any launch failure, such as no app handling the calendar intent, falls back to a message
        // dialog rather than crashing.
        try {
            fragment.startActivity(calIntent);
        } catch (Exception ex) {
            DialogHelper.createMessageDialog(activity, R.string.wp_futureappointment_alert_nocalendar_message);
        }
    }

    @Override
    public void onCancel() {
        // Nothing to do on cancel
    }
}
