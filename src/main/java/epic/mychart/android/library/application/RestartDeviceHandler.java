package epic.mychart.android.library.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BroadcastReceiver that receives device restart announcements and restarts appointment arrival monitoring,
 * which does not persist across a device restart.
 */

public class RestartDeviceHandler extends BroadcastReceiver {

    /**
     * Both the standard boot action and the quick-boot action count as a restart, so monitoring
     * resumes after either kind of power-on.
     */
    private static final List<String> restartActions = new ArrayList<>(Arrays.asList(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"));

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so a stray broadcast never restarts
        // monitoring.
        if (intent != null && restartActions.contains(intent.getAction())) {
            new AppointmentArrivalMonitoringManager();
            AppointmentArrivalMonitoringManager.restoreMonitoring(context);
        }
    }
}
