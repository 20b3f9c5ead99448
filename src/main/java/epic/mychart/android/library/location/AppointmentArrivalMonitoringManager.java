/*
 * Tracks stored appointments that are waiting for the patient to arrive, and drives their alarms
 * and the arrival service. Appointments come from AppointmentArrivalStore, and only those in the
 * ALARM_MANAGER or ARRIVAL_WINDOW phase count as active. An ALARM_MANAGER appointment gets an
 * exact alarm at the start of its arrival window. That alarm's broadcast comes back to onReceive,
 * which starts AppointmentArrivalService, while an ARRIVAL_WINDOW appointment starts that service
 * directly. A snooze alarm, also received here, treats the appointment as arrived. Stopping
 * removes the appointment from the store, cancels its alarm and broadcasts a stop action carrying
 * its encrypted JSON.
 */
package epic.mychart.android.library.location;

import static epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.MonitoringPhase.ALARM_MANAGER;
import static epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.MonitoringPhase.ARRIVAL_WINDOW;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class AppointmentArrivalMonitoringManager extends BroadcastReceiver
{
    /**
     * Intent extra keys. The appointment extra holds the appointment's encrypted JSON in both the
     * alarm intents and the service intent.
     */
    private static final String ALARM_MANAGER_SNOOZE_APPOINTMENT = "apptsnooze";
    private static final String ALARM_MANAGER_APPOINTMENT = "appt";

    public static List<MonitoredForArrivalAppointment> getActiveAppointments(Context context)
    {
        List<MonitoredForArrivalAppointment> activeAppointments = new ArrayList<>();
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAppointments(context);

        for (MonitoredForArrivalAppointment appt : appointments)
        {
            // Null entries and appointments in any other phase are skipped.
            if (appt != null && (appt.getMonitoringPhase() == ALARM_MANAGER
                    || appt.getMonitoringPhase() == ARRIVAL_WINDOW))
            {
                activeAppointments.add(appt);
            }
        }

        return activeAppointments;
    }

    /**
     * Gets the appointment id from the identifier of the current context's organization.
     * @return The appointment id, or null if there is none.
     */
    public static String getCurrentAppointmentId()
    {
        String metadata = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization().getIdentifier() != null)
        {
            metadata = ContextProvider.getInstance().getOrganizationContext().getOrganization().getIdentifier();
        }
        //Only keep the part before the first dash.
        if(!StringUtilities.isEmpty(metadata))
        {
            // For example, an identifier "A-B" gives "A". An identifier with no dash is kept
            // whole.
            String[] parts = metadata.split("-");
            metadata = parts[0];
        }

        return metadata;
    }

    public static MonitoredForArrivalAppointment getCurrentAppointment(Context context)
    {
        MonitoredForArrivalAppointment appointment = null;
        String currentId = getCurrentAppointmentId();
        if(!StringUtilities.isEmpty(currentId))
        {
            appointment = findMonitoredAppointment(context, currentId, false);
        }
        return appointment;
    }

    public static MonitoredForArrivalAppointment findMonitoredAppointment(Context context, String appointmentId, boolean ignoreCSN)
    {
        MonitoredForArrivalAppointment monitoredAppointment =
                AppointmentArrivalStore.getInstance().getAppointment(context, appointmentId, ignoreCSN);

        // A stored appointment in any phase other than the two active ones is treated as not
        // found.
        if (monitoredAppointment == null || (monitoredAppointment.getMonitoringPhase()
                != ALARM_MANAGER && monitoredAppointment.getMonitoringPhase() != ARRIVAL_WINDOW))
        {
            return null;
        }

        return monitoredAppointment;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String appointment = intent.getStringExtra(ALARM_MANAGER_APPOINTMENT);
        // Intents without appointment JSON are ignored.
        if (!StringUtilities.isEmpty(appointment))
        {
            if (intent.getBooleanExtra(ALARM_MANAGER_SNOOZE_APPOINTMENT, false))
            {
                //Process event as if it has arrived
                MonitoredForArrivalAppointment monitoredAppt = new MonitoredForArrivalAppointment(appointment);
                AppointmentLocationManager.processArrival(context, monitoredAppt);
            }
            else
            {
                startArrivalService(context, appointment);
            }
        }
    }

    private static PendingIntent createAlarmPendingIntent(Context context, MonitoredForArrivalAppointment appointment)
    {
        Intent pendingIntent = new Intent(context, AppointmentArrivalMonitoringManager.class);
        pendingIntent.putExtra(ALARM_MANAGER_APPOINTMENT, appointment.getEncryptedJson());
        // The request code comes from the CSN, so each appointment gets its own PendingIntent, and
        // cancelAlarm, which rebuilds it the same way, matches it. For example, CSN "12345" gives
        // 12345. A non-numeric CSN makes Long.parseLong throw NumberFormatException.
        // FLAG_CANCEL_CURRENT replaces an earlier alarm intent for the same appointment so the new
        // extras are used.
        int randomInt = (int)Long.parseLong(appointment.getCsn()) % Integer.MAX_VALUE;
        return PendingIntent.getBroadcast(context, randomInt, pendingIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createSnoozePendingIntent(Context context, MonitoredForArrivalAppointment appointment)
    {
        Intent pendingIntent = new Intent(context, AppointmentArrivalMonitoringManager.class);
        if (appointment != null)
        {
            pendingIntent.putExtra(ALARM_MANAGER_APPOINTMENT, appointment.getEncryptedJson());
        }
        pendingIntent.putExtra(ALARM_MANAGER_SNOOZE_APPOINTMENT, true);
        // A fixed request code means only one snooze alarm exists at a time, and scheduling a new
        // one cancels the previous one through FLAG_CANCEL_CURRENT. cancelSnoozeAlarm can pass a
        // null appointment because PendingIntent matching ignores extras.
        return PendingIntent.getBroadcast(context, 766693, pendingIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelSnoozeAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createSnoozePendingIntent(context, null));
    }

    private static void cancelAlarm(Context context, MonitoredForArrivalAppointment appointment)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmPendingIntent(context, appointment));
    }

    private static void startArrivalFromAppointment(Context context, MonitoredForArrivalAppointment
            appointment)
    {
        String encryptedJson = appointment.getEncryptedJson();
        // Appointments without encrypted JSON have nothing to pass to the service, so they are
        // skipped.
        if(!StringUtilities.isEmpty(encryptedJson))
        {
            startArrivalService(context, encryptedJson);
        }
    }

    /**
     * Restore monitoring for pending appointments based on the MonitoringPhase of each appointment
     * that is saved. Appointments in the ALARM_MANAGER or ARRIVAL_WINDOW phases get restored.
     */
    public static void restoreMonitoring(Context context)
    {
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAppointments(context);
        for (MonitoredForArrivalAppointment appt : appointments)
        {
            MonitoredForArrivalAppointment.MonitoringPhase phase = appt.getMonitoringPhase();
            if (phase == ALARM_MANAGER)
            {
                // Each active appointment is saved again before its alarm or service is restarted.
                // Appointments in other phases are left untouched in the store.
                AppointmentArrivalStore.getInstance().saveAppointment(context, appt);
                scheduleAlarm(context, appt);
            }
            else if (phase == ARRIVAL_WINDOW)
            {
                AppointmentArrivalStore.getInstance().saveAppointment(context, appt);
                startArrivalFromAppointment(context, appt);
            }
        }
    }

    private static void scheduleAlarm(Context context, MonitoredForArrivalAppointment appointment)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with setExact fires at the wall-clock window start even when the device is
        // asleep.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, appointment.getArrivalWindowStartMillis(),
                createAlarmPendingIntent(context, appointment));
    }

    public static void scheduleSnooze(Context context, MonitoredForArrivalAppointment appt)
    {
        if (appt == null)
        {
            return;
        }

        // For example, at a current time of T ms the snooze fires at T + 120000. If the window
        // ends before then, nothing is scheduled and the appointment is not marked snoozed.
        long snoozeStart = System.currentTimeMillis() + 1000 * 60 * 2; //Delay for 2 minutes.
        if (appt.getArrivalWindowEndMillis() < snoozeStart)
        {
            return;
        }
        // The snoozed flag is set only on this object and is not saved to the store here.
        appt.setSnoozed(true);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, snoozeStart, createSnoozePendingIntent(context, appt));
    }

    public static void refreshMonitoring(Context context, MonitoredForArrivalAppointment appointment)
    {
        MonitoredForArrivalAppointment.MonitoringPhase phase = appointment.getMonitoringPhase();
        // The appointment is saved whatever its phase, and an alarm or service follows only for
        // the two active phases.
        AppointmentArrivalStore.getInstance().saveAppointment(context, appointment);
        if (phase == ALARM_MANAGER)
        {
            scheduleAlarm(context, appointment);
        }
        else if (phase == ARRIVAL_WINDOW)
        {
            startArrivalFromAppointment(context, appointment);
        }
    }

    private static void startArrivalService(Context context, String appointment)
    {
        if (!StringUtilities.isEmpty(appointment))
        {
            MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(appointment);
            // A window that has already ended starts no service, for example when an alarm is
            // delivered after the window end.
            if (appt.getArrivalWindowEndMillis() < System.currentTimeMillis())
            {
                return;
            }

            Intent serviceIntent = new Intent(context, AppointmentArrivalService.class);
            serviceIntent.putExtra(ALARM_MANAGER_APPOINTMENT, appointment);
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(serviceIntent);
            }
            else
            {
                context.startService(serviceIntent);
            }
        }
    }

    public static void stopAllMonitoring(Context context)
    {
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAppointments(context);
        for(MonitoredForArrivalAppointment appointment : appointments)
        {
            if(appointment != null)
                stopMonitoring(context, appointment);
        }
        // The snooze alarm is cancelled separately because its request code is not tied to any
        // stored appointment.
        cancelSnoozeAlarm(context);
    }

    public static void stopMonitoring(Context context, MonitoredForArrivalAppointment appointment)
    {
        // The store entry is removed first, then the CSN-keyed alarm is cancelled, then listeners
        // are told to stop through the broadcast.
        AppointmentArrivalStore.getInstance().removeAppointment(context, appointment);
        cancelAlarm(context, appointment);
        sendStopBroadcast(context, appointment);
    }

    public static void stopAnyMonitoring(Context context)
    {
        stopMonitoringForCsn(context, null);
    }

    public static void stopMonitoringForCsn(Context context, String csn)
    {
        String appointmentId = getCurrentAppointmentId();
        if(!StringUtilities.isEmpty(appointmentId))
        {
            stopMatchingAppointment(context, appointmentId, csn);
        }
        cancelSnoozeAlarm(context);
    }

    private static void stopMatchingAppointment(Context context, String appointmentId, String csn)
    {
        // This lookup does not filter by phase, unlike findMonitoredAppointment, so stored
        // appointments that are not active can be stopped too.
        MonitoredForArrivalAppointment appointment = AppointmentArrivalStore.getInstance().getAppointment(context, appointmentId, false);
        if(appointment != null)
        {
            // A blank or null CSN matches any appointment; otherwise the stored CSN must equal it
            // exactly.
            if(StringUtils.isBlank(csn) || appointment.getCsn().equals(csn))
            {
                stopMonitoring(context, appointment);
            }
        }
    }

    private static void sendStopBroadcast(Context context, MonitoredForArrivalAppointment appointment)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.putExtra("apptstop", appointment.getEncryptedJson());

        // The broadcast is implicit and identified only by this action string, so receivers must
        // filter on it.
        broadcastIntent.setAction("epic.mychart.android.library.location.stopMonitoringAppointment");

        context.sendBroadcast(broadcastIntent);
    }
}
