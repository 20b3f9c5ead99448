/*
 * Turns a surgical case into three display pieces: a title whose text is built from a Context when
 * resolved, a list with one SurgicalProcedureViewModel per procedure, and an instructions view
 * model only when the case has surgical instructions. The title pairs the case date with a rough
 * AM/PM label from the time-of-day string, an exact time formatted in the given zone, or no time
 * at all. It picks a plural string by procedure count and appends the zone name when that zone
 * differs from the device default. All work happens in the constructor; the getters and setters
 * only read and replace fields.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A view model to represent a surgical case
 */
public class SurgicalCaseViewModel {
    /**
     * The title's text is computed inside the resolver using the Context given at display time,
     * including the device's 12/24-hour setting.
     */
    private OrganizationListViewModel title;
    /**
     * Stays null when the case has no surgical instructions.
     */
    private AppointmentInstructionsViewModel details;
    private List<SurgicalProcedureViewModel> procedures;

    /**
     * Creates a new view model
     * @param surgicalCase the surgical case
     * @param timeZone the time zone to use
     */
    public SurgicalCaseViewModel(final SurgicalCase surgicalCase, final TimeZone timeZone) {
        setTitle(new OrganizationListViewModel(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String time = surgicalCase.getTimeOfDay();
                Date date = surgicalCase.getDate();
                // At the end, an empty timeText selects the no-time title; "AM" or "PM" marks a
                // rough time; anything else is an exact formatted time.
                String timeText = "";
                String title = "";

                // With no date nothing is formatted, and the resolver returns the empty title.
                if (date != null) {
                    String dateText = DateUtil.formatDateOfType(context, date, DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR);
                    // A non-empty time-of-day string takes priority over the exact surgery time.
                    // It is upper-cased, so "pm" still yields PM. A string with neither marker
                    // leaves timeText empty.
                    if (!time.isEmpty()) {
                        time = time.toUpperCase();
                        if (time.contains("AM")) {
                            timeText = "AM";
                        } else if (time.contains("PM")) {
                            timeText = "PM";
                        }
                    } else {
                        // The exact time is formatted from the case date in timeZone; the surgery
                        // time string is only checked for presence.
                        if (!StringUtilities.isEmpty(surgicalCase.getSurgeryTime())) {
                            boolean use24Hour = android.text.format.DateFormat.is24HourFormat(context);
                            timeText = DateUtil.formatDateWithTimeZone(context, date, use24Hour ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME, timeZone);
                        }
                    }

                    // The count picks the plural form of whichever title is chosen. For example, 1
                    // procedure selects the singular wording and 3 the plural.
                    int procedureCount = surgicalCase.getProcedures() == null ? 0 : surgicalCase.getProcedures().size();
                    if (timeText.isEmpty()) {
                        title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, dateText);
                    } else if (!time.isEmpty()) {
                        if (android.text.format.DateFormat.is24HourFormat(context)) {
                            if (timeText.equals("AM")) {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM, procedureCount, dateText);
                            } else if (timeText.equals("PM")) {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM, procedureCount, dateText);
                            } else {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, dateText);
                            }
                        } else {
                            if (timeText.equals("AM")) {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM, procedureCount, dateText);
                            } else if (timeText.equals("PM")) {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM, procedureCount, dateText);
                            } else {
                                title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, dateText);
                            }
                        }
                    } else {
                        // Here timeText holds the exact formatted time, which is passed to the
                        // string alongside the date.
                        title = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_full, procedureCount, dateText, timeText);
                    }

                    // No zone suffix is added when there is no time, or when the case zone equals
                    // the device's default zone.
                    if (timeText.isEmpty() || TimeZone.getDefault().equals(timeZone)) {
                        return title;
                    }
                    // The suffix is added only if a non-empty display name comes back; otherwise
                    // the plain title is kept.
                    String timezoneString = AppointmentService.getTimeZoneDisplayName(timeZone, date);
                    if (!StringUtilities.isEmpty(timezoneString)) {
                        title = context.getString(R.string.wp_futureappointmenttime_timetimezone, title, timezoneString);
                    }

                }

                return title;
            }
        })));

        // One procedure view model per procedure, kept in the case's order.
        List<SurgicalProcedureViewModel> procedures = new ArrayList<>();
        for(SurgicalProcedure p : surgicalCase.getProcedures()) {
            SurgicalProcedureViewModel vm = new SurgicalProcedureViewModel(p);
            procedures.add(vm);
        }
        setProcedures(procedures);

        // details is left unset otherwise, so getDetails returns null.
        if(AppointmentInstructionsViewModel.hasSurgicalInstructions(surgicalCase)) {
            setDetails(new AppointmentInstructionsViewModel(surgicalCase));
        }
    }

    /**
     * Gets the title
     * @return the title
     */
    public OrganizationListViewModel getTitle() {
        return title;
    }

    /**
     * Gets the detail text
     * @return the detail text if it exists, otherwise null
     */
    public AppointmentInstructionsViewModel getDetails() {
        return details;
    }

    /**
     * Gets the procedures
     * @return the procedures
     */
    public List<SurgicalProcedureViewModel> getProcedures() {
        return procedures;
    }

    /**
     * Sets the title
     * @param title the title to set
     */
    public void setTitle(OrganizationListViewModel title) {
        this.title = title;
    }

    /**
     * Sets the details text
     * @param details the details text to set
     */
    public void setDetails(AppointmentInstructionsViewModel details) {
        this.details = details;
    }

    /**
     * Sets the procedures
     * @param procedures the procedures to set
     */
    public void setProcedures(List<SurgicalProcedureViewModel> procedures) {
        this.procedures = procedures;
    }
}
