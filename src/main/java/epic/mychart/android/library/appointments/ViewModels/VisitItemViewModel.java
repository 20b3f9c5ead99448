package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

/**
 * A view model to represent a composite visit
 */
public class VisitItemViewModel implements AppointmentDetailsViewModel2.AppointmentActionListener {
    public interface VisitItemListener {
        void onVisitSelected(Appointment appt);
        void onLocationSelected(String recipient, String earlyArrivalItem);
        void onContactSelected(String title);
        void onMapSelected(String cityState, LatLng latLng);
    }

    private VisitItemListener listener;

    /**
     * A data binding state object for the visit's title.
     */
    public final PEChangeObservable<DisplayText> title = new PEChangeObservable<>(null);
    /**
     * A data binding state object for the visit's subtitle, after the arrive early text.
     */
    public final PEChangeObservable<DisplayText> subtitle = new PEChangeObservable<>(null);
    /**
     * A data binding state object for the visit's detail, past its expected time.
     */
    public final PEChangeObservable<DisplayText> detailText = new PEChangeObservable<>(null);
    /**
     * A data binding state object for the visit's footer, to display its status or duration.
     */
    public final PEChangeObservable<DisplayText> footerText = new PEChangeObservable<>(null);
    /**
     * A data binding state object for the view model that holds the details of the visit for contacting a provider and getting directions.
     */
    public final PEChangeObservable<AppointmentDetailsViewModel2> detailsViewModel = new PEChangeObservable<>(null);
    /**
     * A data binding state object for whether this visit has a directions and arrival action.
     */
    public final PEChangeObservable<Boolean> hasLocation = new PEChangeObservable<>(null);
    /**
     * A data binding state object for whether this visit has a details action.
     */
    public final PEChangeObservable<Boolean> hasDetails = new PEChangeObservable<>(null);
    /**
     * A data binding state object for this visit's add to calendar action
     */
    public final PEChangeObservable<ListItemIcon> calendarAction = new PEChangeObservable<>(null);
    /**
     * A data binding state object for this visit's accessibility summary and information
     */
    public final PEChangeObservable<DisplayText> accessibilityLabel = new PEChangeObservable<>(null);


    private Appointment appointment;

    public VisitItemViewModel(Appointment appointment, int index) {
        this.appointment = appointment;
        // Captured as final copies so the text providers below can use them.
        final int visitIndex = index;
        final Appointment appt = this.appointment;
        title.setValue(appt.getDisplayTitle());
        // Shows the arrival time when there is one, otherwise the expected time.
        subtitle.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String arrTime = AppointmentDisplayUtil.getArrivalTimeText(context, appt);
                if (StringUtils.isBlank(arrTime)) {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appt);
                } else {
                    return arrTime;
                }
            }
        }));
        accessibilityLabel.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                String arrTime = AppointmentDisplayUtil.getArrivalTimeText(context, appt);
                if (StringUtils.isBlank(arrTime)) {
                    arrTime = AppointmentDisplayUtil.getExpectedTimeText(context, appt);
                }
                // The index is zero based, so the first visit reads as part "1"; null when no time
                // text is available.
                return StringUtils.isBlank(arrTime) ? null : context.getString(R.string.wp_appointment_acc_composite_visit_part, Integer.toString(visitIndex + 1)) + " " + arrTime;
            }
        }));
        detailText.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                // The expected time appears here only when the subtitle already shows an arrival
                // time, so it is never shown twice.
                String arrTime = AppointmentDisplayUtil.getArrivalTimeText(context, appt);
                if (StringUtils.isBlank(arrTime)) {
                    return null;
                } else {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appt);
                }
            }
        }));
        footerText.setValue(AppointmentDisplayUtil.getDurationDisplay(appt));
        // The location action depends only on there being an early arrival reason.
        hasLocation.setValue(!StringUtils.isBlank(appt.getEarlyArrivalReason()));
        boolean hasDetails = AppointmentDetailsViewModel2.hasProviderInfo(appt);
        this.hasDetails.setValue(hasDetails);
        if (hasDetails) {
            AppointmentDetailsViewModel2 detailsViewModel = new AppointmentDetailsViewModel2();
            // This item is set as the details listener so contact and map events pass on through
            // it.
            detailsViewModel.setListener(this);
            detailsViewModel.setAppointment(appt);
            this.detailsViewModel.setValue(detailsViewModel);
        } else {
            this.detailsViewModel.setValue(null);
        }

        // On demand and upcoming emergency visits get no add to calendar action.
        if (appt.isOnDemand() || appt.isUpcomingED()) {
            calendarAction.setValue(null);
        } else {
            DisplayText calendarDisplayText = new DisplayText.ExternalBanner(R.string.wp_appointments_add_to_calendar_alert_action_title);
            calendarAction.setValue(new ListItemIcon(calendarDisplayText, R.drawable.wp_icon_add_to_cal));
        }
    }

    /** Notify the listener that this visit was selected */
    public void select() {
        if (this.listener != null) {
            this.listener.onVisitSelected(this.appointment);
        }
    }

    /**
     * Notify the listener that the early arrival reason was selected.
     */
    public void openLocation(Context context) {
        if (listener != null) {
            String reason = this.appointment.getEarlyArrivalReason();
            String time = AppointmentDisplayUtil.getArrivalTimeText(context, this.appointment);
            // Nothing is sent unless both the reason and the arrival time are present.
            if (StringUtils.isBlank(reason) || StringUtils.isBlank(time)) return;
            listener.onLocationSelected(reason, time);
        }
    }

    @Override
    public void onContactSelected(String title) {
        if (this.listener != null) {
            this.listener.onContactSelected(title);
        }
    }

    @Override
    public void onMapSelected(String cityState, LatLng latLng) {
        if (this.listener != null) {
            this.listener.onMapSelected(cityState, latLng);
        }
    }

    /**
     * Adds a listener to be notified of view model state changes
     * @param listener The listener to add
     */
    public void setListener(VisitItemListener listener) {
        this.listener = listener;
    }
}
