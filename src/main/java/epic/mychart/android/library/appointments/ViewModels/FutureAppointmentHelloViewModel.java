package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * Handles the main view of the list item.  Used to show the title, description, and
 * primary action button.
 */
public class FutureAppointmentHelloViewModel extends FutureDetailItemViewModel
        implements BaseAppointmentViewModel {
    /**
     * Callback interface for the hello header actions.
     */
    public interface BluetoothActionListener {
        /**
         * Notifies the listener that the user wants to enable arrival for an
         * eligible appointment.
         */
        public void onEnableBluetooth();
    }

    private BluetoothActionListener listener;  // The listener for the hello header events
    private boolean bluetoothEnabled;  // Whether arrival is enabled for this appointment

    /**
     * Determines whether the hello item should show for the given item context.
     *
     * Requires arrival to be enabled for the current patient.
     * Rejects visits that are marked as OrgInfoValid or SurgeryVisit.
     *
     * @return True if the given item meets all criteria specified above and is eligible
     * for arrival.
     */
    public static boolean canShowHelloHeader(final AppointmentItemContext itemContext) {
        // Checks run from cheapest to most specific; arrival must be enabled for the patient
        // before the appointment itself is examined.
        if (!ArrivalFeatureUtil.isArrivalEnabledForAccess(Session.getCurrentPatientAccess())) {
            return false;
        }
        if (itemContext.appointment.isOrgInfoValid() ||
                itemContext.appointment.isSurgeryVisit()) {
            return false;
        }

        return ArrivalFeatureUtil.shouldMonitorForArrival(itemContext.appointment);
    }

    /**
     * Initializes the view model with the given item context.
     *
     * @param itemContext The given item context.
     */
    @Override
    public void bindData(final AppointmentItemContext itemContext) {
        // Don't populate if the hello header is not valid
        if (!canShowHelloHeader(itemContext)) return;

        // Finds the text and drawables for the widget based on the computed state.
        setDetailText(new DisplayText.ExternalBanner(
                R.string.wp_future_appointment_hello_patient_header_title));
        ListItemIcon button;

        // Bluetooth eligibility is checked before geofence, so an appointment eligible for both
        // always gets the Bluetooth wording.
        if (ArrivalFeatureUtil.isBluetoothArrivalEligible(itemContext.appointment)) {
            // Showing as enabled needs the item to be scheduled and Bluetooth to be both supported
            // and turned on; any one failing gives the disabled state.
            if (itemContext.isScheduled() && ArrivalFeatureUtil.hasBluetooth() &&
                    ArrivalFeatureUtil.isBluetoothEnabled()) {
                setTitleText(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_enabled_bluetooth_details_message));
                button = new ListItemIcon(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated);
                bluetoothEnabled = true;
            } else {
                setTitleText(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_disabled_bluetooth_details_message));
                button = new ListItemIcon(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive);
                bluetoothEnabled = false;
            }
        } else if (ArrivalFeatureUtil.isGeofenceArrivalEligible(itemContext.appointment)) {
            // The geofence branch gates only on the item being scheduled.
            if (itemContext.isScheduled()) {
                setTitleText(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_enabled_details_message));
                button = new ListItemIcon(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated);
                bluetoothEnabled = true;
            } else {
                setTitleText(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_disabled_details_message));
                button = new ListItemIcon(new DisplayText.ExternalBanner(
                        R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive);
                bluetoothEnabled = false;
            }
        } else {
            // Not eligible for either arrival type; fall back to the disabled state below
            button = null;
        }

        // Reached only when neither arrival type applies; bluetoothEnabled is not reset here, so
        // it keeps its previous value.
        if (button == null) {
            setTitleText(new DisplayText.ExternalBanner(
                    R.string.wp_future_appointment_hello_patient_disabled_details_message));
            button = new ListItemIcon(new DisplayText.ExternalBanner(
                    R.string.wp_future_appointment_hello_patient_disabled_button_title),
                    R.drawable.wp_icon_geo_monitored_inactive);
        }

        // Set primary action button
        setButton(button);
    }

    /**
     * Assigns the listener.  If the given object doesn't match the {@link
     * BluetoothActionListener} protocol, no listener will be assigned.
     * @param listener  The new listener to use
     */
    @Override
    public void setCallback(Object listener) {
        if (listener instanceof BluetoothActionListener) {
            this.listener = (BluetoothActionListener) listener;
        }
    }

    /**
     * Notify the viewmodel that the button was pressed
     */
    public void onHelloButtonClicked() {
        if (listener == null) return;
        // Pressing the button only acts when arrival is not yet enabled; in the enabled state a
        // press does nothing.
        if (!bluetoothEnabled) listener.onEnableBluetooth();
    }
}
