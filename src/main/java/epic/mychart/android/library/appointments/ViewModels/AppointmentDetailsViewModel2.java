/*
 * Turns one Appointment into observable display values for the provider and location section of an
 * appointment detail screen, and passes the call and directions actions back to a host.
 * setAppointment, called directly or through populate, fills the observables and also stores the
 * department coordinates in a private field. callPhone and openDirections later read those
 * observables and that field, so they only act after a binding has filled them. Actions reach the
 * host through the AppointmentActionListener supplied by setListener or setCallback, and
 * hasProviderInfo decides whether the section applies at all.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;

public class AppointmentDetailsViewModel2 implements AppointmentActionHandler {
    public final PEChangeObservable<DisplayText> providerName = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> admittingNote = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> departmentName = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> address = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> directionsAddress = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> parking = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> phoneNumber = new PEChangeObservable<>(null);
    public final PEChangeObservable<ProviderImageRequest> providerImage = new PEChangeObservable<>(null);
    public final PEChangeObservable<ListItemIcon> callButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<ListItemIcon> directionsButton = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> callAccessibilityText = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> directionsAccessibilityText = new PEChangeObservable<>(null);

    public final PEChangeObservable<Boolean> visible = new PEChangeObservable<>(true);

    private AppointmentActionListener listener;
    /**
     * Department coordinates stored by setAppointment and cleared for admissions; openDirections
     * needs them together with a non-blank directions address.
     */
    private LatLng location;

    /**
     * Decides in three steps: an admission with procedures never qualifies; otherwise a non-blank
     * primary provider name qualifies; failing that, only a non-admission with a non-blank
     * department name qualifies. For example, an admission with 2 procedures and a named provider
     * gives false, while a clinic visit with no provider but a named department gives true.
     */
    public static boolean hasProviderInfo(Appointment appointment) {
        if (appointment.isAdmissionCategory() && appointment.getProcedureCount() > 0) {
            return false;
        }
        Provider provider = appointment.getPrimaryProvider();
        String providerName = provider == null ? null : provider.getName();
        if (!StringUtils.isBlank(providerName)) {
            return true;
        }

        if (!appointment.isAdmissionCategory()) {
            Department department = appointment.getPrimaryDepartment();
            String departmentName = department == null ? null : department.getName();
            return !StringUtils.isBlank(departmentName);
        }

        return false;
    }
    public static boolean isProviderInfoVisible(AppointmentHolder appointmentHolder) {
        return hasProviderInfo(appointmentHolder.appointment);
    }

    public void setAppointment(Appointment appointment) {
        Provider primaryProvider = appointment.getPrimaryProvider();
        Department primaryDepartment = appointment.getPrimaryDepartment();

        // When the section does not apply, nothing is touched, so values from an earlier
        // appointment stay in the observables.
        if (!AppointmentDetailsViewModel2.hasProviderInfo(appointment)) return;

        // With no primary provider, providerName and admittingNote are cleared.
        if (primaryProvider != null) {
            String providerName = primaryProvider.getName();
            this.providerName.setValue(new DisplayText.StaticText(providerName));

            // The admitting-provider banner needs all three conditions: an admission, a non-blank
            // provider name, and isHovPreadmission false. In every other case the banner is
            // cleared.
            if (appointment.isAdmissionCategory() && !StringUtils.isBlank(providerName) && !appointment.isHovPreadmission()) {
                admittingNote.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_provider_is_admitting_provider));
            }
            else {
                admittingNote.setValue(null);
            }
        }
        else {
            this.providerName.setValue(null);
            admittingNote.setValue(null);
        }

        // Admissions show no department, address, parking or directions, and the stored
        // coordinates are dropped so openDirections does nothing for them.
        if (appointment.isAdmissionCategory()) {
            departmentName.setValue(null);
            location = null;
            directionsAddress.setValue(null);
            directionsButton.setValue(null);
            directionsAccessibilityText.setValue(null);
            address.setValue(null);
            parking.setValue(null);
        }
        else {
            if (AppointmentDisplayUtil.isVisitEditable(appointment)) {
                departmentName.setValue(new DisplayText.StaticText(primaryDepartment.getName()));
            } else {
                departmentName.setValue(null);
            }

            // The coordinates come from the department, but the directions text comes from the
            // location name. A department without coordinates therefore leaves the text visible
            // while openDirections does nothing.
            LatLng departmentLocation = primaryDepartment == null ? null : primaryDepartment.getLatLng();
            location = departmentLocation;

            String locationName = AppointmentDisplayUtil.getLocationName(appointment);
            if (StringUtils.isBlank(locationName)) {
                directionsAddress.setValue(null);
                directionsButton.setValue(null);
                directionsAccessibilityText.setValue(null);
            }
            else {
                directionsAddress.setValue(new DisplayText.StaticText(locationName));
                // The button and its spoken label also need the DRIVINGDIRECTIONS security point
                // on the current patient's access. Without it, the address text still shows.
                if (Session.getCurrentPatientAccess().hasSecurityPoint("DRIVINGDIRECTIONS")) {
                    ListItemIcon listItemIcon = new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions);
                    directionsButton.setValue(listItemIcon);

                    // Upcoming emergency visits use the visit wording and other appointments use
                    // the appointment wording; both include the location name.
                    int acsBanner = appointment.isUpcomingED() ? R.string.wp_visit_acc_map_button_string : R.string.wp_appointment_acc_map_button_string;
                    directionsAccessibilityText.setValue(new DisplayText.ExternalBanner(acsBanner, locationName));
                }
                else {
                    directionsButton.setValue(null);
                    directionsAccessibilityText.setValue(null);
                }
            }

            address.setValue(new DisplayText.StaticText(AppointmentDisplayUtil.getDepartmentAddress(appointment)));
            parking.setValue(new DisplayText.StaticText(AppointmentDisplayUtil.getTravelInfo(appointment)));
        }

        // The call row depends on hasOnlineLocation, and its text is the appointment's department
        // name string. callPhone later sends whatever this row resolves to.
        if(AppointmentDisplayUtil.hasOnlineLocation(appointment)) {
            String phoneNumberText = appointment.getDepartmentName();
            phoneNumber.setValue(new DisplayText.StaticText(phoneNumberText));

            ListItemIcon listItemIcon = new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call);
            callButton.setValue(listItemIcon);

            callAccessibilityText.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_acc_call_button_string, phoneNumberText));
        }
        else {
            phoneNumber.setValue(null);
            callButton.setValue(null);
            callAccessibilityText.setValue(null);
        }

        // The provider object itself is published as the image request, but only when
        // ProviderImageView reports an image for it.
        if (ProviderImageView.isImageAvailable(primaryProvider)) {
            providerImage.setValue(primaryProvider);
        } else {
            providerImage.setValue(null);
        }
    }

    public void setListener(AppointmentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves the stored row against the Context and hands the result to the listener. A cleared
     * row, a blank string or no listener ends the call with no effect.
     */
    public void callPhone(Context context) {
        DisplayText string = phoneNumber.getValue();
        if (string == null) return;

        String phoneText = string.getString(context);
        if (!StringUtils.isBlank(phoneText) && listener != null) {
            listener.onContactSelected(phoneText);
        }
    }

    @Override
    public void setCallback(Object listener) {
        if (listener instanceof AppointmentActionListener) {
            this.listener = (AppointmentActionListener) listener;
        }
    }

    /**
     * Stops silently when the row is cleared, the text is blank, the coordinates are null or no
     * listener is set.
     */
    public void openDirections(Context context) {
        DisplayText localizedDirectionsAddress = directionsAddress.getValue();
        if (localizedDirectionsAddress == null) return;

        String directionAddressText = localizedDirectionsAddress.getString(context);
        if (!StringUtils.isBlank(directionAddressText) && location != null) {
            if (listener != null) {
                listener.onMapSelected(directionAddressText, location);
            }
        }
    }

    @Override
    public void populate(AppointmentHolder appointmentHolder) {
        setAppointment(appointmentHolder.appointment);
    }

    /**
     * Implemented by the host to open directions, given the address text and department
     * coordinates, and to place a call, given the phone text.
     */
    public interface AppointmentActionListener {
        void onMapSelected(String addressRequest, LatLng latLng);

        void onContactSelected(String phoneNumber);
    }
}
