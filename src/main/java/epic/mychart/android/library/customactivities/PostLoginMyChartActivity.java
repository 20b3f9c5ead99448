package epic.mychart.android.library.customactivities;

import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;

/**
 * A library activity that is only shown after login.
 */
public abstract class PostLoginMyChartActivity extends TitledMyChartActivity {

    /**
     * Starts watching for the arrival at upcoming appointments, when the user has the arrival
     * feature turned on.
     */
    public void checkAppointmentLocation() {
        // Only the ENABLED status starts the workflow; any other status leaves arrival watching
        // off.
        if (AppointmentLocationManager.getFeatureStatus(this) == AppointmentArrivalFeatureStatus.ENABLED) {
            AppointmentLocationManager.startWorkflow(this);
        }
    }
}
