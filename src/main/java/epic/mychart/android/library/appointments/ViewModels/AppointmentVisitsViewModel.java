/*
 * Builds one VisitItemViewModel per component appointment of a composite appointment and publishes
 * that list through the observable visits field for binding. Each item gets this object as its
 * listener, so its selection, location, contact and map events come back here and are passed on to
 * the VisitsListener supplied through setCallback. Events are dropped while no listener is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model to represent the appointment visits
 */

public class AppointmentVisitsViewModel implements AppointmentActionHandler, VisitItemViewModel.VisitItemListener {
    public interface VisitsListener {
        void onCancel(Appointment appt);

        void onSendMessage(String recipient, String earlyArrivalItem);

        void onContactSelected(String title);

        void onMapSelected(String cityState, LatLng latLng);
    }

    /**
     * Null until setCallback receives a VisitsListener; every forwarding method checks it before
     * calling.
     */
    private VisitsListener listener;


    /**
     * A data binding state object for the composite visits section.
     */
    public final PEChangeObservable<ArrayList<VisitItemViewModel>> visits = new PEChangeObservable<>(new ArrayList<VisitItemViewModel>());

    /**
     * Checks if the appointment has visits
     *
     * @param appointmentHolder the appointment to check
     */
    public static boolean hasVisits(AppointmentHolder appointmentHolder) {
        // True only when the wrapped appointment reports component appointments; populate uses
        // this as its guard.
        return appointmentHolder.appointment.hasComponentAppointments();
    }

    @Override
    public void onVisitSelected(Appointment appt) {
        if (this.listener != null) {
            this.listener.onCancel(appt);
        }
    }

    @Override
    public void onLocationSelected(String title, String subtitle) {
        if (this.listener != null) {
            this.listener.onSendMessage(title, subtitle);
        }
    }

    @Override
    public void onContactSelected(String subtitle) {
        if (this.listener != null) {
            this.listener.onContactSelected(subtitle);
        }
    }

    @Override
    public void onMapSelected(String title, LatLng subtitle) {
        if (this.listener != null) {
            this.listener.onMapSelected(title, subtitle);
        }
    }

    @Override
    public void setCallback(Object listener) {
        // Objects of any other type are ignored, and the previous listener stays in place.
        if (listener instanceof VisitsListener) {
            this.listener = (VisitsListener) listener;
        }
    }

    @Override
    public void populate(AppointmentHolder appointmentHolder) {
        // With no components the method returns before touching visits, so any list published
        // earlier stays as it was.
        if (!hasVisits(appointmentHolder)) {
            return;
        }
        Appointment appt = appointmentHolder.appointment;
        ArrayList<VisitItemViewModel> visitVMs = new ArrayList<>();
        List<Appointment> componentAppts = appt.getComponentAppointments();
        for (int i = 0; i < componentAppts.size(); ++i) {
            Appointment componentAppt = componentAppts.get(i);
            // The loop index becomes the visit's position, which the item shows plus one in its
            // accessibility label, so the first component reads as part 1.
            VisitItemViewModel visitVM = new VisitItemViewModel(componentAppt, i);
            visitVM.setListener(this);
            visitVMs.add(visitVM);
        }
        // A fresh list is assigned rather than the existing one being changed, so the observable
        // gets a new value once per populate.
        this.visits.setValue(visitVMs);
    }
}
