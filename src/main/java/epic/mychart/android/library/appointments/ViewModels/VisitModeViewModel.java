/*
 * Sets the label and icon that mark an appointment as a video or telephone visit. updateVisitMode
 * checks isVisitModeApplicable and then publishes a string resource as text and a drawable id as
 * iconResId; both start as null.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

public class VisitModeViewModel implements AppointmentHolderViewModel
{
    public final PEChangeObservable<DisplayText> text = new PEChangeObservable<>(null);
    public final PEChangeObservable<Integer> iconResId = new PEChangeObservable<>(null);

    public static boolean isVisitModeApplicable(final AppointmentHolder holder)
    {
        final Appointment appointment = holder.appointment;

        // Admission and upcoming ED appointments never show a visit mode.
        if(appointment.isAdmissionCategory())
        {
            return false;
        }

        if(appointment.isUpcomingED())
        {
            return false;
        }

        return appointment.getVisitMode() == Appointment.VisitMode.Video || appointment.getVisitMode() == Appointment.VisitMode.Telephone;
    }

    @Override
    public void updateVisitMode(AppointmentHolder holder)
    {
        // When the mode does not apply, both observables keep their earlier values rather than
        // being cleared.
        if (!isVisitModeApplicable(holder))
        {
            return;
        }

        final Appointment appointment = holder.appointment;
        int textResId = 0;
        int iconResId = 0;

        // The applicability check restricts the mode to Video or Telephone, so both resource ids
        // are set before they are published.
        switch(appointment.getVisitMode())
        {
            case Video:
                textResId = R.string.wp_video_visit_mode_text;
                iconResId = R.drawable.wp_video_visit_button_prefix;
                break;
        case Telephone:
                textResId = R.string.wp_telephone_visit_mode_text;
                iconResId = R.drawable.wp_icon_phone;
                break;
        }

        this.text.setValue(new DisplayText.ExternalBanner(textResId));
        this.iconResId.setValue(iconResId);
    }

    @Override
    public void setListener(final Object listener)
    {
        // No listener needed
    }
}
