package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * The line at the top of the details of a canceled appointment that says it was canceled.
 */
public class CancelledIndicatorViewModel implements AppointmentActionHandler
{
    public final PEChangeObservable<DisplayText> indicatorText = new PEChangeObservable<>(null);

    /**
     * This is the opposite of the barcode's canceled test, so the indicator and the barcode never
     * show together.
     */
    public static boolean isIndicatorVisible(AppointmentHolder holder)
    {
        Appointment appointment = holder == null ? null : holder.appointment;
        return appointment != null && appointment.isCanceled();
    }

    @Override
    public void setCallback(Object listener)
    {
        // This section raises no events.
    }

    @Override
    public void populate(AppointmentHolder holder)
    {
        // Set on every populate. Null hides the line again when a refreshed appointment is no
        // longer canceled.
        indicatorText.setValue(isIndicatorVisible(holder) ? new DisplayText.ExternalBanner(R.string.wp_appointment_cancelled_indicator) : null);
    }
}
