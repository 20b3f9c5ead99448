/*
 * Runs the arrival check-in workflow for one patient, starting from a check-in prompt fragment
 * built from the patient context and check-in data carried in the launching intent. createIntent
 * and readIntent share the extra keys, and onCreate closes the activity when either value is
 * missing. Cancelling notifies the check-in listener registered with AppointmentLocationManager,
 * if there is one, and destruction resets the manager's workflow and updating flags.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.arrival.CheckInPromptFragment;
import epic.mychart.android.library.location.models.CheckInData;

public class AppointmentArrivalCheckInActivity extends AppointmentArrivalActivity {

    private PatientContext patientContext;
    private CheckInData checkInData;

    public static Intent createIntent(Context context, PatientContext pPatientContext, CheckInData pCheckInData) {

        Intent intent = new Intent(context, AppointmentArrivalCheckInActivity.class);
        intent.putExtra("patientContext", pPatientContext);
        intent.putExtra("checkInData", pCheckInData);

        return intent;
    }

    @Override
    public UserContext getUserContext() {
        return patientContext;
    }

    @Override
    public void onCancelArrival() {
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
        if (listener != null) {
            listener.didCancelCheckInWorkflow();
        }
    }

    @Override
    public Fragment createFragment() {
        return CheckInPromptFragment.newInstance(patientContext, checkInData);
    }

    @Override
    public void readIntent(Intent pIntent) {
        // Each extra is read only when present, so a missing key leaves its field null and
        // onCreate then finishes.
        if (pIntent.hasExtra("patientContext")) {
            patientContext = pIntent.getParcelableExtra("patientContext");
        }
        if (pIntent.hasExtra("checkInData")) {
            checkInData = pIntent.getParcelableExtra("checkInData");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls readIntent, so the null check has to follow it. By then the prompt
        // fragment may already have been added before finish runs.
        super.onCreate(savedInstanceState);
        // A patient context and a check in data object are non-null requirements for this activity
        if (patientContext == null || checkInData == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including the finish after missing data, so the manager's
        // flags are reset however the workflow ended.
        AppointmentLocationManager.setWorkflowStarted(false);
        AppointmentLocationManager.setUpdating(true);
    }
}
