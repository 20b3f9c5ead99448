/*
 * Starts arrival monitoring setup, showing a permissions fragment or an onboarding fragment, and
 * can carry an eligible appointment with its patient index. When the fragments report a location
 * sharing choice through onStateChanged, monitoring for that appointment starts if sharing was
 * enabled. Declining, or backing out of the first fragment, instead sends a null appointment
 * update and shows a reminder toast. Without an appointment, the choice has no effect here.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.arrival.ArrivalOnboardingFragment;
import epic.mychart.android.library.location.arrival.ArrivalPermissionsFragment;
import epic.mychart.android.library.location.listeners.LocationStateListener;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;

/**
 * Activity for setting up and beginning appointment arrival monitoring for the user.
 */
public class AppointmentArrivalSetupActivity extends AppointmentArrivalActivity implements LocationStateListener {

    private Appointment appointment;
    private int appointmentPatientIndex;
    private UserContext userContext;

    /**
     * Creates a new instantiation of this class outside of an eligible appointment context.
     *
     * @param context Calling Context
     * @param userContext User Context
     *
     * @return Intent
     */
    public static Intent createIntent(Context context, UserContext userContext) {
        return createAppointmentIntent(context, userContext, null, -1);
    }

    /**
     * Creates a new instantiation of this class to handle an eligible upcoming appointment.
     *
     * @param context Calling Context
     * @param appointment The appointment
     * @param appointmentPatientIndex The patient index of the appointment.
     *
     * @return Intent
     */
    public static Intent createAppointmentIntent(Context context, UserContext userContext, Appointment appointment, int appointmentPatientIndex) {
        // Returns null unless the access result is allowed, the feature setting is disabled or the
        // app permission is missing, so callers must check for null before starting the activity.
        WPAccessResult resultCode = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(context);

        if (resultCode != WPAccessResult.ACCESS_ALLOWED && resultCode != WPAccessResult.FEATURE_SETTING_DISABLED && resultCode != WPAccessResult.MISSING_APP_PERMISSION) {
            return null;
        }

        Intent intent = new Intent(context, AppointmentArrivalSetupActivity.class);
        intent.putExtra("userContext", userContext);

        // A null appointment and an index of -1, as createIntent passes them, leave both extras
        // out of the intent.
        if (appointment != null) {
            intent.putExtra("eligibleAppointment", appointment);
        }
        if (appointmentPatientIndex > -1) {
            intent.putExtra("eligibleAppointmentPatientIndex", appointmentPatientIndex);
        }

        return intent;
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public void onCancelArrival() {
        // Backing out of the first fragment is handled the same way as declining location sharing.
        onStateChanged(false);
    }

    @Override
    public Fragment createFragment() {
        // Permissions are asked for first when required; otherwise onboarding is shown.
        if (ArrivalFeatureUtil.shouldShowPermissions()) {
            return ArrivalPermissionsFragment.newInstance(userContext);
        }
        return ArrivalOnboardingFragment.newInstance(userContext);
    }

    @Override
    public void readIntent(Intent intent) {
        userContext = intent.getParcelableExtra("userContext");

        Appointment eligibleAppointment = intent.getParcelableExtra("eligibleAppointment");

        if (eligibleAppointment != null) {
            appointment = eligibleAppointment;
        }

        // -1 marks a missing index, and the field then keeps its default of 0.
        int patientIndex = intent.getIntExtra("eligibleAppointmentPatientIndex", -1);

        if (patientIndex > -1) {
            appointmentPatientIndex = patientIndex;
        }
    }

    @Override
    public void onStateChanged(boolean locationSharingEnabled) {
        if (appointment == null) {
            return;
        }

        if (locationSharingEnabled) {
            AppointmentLocationManager.startMonitoring(getApplicationContext(), appointment, appointmentPatientIndex);
        } else {
            AppointmentLocationManager.notifyAppointmentUpdated(this, null);
            ToastUtil.makeText(this, R.string.wp_appointment_arrival_decline_reminder, Toast.LENGTH_LONG).show();
        }
    }
}
