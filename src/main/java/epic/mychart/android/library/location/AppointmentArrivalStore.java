package epic.mychart.android.library.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Store class for appointments that are actively being monitored for arrival detection.
 */
public class AppointmentArrivalStore {

    /**
     * A stateless singleton. All state lives in the shared preferences file named below.
     */
    private static final AppointmentArrivalStore INSTANCE = new AppointmentArrivalStore();

    /**
     * Loads the list of monitored appointments
     *
     * @param context Context of call
     * @param remove Flag indicating whether to remove the appointments from persistence that are retrieved
     * @return Monitored appointments
     */
    private List<MonitoredForArrivalAppointment> loadAppointments(Context context, boolean remove) {
        // Entries are keyed by encrypted org ID, so the file holds at most one appointment per
        // org.
        SharedPreferences sharedPreferences = context
                .getApplicationContext()
                .getSharedPreferences("epic.mychart.android.library.location.AppointmentArrivalStore", Context.MODE_PRIVATE);

        // Iterates a snapshot of the keys. The contains check skips keys that no longer exist when
        // read.
        Set<String> encryptedKeys = sharedPreferences.getAll().keySet();
        List<MonitoredForArrivalAppointment> appointments = new ArrayList<>();

        String encryptedJson;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String encryptedKey : encryptedKeys) {
            if (sharedPreferences.contains(encryptedKey)) {
                encryptedJson = sharedPreferences.getString(encryptedKey, null);
                if (!StringUtilities.isEmpty(encryptedJson)) {
                    // Empty values are skipped but still removed when remove is true.
                    appointments.add(new MonitoredForArrivalAppointment(encryptedJson));
                }

                if (remove) {
                    // Each removal is applied asynchronously as it is made. The appointments
                    // already read are returned regardless.
                    editor.remove(encryptedKey);
                    editor.apply();
                }
            }
        }

        return appointments;
    }

    /**
     * @return An instance of this singleton class
     */
    public static AppointmentArrivalStore getInstance() {
        return INSTANCE;
    }

    /**
     * Obtains the list of monitored appointments without removing them from persistence
     *
     * @param context Context of call
     * @return The list of monitored arrival appointments
     */
    public List<MonitoredForArrivalAppointment> getAppointments(Context context) {
        return loadAppointments(context, false);
    }

    /**
     * Obtains the list of monitored appointments and removes them from persistence
     *
     * @param context Context of call
     * @return The list of monitored arrival appointments
     */
    public List<MonitoredForArrivalAppointment> loadAndClearAppointments(Context context) {
        return loadAppointments(context, true);
    }

    /**
     * Retrieves a monitored appointment given an appointment
     *
     * @param context      Context used for call
     * @param formattedOrg Unencrypted or encrypted key for the appointment
     * @param isEncrypted  Whether the given key is already encrypted
     * @return An appointment object or null if not found
     */
    public MonitoredForArrivalAppointment getAppointment(Context context, String formattedOrg, boolean isEncrypted) {
        SharedPreferences sharedPreferences = context
                .getApplicationContext()
                .getSharedPreferences("epic.mychart.android.library.location.AppointmentArrivalStore", Context.MODE_PRIVATE);

        // Plain keys are encrypted the same way saveAppointment's keys are, so either form finds
        // the same entry.
        String encryptedKey = isEncrypted ? formattedOrg : EncryptionUtil.encryptWithKeyBytes(formattedOrg, EncryptionUtil.keyMaterial);

        String encryptedJson;
        if (sharedPreferences.contains(encryptedKey)) {
            encryptedJson = sharedPreferences.getString(encryptedKey, null);
            // Returns null both for a missing key and for an empty stored value.
            return !StringUtilities.isEmpty(encryptedJson) ? new MonitoredForArrivalAppointment(encryptedJson) : null;
        }

        return null;
    }

    /**
     * Removes a monitored appointment from persistence
     *
     * @param context     Context of call
     * @param appointment Appointment to remove
     */
    void removeAppointment(Context context, MonitoredForArrivalAppointment appointment) {
        SharedPreferences sharedPreferences = context
                .getApplicationContext()
                .getSharedPreferences("epic.mychart.android.library.location.AppointmentArrivalStore", Context.MODE_PRIVATE);

        String orgId = appointment.getEncryptedOrgId();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removal is keyed by org, so this clears whatever appointment is stored for that org.
        if (sharedPreferences.contains(orgId)) {
            editor.remove(orgId);
        }
        editor.apply();
    }

    /**
     * Adds a monitored appointment to persistence
     *
     * @param context     Context of call
     * @param appointment Appointment to add to persistence
     */
    void saveAppointment(Context context, MonitoredForArrivalAppointment appointment) {
        // Store using Shared Preferences
        SharedPreferences sharedPreferences = context
                .getApplicationContext()
                .getSharedPreferences("epic.mychart.android.library.location.AppointmentArrivalStore", Context.MODE_PRIVATE);

        String orgId = appointment.getEncryptedOrgId();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saving replaces any appointment already stored for the same org. The last save for an
        // org wins.
        if (sharedPreferences.contains(orgId)) {
            editor.remove(orgId);
        }
        editor.putString(orgId, appointment.getEncryptedJson());
        editor.apply();
    }

}
