/*
 * Fills the barcode section of an appointment: a header worded at display time, the barcode key
 * and bitmap, and whether arrival monitoring is on. canShowBarcode gates populate. The barcode
 * comes from the appointment itself or, when it has component appointments, from the first
 * component that has one. The section takes no listener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

public class BarcodeSectionViewModel implements AppointmentActionHandler {
    public final PEChangeObservable<DisplayText> headerText;
    public final PEChangeObservable<DisplayText> barcodeText;
    public final PEChangeObservable<Bitmap> barcodeImage;
    /**
     * Starts as TRUE until populate computes the real value.
     */
    public final PEChangeObservable<Boolean> arrivalMonitored;

    public BarcodeSectionViewModel() {
        headerText = new PEChangeObservable<>(null);
        barcodeText = new PEChangeObservable<>(null);
        barcodeImage = new PEChangeObservable<>(null);
        arrivalMonitored = new PEChangeObservable<>(Boolean.TRUE);
    }

    @Override
    public void setCallback(Object listener) {
        return;
    }

    @Override
    public void populate(final AppointmentHolder holder) {
        if (!canShowBarcode(holder)) return;

        final Appointment appt = holder.appointment;

        // Barcode header
        headerText.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String title = context.getString(R.string.wp_appointment_barcode_section_title_help_text);

                String restoreManually = AppointmentDisplayUtil.getEcheckinCompleteDetails(context, appt);
                // There are three outcomes. If e-check-in is not completed but is available, the
                // uncompleted line is added below the help text. If it is completed, the completed
                // line goes above the help text. Otherwise the help text shows alone. Both extra
                // lines embed the completion details string.
                if (appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed && AppointmentDisplayUtil.isEcheckInAvailableForVisit(appt)) {
                    title += "\n" + context.getString(R.string.wp_appointment_barcode_section_title_echeckin_uncompleted, restoreManually);
                } else if (appt.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                    title = context.getString(R.string.wp_appointment_barcode_section_title_echeckin_completed, restoreManually) +
                            "\n" +
                            title;
                }

                return title;
            }
        }));

        // Barcode
        if (appt.hasComponentAppointments()) {

            boolean barcodeDependentApptExists = false;

            for (Appointment waitListAppt : appt.getComponentAppointments()) {
                if (waitListAppt.hasBarcode()) {
                    String barcode = waitListAppt.getBarcodeKey();
                    barcodeText.setValue(new DisplayText.StaticText(barcode));
                    // Create barcode bitmap
                    Bitmap barcodeBitmap = waitListAppt.getBarcodeBitmap();
                    barcodeImage.setValue(barcodeBitmap);
                    barcodeDependentApptExists = true;
                    break;
                }
            }

            // No component had a barcode, so both the key and the image are cleared.
            if (!barcodeDependentApptExists) {
                barcodeText.setValue(null);
                barcodeImage.setValue(null);
            }

        } else {
            // Without components, canShowBarcode passes only when the appointment itself has a
            // barcode, so this key comes from an appointment that reports one.
            String barcode = appt.getBarcodeKey();
            barcodeText.setValue(new DisplayText.StaticText(barcode));
            // Create barcode bitmap
            Bitmap barcodeBitmap = appt.getBarcodeBitmap();
            barcodeImage.setValue(barcodeBitmap);
        }

        // Arrival Monitoring
        MonitoredForArrivalAppointment arrivalAppt = new MonitoredForArrivalAppointment(appt, 0);
        // The observable holds the inverse of isMonitoringDisabled for this appointment.
        arrivalMonitored.setValue(!arrivalAppt.isMonitoringDisabled());
    }

    public static boolean canShowBarcode(AppointmentHolder holder) {
        Appointment appt = holder.appointment;
        if (appt.hasBarcode()) return true;
        if (appt.hasComponentAppointments()) {
            for (Appointment component : appt.getComponentAppointments()) {
                if (component.hasBarcode()) return true;
            }
        }
        return false;
    }
}
