/*
 * Gives the video visit section a banner saying when the patient joined the video queue. populate
 * passes the holder's appointment to updateBanner. updateBanner sets the banner only for an
 * appointment that is in the queue and has a join time, and it builds text that is formatted when
 * a Context is supplied.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

public class VideoVisitSectionViewModel implements AppointmentActionHandler {
    public final PEChangeObservable<DisplayText> videoVisitBanner;

    public VideoVisitSectionViewModel()
    {
        videoVisitBanner = new PEChangeObservable<>(null);
    }

    @Override
    public void setCallback(Object listener)
    {
        // Nothing to do here. We have no actions to handle.
    }

    @Override
    public void populate(AppointmentHolder model)
    {
        updateBanner(model.appointment);
    }

    /**
     * Both conditions are needed, because the banner text is built from getQueueJoinTime.
     */
    public static boolean isEligible(Appointment appointment)
    {
        return appointment.isInVideoQueue() && appointment.getQueueJoinTime() != null;
    }

    public static boolean isEligibleFromModel(AppointmentHolder holder)
    {
        return isEligible(holder.appointment);
    }

    public void updateBanner(final Appointment appointment)
    {
        // For an appointment that is not eligible, the previous banner value is left unchanged
        // rather than cleared.
        if (!VideoVisitSectionViewModel.isEligible(appointment))
        {
            return;
        }

        // The text is resolved only when a Context is given. So the 12- or 24-hour format and the
        // strings follow the device settings at the time the text is shown.
        DisplayText displayText = new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
        {
            @Override
            public String resolve(Context context)
            {
                DateUtil.DateFormatType type = (DateFormat.is24HourFormat(context)) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;
                String visitTime = DateUtil.formatDate(context, appointment.getQueueJoinTime(), type);
                String timeZone = AppointmentService.getTimeZoneDisplayName(appointment.getAppointmentTimeZone(), appointment.getAdjustedStartDateTime());
                // The time zone is added only when it has a display name. Otherwise the label
                // shows the time alone.
                if (!StringUtilities.isEmpty(timeZone))
                {
                    visitTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, visitTime, timeZone);
                }

                return context.getString(R.string.wp_video_visit_queue_time_label, visitTime);
            }
        });
        videoVisitBanner.setValue(displayText);
    }
}
