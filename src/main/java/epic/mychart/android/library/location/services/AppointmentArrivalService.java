package epic.mychart.android.library.location.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.LocationFetcher;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Background Android Service for listening to Beacon and/or Geolocation events in support of Appointment Arrival functionality.
 */
public class AppointmentArrivalService extends Service implements BeaconConsumer {
    /**
     * Used as the tag for geofence error messages written to the log.
     */
    private static final String LOG_TAG = AppointmentArrivalService.class.getName();

    /*+++++++++
    PRIVATE MEMBERS
    +++++++++*/
    // Instance of class used for monitoring for beacons.
    private BeaconManager beaconManager;

    // An appointment who's associated region should be monitored once the BeaconManager is connected.
    private MonitoredForArrivalAppointment pendingAppointment;

    // Instance of class used for monitoring for geofences.
    private GeofencingClient geofencingClient;

    // Location updates requested while a geofence is monitored.
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Built once in onCreate and reused for every geofence start; only the callback passed here is
     * removed when the arrival timer fires.
     */
    private LocationRequest locationRequest;
    /**
     * The callback only forwards to the base class; the updates it keeps running are what matters,
     * not the results it receives.
     */
    private LocationCallback locationCallback;

    // Keeps track of how long to keep the foreground notification processed.
    private TimerTask arrivalTimerTask;

    // The latest arrival time -- continue to listen for beacons or geofence events until this time is reached.
    private long lastArrivalTime;

    // If the service has been brought into the foreground.
    private AtomicBoolean foregroundFlag = new AtomicBoolean(false);

    // The Notification used to make the service have priority in the OS.
    private Notification foregroundNotification;

