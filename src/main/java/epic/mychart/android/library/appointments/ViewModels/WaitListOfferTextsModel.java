/*
 * Turns a wait-list offer appointment into the display texts of an offer row. The constructor
 * captures the title, date, visit type, provider and department texts once, leaving any that lack
 * source data null. Each getter resolves its text against a Context or returns null. Only
 * getTimeText reads the appointment again on each call, to format the time with a time zone.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * View model for wait list offer texts.
 */
public class WaitListOfferTextsModel
{
    private AutoWaitListAppointment waitListAppointment;
    private DisplayText title;
    private FormattedDate dateText;
    private DisplayText locationText;
    private DisplayText providerText;
    private DisplayText departmentText;
    private DisplayText departmentAddress;

    public WaitListOfferTextsModel(AutoWaitListAppointment appointment, boolean appointmentExists) {
        this.waitListAppointment = appointment;

        // Picks the title for an offer on an existing appointment versus a new one.
        int titleId = appointmentExists ? R.string.wp_wait_list_offer_scheduled_appointment_title : R.string.wp_wait_list_offer_new_appointment_title;
        title = new DisplayText.ExternalBanner(titleId);

        Date date = appointment.getDateTime();
        TimeZone displayTimeZone = appointment.getDisplayTimeZone();
        // The display time zone wins, and the appointment's own time zone is the fallback for the
        // formatted date.
        if (displayTimeZone == null) {
            displayTimeZone = appointment.getTimeZone();
        }
        // Without a date, dateText stays null and getDateText returns null.
        if (date != null) {
            dateText = new FormattedDate(date, displayTimeZone);
        }
        locationText = new DisplayText.StaticText(appointment.getVisitTypeName());
        Provider provider = appointment.getProvider();
        // No provider means no provider, department or address text; a provider without a
        // department still yields a provider name.
        if (provider != null) {
            providerText = new DisplayText.StaticText(provider.getName());
            Department department = provider.getDepartment();
            if (department != null) {
                departmentText = new DisplayText.StaticText(department.getName());
                departmentAddress = new DisplayText.StaticText(department.getDisplayAddress());
            }
        }
    }

    public FormattedDate getDateText(){
        return dateText;
    }

    public String getDepartmentAddress(Context context) {return departmentAddress == null ? null : departmentAddress.getString(context);}

    public String getDepartmentName(Context context) {return departmentText == null ? null : departmentText.getString(context);}

    public String getTitle(Context context) {return title == null ? null : title.getString(context);}

    public String getProviderName(Context context) {
        return providerText == null ? null : providerText.getString(context);
    }

    public String getTimeText(Context context) {
        Date date = waitListAppointment.getDateTime();
        if (date == null) return null;

        TimeZone wlaTimeZone = waitListAppointment.getTimeZone();
        TimeZone displayTimeZone = waitListAppointment.getDisplayTimeZone();

        // Without a display time zone, the time is formatted in the appointment's time zone and no
        // zone name is added.
        if (displayTimeZone == null) {
            return DateUtil.formatDateWithTimeZone(context, date, DateUtil.DateFormatType.TIME, wlaTimeZone);
        } else {
            String timeText = DateUtil.formatDateWithTimeZone(context, date, DateUtil.DateFormatType.TIME, displayTimeZone);
            // The zone name is appended only when the device's default zone differs from the
            // appointment's time zone. For example, a device zone equal to it gives just the time
            // text, even if the display zone differs.
            if (TimeZone.getDefault().equals(wlaTimeZone)) {
                return timeText;
            } else {
                String tzText = AppointmentService.getTimeZoneDisplayName(displayTimeZone, date);
                return context.getString(R.string.wp_futureappointmenttime_timetimezone, timeText, tzText);
            }
        }
    }

    public String getLocation(Context context) {
        return locationText == null ? null : locationText.getString(context);
    }
}
