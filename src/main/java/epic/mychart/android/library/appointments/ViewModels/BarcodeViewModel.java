package epic.mychart.android.library.appointments.ViewModels;

import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * The collapsible barcode section of the appointment details: the barcode image to show at
 * check-in, a line that tells what it is for, and the barcode key under it.
 */
public class BarcodeViewModel implements AppointmentActionHandler
{
    public final PEChangeObservable<DisplayText> detailText = new PEChangeObservable<>(null);
    public final PEChangeObservable<Bitmap> barcodeBitmap = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> keyText = new PEChangeObservable<>(null);
    /**
     * Whether BarcodeView shows the section open: it starts open (true).
     */
    public final PEChangeObservable<Boolean> expanded = new PEChangeObservable<>(Boolean.TRUE);

    public static boolean isBarcodeVisible(AppointmentHolder holder)
    {
        Appointment appointment = holder == null ? null : holder.appointment;
        return appointment != null && !appointment.isCanceled() && appointment.hasBarcode();
    }

    @Override
    public void setCallback(Object listener)
    {
        // This section raises no events.
    }

    @Override
    public void populate(AppointmentHolder holder)
    {
        if (!isBarcodeVisible(holder))
        {
            detailText.setValue(null);
            barcodeBitmap.setValue(null);
            keyText.setValue(null);
            return;
        }
        Appointment appointment = holder.appointment;
        detailText.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_barcode_section_title_help_text));
        barcodeBitmap.setValue(appointment.getBarcodeBitmap());
        String key = appointment.getBarcodeKey();
        keyText.setValue(StringUtils.isBlank(key) ? null : new DisplayText.StaticText(key));
    }
}
