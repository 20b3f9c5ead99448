/*
 * Builds a calendar edit intent for an appointment and shows a two-option dialog that chooses
 * between a detailed and a low-detail event. requestCalendarAccess checks its arguments and opens
 * the dialog, which reports the choice to a CalendarChoiceListener. createCalendarIntent works out
 * the start time, end or all-day flag, title, description and location, and in low-detail mode
 * swaps the title for one from getNoDetailTitle and clears the address. Session supplies the proxy
 * state, patient name and brand name used in the text.
 */
package epic.mychart.android.library.utilities;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;

import java.util.Date;
import java.util.TimeZone;

public class CalendarEventUtil {

    /**
     * When highDetail is true, the description gets arrival location, phone and visit description;
     * otherwise it gets only a generic brand line and the event has no location.
     */
    public static Intent createCalendarIntent(Activity activity, Appointment appt,
                                              boolean highDetail) {
        boolean fullText = highDetail;
        boolean isAdmission = appt.isAdmissionCategory();

        Date arrivalDate = appt.getArrivalDateTime();
        // If any one of these four flags is set, the event is untimed and is sent as an all-day
        // event with no end time.
        boolean isTimed = (!appt.isTimeTbd() && !appt.isSurgeryVisit() && !appt.hasSurgeryTimeOfDay()
                && !appt.shouldHideVisitTime());

        String title = appt.getDisplayName(activity);
        // This 60-minute default stays for non-admissions unless the appointment reports a
        // positive duration it may display; admissions set it to 0.
        int durationMinutes = 60;
        // Only timed events start at the arrival time; untimed ones, or those with no arrival
        // date, use the adjusted start.
        Date startDate = (isTimed && arrivalDate != null) ? arrivalDate : appt.getAdjustedStartDateTime();
        long apptSTime = startDate.getTime();
        TimeZone apptTZ = appt.getAppointmentTimeZone();
        if (!isTimed) {
            //shift the time from the appointment's time zone to the default time zone
            //  for an all-day event.
            long modifiedApptTimeInMillis = apptTZ.getOffset(apptSTime) + apptSTime;
            // Worked example: midnight in a UTC+2 appointment zone is 22:00 UTC the day before.
            // Adding 2 hours gives 00:00 UTC on the right date, and subtracting a default offset
            // of -5 hours gives 05:00 UTC, which is midnight on the same date in the device zone.
            apptSTime = modifiedApptTimeInMillis - TimeZone.getDefault().getOffset(modifiedApptTimeInMillis);
        }

        if (appt.isAdmissionCategory()) {
            //No duration for admissions
            durationMinutes = 0;
        } else {
            if (appt.getDurationMinutes() > 0 && appt.getCanDisplayDuration()) {
                durationMinutes = appt.getDurationMinutes();
            }
        }

        String description = "";
        StringBuilder sb = new StringBuilder();
        Provider provider = appt.getPrimaryProvider();
        Department department = appt.getPrimaryDepartment();
        String providerName = provider != null ? provider.getName() : "";

        boolean arrivalTimeChanged = AppointmentDisplayUtil.isArrivalTimeChanged(appt);
        // When the arrival time has changed, its text is the first line of the description.
        if (arrivalTimeChanged) {
            String activityText = AppointmentDisplayUtil.getArrivalTimeText(activity, appt);
            if (!StringUtilities.isEmpty(activityText)) {
                sb.append(activityText);
                sb.append("\n");
            }
        }

        // No newline follows this line; each later section adds one only when the builder already
        // has text.
        if (!appt.isTimeTbd() && !appt.isArrivalTimeDisplayed()) {
            String timeString = AppointmentDisplayUtil.getExpectedTimeText(activity, appt);
            if (!timeString.isEmpty()) {
                sb.append(activity.getString(R.string
                        .wp_appointment_calendar_appointment_time, timeString));
            }
        }


        // Proxy titles add the patient's name. Non-admission titles add the provider name, which
        // is empty when there is no primary provider.
        if (isAdmission) {
            if (Session.isCurrentProxy()) {
                title = activity.getString(R.string.wp_appointment_calendar_title_for_inpatient_subject, title, Session.getCurrentPatientAccess().getName());
            }
        } else {
            if (Session.isCurrentProxy()) {
                title = activity.getString(R.string.wp_futureappointment_event_title_proxy, title, providerName, Session.getCurrentPatientAccess().getName());
            } else {
                title = activity.getString(R.string.wp_futureappointment_event_title, title, providerName);
            }
        }

        String location = "";
        if (isAdmission) {
            // Admissions use the appointment's location name. Other visits use the department
            // address, and virtual or home visits get none.
            location = appt.getLocation().getName();
        } else {
            if (!appt.isVirtualOrHomeVisit() && department != null) {
                location = department.getDisplayAddress();
            }
        }

        if (fullText) {
            // If uncompressed, pack in the full description.

            if (!appt.isVirtualOrHomeVisit() && department != null) {
                String arrivalLocation = department.getArrivalLocation();
                if (!StringUtilities.isEmpty(arrivalLocation)) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    String arrivalLocationText = activity.getString(R.string
                            .wp_futureappointment_event_description_arrival_location,
                            arrivalLocation);
                    sb.append(arrivalLocationText);
                }
            }

            // The phone line is left out for telemedicine and when the department is missing or
            // has no phone.
            String phone = department != null ? department.getContactPhone() : "";
            if (!appt.isTelemedicine() && !StringUtilities.isEmpty(phone)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(activity.getString(R.string.wp_futureappointment_event_description_phone, phone));
            }

            if (sb.length() > 0) {
                sb.append("\n");
            }
            // In detailed mode the visit description always comes last, even if the builder was
            // empty before it.
            sb.append(appt.getVisitDescription());
        } else {
            // Set a different title for the appointment
            title = getNoDetailTitle(activity, appt);

            //This is a compressed text view. Only store non-identifying information.
            // That is, the title.

            if (sb.length() > 0) {
                sb.append("\n");
            }
            // This low-detail line uses only the brand name, and the title was already replaced by
            // a generic one above.
            sb.append(activity.getString(R.string.wp_futureappointment_event_description_lowdetail, Session.getBrandName()));

            // Don't store location in compressed text view mode.
            // That is, no address.
            location = "";
        }
        description = sb.toString();

