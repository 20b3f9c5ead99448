/*
 * Turns an appointment holder into observable texts and icon buttons for the location section
 * (name, addresses, travel info, calendar, directions and call) and sends taps back out through an
 * AppointmentLocationListener. populate must run before the tap handlers can do anything. It
 * stores the appointment and the department coordinates, and onDirectionsClicked and onCallClicked
 * read back the subtitle and phone observables it filled. Every observable starts at null, and
 * populate writes null to an action's button and label when that action is not offered. The
 * listener is set separately through setCallback, and outgoing calls are dropped while it is
 * missing.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

public class AppointmentLocationViewModel implements AppointmentActionHandler {
    public final PEChangeObservable<DisplayText> nameText;
    public final PEChangeObservable<DisplayText> addressText;
    public final PEChangeObservable<DisplayText> subtitleText;
    public final PEChangeObservable<DisplayText> travelText;

    public final PEChangeObservable<DisplayText> phoneText;
    public final PEChangeObservable<ListItemIcon> directionsButton;
    public final PEChangeObservable<ListItemIcon> calendarButton;
    public final PEChangeObservable<ListItemIcon> callButton;

    public final PEChangeObservable<DisplayText> directionsLabel;
    public final PEChangeObservable<DisplayText> callLabel;

    /**
     * Set only by populate once the appointment passes the location gate, so notifyAddToCalendar
     * does nothing until then.
     */
    private Appointment appointment;
    /**
     * Department coordinates captured in populate, separate from the local AppointmentLocation
     * also named location inside populate.
     */
    private LatLng location;
    private AppointmentLocationListener listener;

    public AppointmentLocationViewModel() {
        nameText = new PEChangeObservable<>(null);
        addressText = new PEChangeObservable<>(null);
        subtitleText = new PEChangeObservable<>(null);
        travelText = new PEChangeObservable<>(null);
        phoneText = new PEChangeObservable<>(null);
        directionsButton = new PEChangeObservable<>(null);
        calendarButton = new PEChangeObservable<>(null);
        callButton = new PEChangeObservable<>(null);
        directionsLabel = new PEChangeObservable<>(null);
        callLabel = new PEChangeObservable<>(null);
    }

    @Override
    public void setCallback(Object listener) {
        // An object of any other type is ignored, and the earlier listener stays in place.
        if (listener instanceof AppointmentLocationListener) {
            this.listener = (AppointmentLocationListener)listener;
        }
    }

    public void notifyAddToCalendar() {
        if (appointment == null || listener == null) return;

        listener.onAddToCalendar(appointment);
    }

    public interface AppointmentLocationListener {
        void onAddToCalendar(Appointment appointment);
        void onCall(String phoneNumber);
        void onDirections(String destinationName, LatLng destinationCoordinates);
    }

    @Override
    public void populate(AppointmentHolder holder) {
        final Appointment appt = holder.appointment;
        AppointmentLocation location = appt.getLocation();
        // When the appointment is unscheduled or has no location, this returns before touching any
        // observable, so values from an earlier populate stay as they were.
        if (!canShowLocation(holder) || location == null) {
            return;
        }

        this.appointment = appt;

        // Location Name
        String nameString = location.getName();
        // Falls back to the primary organization's name when the location has none; if there is no
        // organization either, the name text wraps null.
        if (StringUtils.isNullOrEmpty(nameString)) {
            OrganizationInfo org = appt.getPrimaryOrgInfo();
            nameString = (org == null) ? null : org.getOrganizationName();
        }
        nameText.setValue(new DisplayText.StaticText(nameString));

        // Location Address
        String simpleAddressString = AppointmentDisplayUtil.getDepartmentAddress(appt);
        // This short department address is also read back by onDirectionsClicked as the
        // destination name, so it is set whether or not directions are offered.
        subtitleText.setValue(new DisplayText.StaticText(simpleAddressString));

        // Location Detailed Address
        addressText.setValue(new DisplayText.StaticText(location.getFormattedAddress()));

        // Travel Information
        travelText.setValue(new DisplayText.StaticText(AppointmentDisplayUtil.getTravelInfo(appt)));

        // Add to Calendar
        ListItemIcon calendarItem = new ListItemIcon(
                new DisplayText.ExternalBanner(R.string.wp_appointments_add_to_calendar_alert_action_title),
                R.drawable.wp_icon_add_to_cal
        );
        calendarButton.setValue(calendarItem);

        // Directions
        appt.getLocation();
        Department department = appt.getPrimaryDepartment();
        // Coordinates come from the primary department, not from the appointment location; a null
        // here makes onDirectionsClicked stop before calling the listener.
        this.location = (department == null) ? null : department.getLatLng();
        // Directions need both a non-empty short address and the DRIVINGDIRECTIONS security point
        // on the current patient; otherwise the button and its label are set to null.
        if (!StringUtils.isNullOrEmpty(simpleAddressString) && Session.getCurrentPatientAccess().hasSecurityPoint("DRIVINGDIRECTIONS")) {
            ListItemIcon directionsItem = new ListItemIcon(
                    new DisplayText.ExternalBanner(R.string.wp_future_appointment_map_button_title),
                    R.drawable.wp_icon_directions
            );
            directionsButton.setValue(directionsItem);
            directionsLabel.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_acc_map_button_string, simpleAddressString));
        } else {
            directionsButton.setValue(null);
            directionsLabel.setValue(null);
        }

        // Telephone
        String phoneNumber = appt.getPhoneNumber();
        // Telemedicine visits get no phone row even when a number is on file; clearing phoneText
        // also means onCallClicked finds no number to send.
        if (appt.isTelemedicine() || StringUtils.isNullOrEmpty(phoneNumber)) {
            phoneText.setValue(null);
            callButton.setValue(null);
            callLabel.setValue(null);
        } else {
            phoneText.setValue(new DisplayText.StaticText(phoneNumber));
            ListItemIcon callItem = new ListItemIcon(
                    new DisplayText.ExternalBanner(R.string.wp_future_appointment_call_button_title),
                    R.drawable.wp_icon_call
            );
            callButton.setValue(callItem);
            callLabel.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_acc_call_button_string, phoneNumber));
        }
    }

    /**
     * Static so callers can check a holder alone; populate applies the same gate before filling
     * anything.
     */
    public static boolean canShowLocation(AppointmentHolder holder) {
        Appointment appt = holder.appointment;

        if (!appt.isScheduled()) {
            return false;
        }

        return appt.getLocation() != null;
    }

    /**
     * Resolves the subtitle with the given context and passes it with the stored coordinates; it
     * stops silently when populate never ran, the address resolves empty, the coordinates are
     * missing or no listener is set.
     */
    public void onDirectionsClicked(Context context) {
        DisplayText addressDisplayText = subtitleText.getValue();
        if (addressDisplayText == null) return;

        String location = addressDisplayText.getString(context);
        if (StringUtils.isNullOrEmpty(location)) return;

        if (this.location != null && listener != null) {
            listener.onDirections(location, this.location);
        }
    }

    /**
     * The number sent to the listener is the one shown in phoneText, so a telemedicine visit or a
     * missing number never produces a call.
     */
    public void onCallClicked(Context context) {
        DisplayText phoneNumberText = phoneText.getValue();
        if (phoneNumberText == null) return;

        String phoneNumber = phoneNumberText.getString(context);
        if (!StringUtils.isNullOrEmpty(phoneNumber) && listener != null) {
            listener.onCall(phoneNumber);
        }
    }
}