    /*+++++++++
    BROADCAST RECEIVERS
    +++++++++*/
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Registered in onCreate and unregistered in onDestroy, so these actions reach the service
        // only while it exists.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored instead of being passed to a handler.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Actions other than the two registered in onCreate fall through without effect.
            switch (action) {
                case "epic.mychart.android.library.location.stopMonitoringAppointment":
                    handleStopMonitoring(context, intent);
                    break;

                case "epic.mychart.android.library.location.geolocationTriggered":
                    handleGeofenceEvent(context, intent);
                    break;
            }
        }
    };

    /*+++++++++
    SERVICE OVERRIDES
    +++++++++*/
    /**
     * Called when the Service is first created.
     */
    @Override
    public void onCreate()
    {
        // Location clients and the request are set up before the receiver is registered, so a
        // geofence broadcast never finds them unset.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
            }
        };
        createLocationRequest();

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("epic.mychart.android.library.location.stopMonitoringAppointment");
        actionFilter.addAction("epic.mychart.android.library.location.geolocationTriggered");
        // From Android 13 on a receiver flag is required; not exported limits delivery to
        // broadcasts from this app, which matches the package-scoped geofence intent. Below it the
        // sender must hold the app's own signature permission ARRIVAL_BROADCAST (the geofence
        // PendingIntent is sent as this app), so other apps' broadcasts do not reach it either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter, getPackageName() + ".permission.ARRIVAL_BROADCAST", null);
        }
    }

    /**
     * Called when the Service has been destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate; the receiver would leak if this call were
        // removed.
        unregisterReceiver(actionReceiver);

        // Cancelling the task keeps it from calling stopSelf or startForeground on a service that
        // is already destroyed.
        if (arrivalTimerTask != null) {
            arrivalTimerTask.cancel();
            arrivalTimerTask = null;
        }

        // The manager is unbound before its notifiers are removed, so no region event arrives on a
        // torn-down service.
        if (beaconManager != null) {
            if (beaconManager.isBound(this)) {
                beaconManager.unbind(this);
            }
            beaconManager.removeAllMonitorNotifiers();
            beaconManager = null;
        }
        foregroundNotification = null;
        pendingAppointment = null;
        geofencingClient = null;
    }

    /**
     * Called whenever the Service should process the passed Intent.
     * @param intent    The Intent being broadcast.
     * @param flags     Unused.
     * @param startId   Unused.
     * @return Whether or not the Service should be started automatically.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Note: intent is null here if the system restarted the service.

        // New request to be processed; not yet in the foreground.
        setForegroundFlag(false);

        // A null intent means a sticky restart with no appointment to monitor, so the service
        // stops unless a later arrival time is still pending.
        if (intent == null) {
            return stopIdleService();
        }

        // A missing or empty "appt" extra leaves appointment null, and the next check stops the
        // service.
        MonitoredForArrivalAppointment appointment = null;
        String appointmentString = intent.getStringExtra("appt");
        if (!StringUtilities.isEmpty(appointmentString)) {
            appointment = new MonitoredForArrivalAppointment(appointmentString);
        }

        if (appointment == null) {
            return stopIdleService();
        }

        // The notification is built once and reused, so each later start keeps the BLE wording
        // chosen for the first appointment.
        if (foregroundNotification == null) {
            foregroundNotification = NotificationUtil.createArrivalNotification(this, ArrivalFeatureUtil.isInRangeForBle(appointment));
        }
        // startForeground must run soon after a foreground start, even on paths that stop right
        // after, so it comes before any range check. 18420 is the same id used by the beacon
        // scanner and by the stop paths.
        startForeground(18420, foregroundNotification);
        setForegroundFlag(true);

        boolean isInRangeForGeolocation = ArrivalFeatureUtil.isInRangeForGeolocation(appointment);
        boolean isInRangeForBle = ArrivalFeatureUtil.isInRangeForBle(appointment);

        // Make sure the appointment should still be monitored.
        if (!isInRangeForGeolocation && !isInRangeForBle) {
            // Neither monitoring mode applies, so there is nothing left to listen for.
            return stopIdleService();
        }

        // Fire the arrival right away if already near the location, else set up geolocation monitoring.
        if (isInRangeForGeolocation) {
            // An arrival that can fire at once from the last known location skips geofence and
            // timer setup entirely.
            if (appointment.isWithinGeofence(LocationFetcher.getInstance(this).getLastLocation()) && appointment.isInArrivalWindow()) {
                AppointmentLocationManager.getArrivalHandler().onArrival(this, appointment);
                return stopIdleService();
            } else {
                startGeofenceMonitoring(appointment);
            }
        }

        // The timer only moves later. An earlier appointment keeps the later expiry, so listeners
        // stay until the latest arrival time. For example, with times 10:00 then 9:30, the timer
        // stays at 10:00.
        long arrivalTime = appointment.getArrivalWindowEndMillis();
        // If the arrival time is later than still being monitored, schedule a timer task to remove listeners.
        if (arrivalTime > lastArrivalTime) {
            // Cancel any previous timers.
            if (arrivalTimerTask != null) {
                arrivalTimerTask.cancel();
            }

            // Each call makes a new Timer thread; the earlier task is cancelled, but its Timer is
            // not.
            Timer timer = new Timer();
            arrivalTimerTask = createArrivalTimerTask();
            timer.schedule(arrivalTimerTask, new Date(arrivalTime));

            lastArrivalTime = arrivalTime;
        }

        // Geolocation-only appointments need no beacon manager; sticky lets the system restart the
        // service to keep monitoring.
        if (!isInRangeForBle) {
            return START_STICKY;
        }

        // Start up the beacon manager.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Unbinding first makes the bind below trigger a fresh onBeaconServiceConnect, which is
        // what starts monitoring the pending appointment.
        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }

        // The layout is added on each call without checking whether the same parser is already in
        // the list.
        BeaconParser parser = new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
        beaconManager.getBeaconParsers().add(parser);

        // Scan continuously in the foreground service instead of using scheduled scan jobs.
        beaconManager.setEnableScheduledScanJobs(false);

        // A 0 ms pause with 1100 ms scan periods means scanning in the background is effectively
        // continuous.
        beaconManager.setBackgroundBetweenScanPeriod(0);
        beaconManager.setBackgroundScanPeriod(1100);

        // Uses the same notification and id as startForeground above, so only one foreground
        // notification is shown.
        beaconManager.enableForegroundServiceScanning(foregroundNotification, 18420);
        beaconManager.bind(this);

        // After the beaconManager is bound, then this appointment can be monitored (see onBeaconServiceConnect()).
        pendingAppointment = appointment;

        return START_STICKY;
    }

    /**
     * Sets whether or not the Service is set to be brought into the foreground.
     * @param enabled Whether or not the Service is set to be brought into the foreground.
     */
    public void setForegroundFlag(boolean enabled) {
        // Atomic because the arrival timer task reads it on the Timer thread.
        foregroundFlag.set(enabled);
    }

    /*+++++++++
    Service UNUSED OVERRIDES
    +++++++++*/
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Binding returns null, so these overrides are never reached through a real binder.
     */
    @Override public void onRebind(Intent intent) { }
    @Override public boolean onUnbind(Intent intent) { return false; };

    /**
     * Internal helper function to handle stopping the service if an incoming Intent is invalid.
     * @return Whether or not the Service should be started automatically.
     */
    private int stopIdleService() {
        // Only stop when nothing is being monitored until a later arrival time.
        if (lastArrivalTime == 0) {
            // A service started in the foreground must call startForeground before it stops, so a
            // plain notification is posted first when that hasn't happened yet.
            if (foregroundFlag.get()) {
                this.stopSelf();
            } else {
                Notification notification = NotificationUtil.createArrivalNotification(this, false);
                startForeground(18420, notification);
                this.stopSelf();
            }
        }
        // Not sticky, so the system does not restart the service for an intent that had nothing to
        // do.
        return START_NOT_STICKY;
    }

    private PendingIntent createGeofencePendingIntent(MonitoredForArrivalAppointment appointment) {
        // Scoped to this package so that only the receiver registered in onCreate gets the
        // geofence event.
        Intent intent = new Intent("epic.mychart.android.library.location.geolocationTriggered");
        intent.setPackage(getPackageName());
        intent.putExtra("appt", appointment.getEncryptedJson());

        // Request code 0 together with FLAG_UPDATE_CURRENT means every geofence shares one
        // PendingIntent, and its "appt" extra is overwritten by the latest appointment.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    /**
     * Internal helper function to create a Region from an appointment.
     * @param appointment The MonitoredForArrivalAppointment to create the Region from.
     * @return A Region based off the MonitoredForArrivalAppointment object.
     */
    private Region createRegion(MonitoredForArrivalAppointment appointment) {
        // The region id carries the encrypted appointment so didEnterRegion can rebuild the
        // appointment from the region alone.
        String regionName = appointment.getEncryptedJson();
        Identifier uuid = Identifier.parse(appointment.getIBeaconUuid());
        // An empty major or minor stays null, so the region matches any value for that identifier.
        Identifier major = null;
        if (!StringUtilities.isEmpty(appointment.getIBeaconMajorValue())) {
            major = Identifier.parse(appointment.getIBeaconMajorValue());
        }

        Identifier minor = null;
        if (!StringUtilities.isEmpty(appointment.getIBeaconMinorValue())) {
            minor = Identifier.parse(appointment.getIBeaconMinorValue());
        }

        return new Region(regionName, uuid, major, minor);
    }

    /**
     * Internal helper function to handle Region monitoring events.
     */
    @Override
    public void onBeaconServiceConnect() {
        // Clearing first means a rebind does not leave duplicate notifiers that would fire the
        // arrival more than once.
        beaconManager.removeAllMonitorNotifiers();

        final Context service = this;
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                String encryptedAppointment = region.getUniqueId();
                if (StringUtilities.isEmpty(encryptedAppointment)) {
                    return;
                }

                // The appointment is rebuilt from the region id, not from a cached copy.
                MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(encryptedAppointment);
                AppointmentLocationManager.getArrivalHandler().onArrival(service, appointment);
            }

            @Override
            public void didExitRegion(Region region) {
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) { }
        });

        // Cleared after one attempt; a failed start is swallowed and is not retried.
        if (pendingAppointment != null) {
            Region beaconRegion = createRegion(pendingAppointment);
            try {
                beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
            } catch (Exception e) {
            }
            pendingAppointment = null;
        }
    }

    /**
     * Converts the passed Google API error code to a human-readable String.
     * @param context       Used to get Language resources.
     * @param errorCode     The Google API error code to convert.
     * @return A human-readable error message.
     */
    private static String getGeofenceErrorMessage(Context context, int errorCode) {
        // Retrieve resources.
        Resources res = context.getResources();

        // Codes that aren't listed here fall back to the generic message.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return res.getString(R.string.wp_geofence_not_available_error);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return res.getString(R.string.wp_geofence_too_many_fence_error);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return res.getString(R.string.wp_geofence_too_many_pendingintent_error);

            default:
                return res.getString(R.string.wp_geofence_generic_error);
        }
    }

    /**
     * Internal helper function to handle starting monitoring for Geofence events.
     * @param appointment The appointment object for which to monitor a location.
     */
    private void startGeofenceMonitoring(MonitoredForArrivalAppointment appointment) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(this);
        }

        // Without fine location the geofence and the location updates are both skipped silently,
        // and no error is reported.
        if (geofencingClient != null && PermissionUtil.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofence(appointment.createGeofence())
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .build();

            geofencingClient.addGeofences(request, createGeofencePendingIntent(appointment));

            try {
                // Uses the looper of the calling thread, here the main thread from onStartCommand.
                // The catch covers a permission that was revoked between the check and the
                // request.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException ignored) { }
        }
    }

    /**
     * Internal helper function to handle the Geofence event actions.
     * @param context   The context for this function call.
     * @param intent    The Intent associated with this execution.
     */
    private void handleGeofenceEvent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Exit transitions and errors don't lead to an arrival; errors are only written to the
        // log.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        }

        if (geofencingEvent.hasError()) {
            String errorMessage = getGeofenceErrorMessage(this, geofencingEvent.getErrorCode());
            Log.e(LOG_TAG, errorMessage);
            return;
        }

        // Types of Events: GEOFENCE_TRANSITION_ENTER, GEOFENCE_TRANSITION_EXIT, GEOFENCE_TRANSITION_DWELL
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            if (triggeringGeofences.size() > 0) {
                // Only the first triggering fence is handled. The appointment is looked up by
                // request id, not taken from the intent extra.
                MonitoredForArrivalAppointment appointment = AppointmentArrivalMonitoringManager.findMonitoredAppointment(this, triggeringGeofences.get(0).getRequestId(), true);
                AppointmentLocationManager.getArrivalHandler().onArrival(context, appointment);
            }
        }
    }

    /**
     * Helper function to handle the Intent asking that monitoring be stopped for an appointment.
     * @param context   The context for this function call.
     * @param intent    The Intent associated with this execution.
     */
    private void handleStopMonitoring(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Stop monitoring for the passed region if it is still being monitored.
        String appointmentJson = intent.getStringExtra("apptstop");
        // The stop request uses the "apptstop" extra, not "appt"; when it is empty nothing
        // happens.
        if (StringUtilities.isEmpty(appointmentJson)) {
            return;
        }

        MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(appointmentJson);
        stopMonitoring(appointment);
    }

    /**
     * Helper function to handle stopping the Geofence.
     * @param appointment The appointment for which to find the geofence to stop.
     */
    private void removeGeofences(MonitoredForArrivalAppointment appointment) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(this);
        }

        if (geofencingClient != null && PermissionUtil.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Geofences are uniquely identified by a String 'Request ID'.
            List<String> idsToRemove = new ArrayList<>();
            // This id must match the request id of the geofence built by createGeofence, or the
            // removal finds no match.
            idsToRemove.add(appointment.getEncryptedOrgId());

            geofencingClient.removeGeofences(idsToRemove);
        }
    }

    /**
     * Stops monitoring the beacon region or geofence of the passed appointment, and leaves the foreground if it is the latest monitored appointment.
     * @param appointment The appointment whose monitoring should be stopped.
     */
    private void stopMonitoring(MonitoredForArrivalAppointment appointment) {
        // Stop the region from being monitored if it is still being monitored.
        if (ArrivalFeatureUtil.isInRangeForBle(appointment) && beaconManager != null) {
            Region beaconRegion = createRegion(appointment);
            try {
                beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
            } catch (Exception e) {
            }
        }
        if (ArrivalFeatureUtil.isInRangeForGeolocation(appointment)) {
            removeGeofences(appointment);
        }

        // Only the appointment holding the latest arrival time takes down the foreground
        // notification and beacon scanning. lastArrivalTime is not reset here, so the arrival
        // timer still calls stopSelf later.
        if (appointment.getArrivalWindowEndMillis() == lastArrivalTime) {
            // Stop the foreground notification.
            if (foregroundFlag.get()) {
                stopForeground(true);
            }

            // Unbind from the beacon manager.
            if (beaconManager != null) {
                if (beaconManager.isBound(this)) {
                    beaconManager.unbind(this);
                }
                beaconManager.disableForegroundServiceScanning();
            }
        }
    }

    /**
     * Creates a TimerTask that stops the Service once the appointment arrival time expires.
     * @return A TimerTask that stops the Service once the appointment arrival time expires.
     */
    private TimerTask createArrivalTimerTask() {
        // Runs on the Timer thread, not the main thread.
        return new TimerTask() {
            @Override
            public void run() {
                // We've hit the end of the waiting period. Stop looking for iBeacons.
                if (foregroundFlag.get()) {
                    AppointmentArrivalService.this.stopSelf();
                }
                else {
                    // Mirrors stopIdleService: startForeground must be called before stopping if
                    // it hasn't been called already.
                    startForeground(18420, NotificationUtil.createArrivalNotification(AppointmentArrivalService.this, false));
                    AppointmentArrivalService.this.stopSelf();
                }
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        };
    }

    private void createLocationRequest() {
        // Ten-second updates with a five-second fastest interval at high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

}