        // Each time is set under both its insert-intent extra name and its event column name, so
        // the calendar app can read either one.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("beginTime", apptSTime);
        intent.putExtra("dtstart", apptSTime);

        // For non-admissions, durationMinutes is always positive at this point, so every timed
        // non-admission event gets an end time.
        if (!isTimed) {
            //don't set an end date if not timed for the event to render
            //  as an all-day event
            intent.putExtra("allDay", true);
        } else if (durationMinutes > 0 || isAdmission) {//only include the endTime if there is an actual duration
            long apptETime;
            if (isAdmission) {
                //admissions don't have an end time, so just use the start time.
                apptETime = apptSTime;
            } else {
                // The end is measured from the adjusted start, not from apptSTime. A 30-minute
                // visit adds 1,800,000 ms to that start, even when the event begins at an earlier
                // arrival time.
                apptETime = appt.getAdjustedStartDateTime().getTime() + (durationMinutes * 60 * 1000);
            }

            intent.putExtra("endTime", apptETime);
            intent.putExtra("dtend", apptETime);
            intent.putExtra("duration", durationMinutes);
        }
        // The appointment's time zone is sent for timed and all-day events alike.
        intent.putExtra("eventTimezone", apptTZ.getID());
        if (!StringUtilities.isEmpty(location)) {
            intent.putExtra("eventLocation", location);
        }

        return intent;
    }

    /**
     * Starts adding an appointment to the calendar. The calendar app is opened through an insert
     * intent, which needs no calendar permission, so this only asks which kind of event to add.
     */
    public static void requestCalendarAccess(FragmentActivity activity, final CalendarChoiceListener listener) {
        // On any of these conditions it returns without showing a dialog or calling the listener.
        if (activity == null || listener == null || activity.isFinishing()) {
            return;
        }
        showAddToCalendarDialog(activity, listener);
    }

    /**
     * Item 0 (details) reports true and item 1 (summary) reports false. onCancel is reached only
     * from this click handler, for any other index.
     */
    public static void showAddToCalendarDialog(Context context, final CalendarChoiceListener listener) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final String[] optionItems = new String[]{
                context.getString(R.string.wp_futureappointment_alert_addtocalendar_details),
                context.getString(R.string.wp_futureappointment_alert_addtocalendar_summary)
        };

        alertDialogBuilder.setTitle(R.string.wp_futureappointment_addtocalendar);
        alertDialogBuilder.setItems(optionItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                switch (index) {
                    case 0:
                        listener.onDetailSelected(true);
                        break;
                    case 1:
                        listener.onDetailSelected(false);
                        break;
                    default:
                        listener.onCancel();
                }

                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * A proxy session with a non-blank patient name gets the name-bearing variant for labor and
     * delivery, admission or other visits. A missing access or a blank name falls back to the
     * generic titles, just as a non-proxy session does.
     */
    private static String getNoDetailTitle(Context context, Appointment appt) {
        String title;

        PatientAccess access = Session.getCurrentPatientAccess();
        String name = null;
        if (access != null) {
            name = access.getName();
        }

        if (Session.isCurrentProxy() && !StringUtils.isBlank(name)) {
            switch (appt.getVisitCategory()) {
                case UpcomingLD:
                    title = context.getString(R.string.wp_appointment_no_detail_ld_proxy, name);
                    break;
                case UpcomingAdmission:
                    title = context.getString(R.string.wp_appointment_no_detail_admission_proxy, name);
                    break;
                default:
                    title = context.getString(R.string.wp_appointment_no_detail_proxy, name);
                    break;
            }
        } else {
            switch (appt.getVisitCategory()) {
                case UpcomingLD:
                    title = context.getString(R.string.wp_appointment_no_detail_ld);
                    break;
                case UpcomingAdmission:
                    title = context.getString(R.string.wp_appointment_no_detail_admission);
                    break;
                default:
                    title = context.getString(R.string.wp_appointment_default_calendar_event_title);
                    break;
            }
        }

        return title;
    }

    /**
     * hiDetail is true for the detailed option and false for the summary option.
     */
    public interface CalendarChoiceListener {
        void onDetailSelected(boolean hiDetail);

        void onCancel();
    }
}
