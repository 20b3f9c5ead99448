package epic.mychart.android.library.location.models;

import android.location.Location;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.geofence.Geofence;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A container that holds information about a MyChart appointment monitored for arrival, either
 * through a geofence or a Bluetooth beacon.</p>
 *
 */
public class MonitoredForArrivalAppointment implements IWPAppointment {
    public enum MonitoringPhase {
        NOT_ELIGIBLE_FOR_MONITORING, // Appointment is not eligible for monitoring. The appointment is
                                     // either missing an arrival window start/end time, or the
                                     // arrival window has passed.

        ALARM_MANAGER,               // The current time is before the arrival window start time.

        ARRIVAL_WINDOW               // The current time is within the arrival window.
    }

    private String csn;
    private String orgId;
    private String firstUserId;
    private Geofence geofence;
    private long displayTimeMillis;
    private long appointmentStartMillis;
    private String iBeaconUuid;
    private String iBeaconMajorValue;
    private String iBeaconMinorValue;
    private long arrivalWindowEndMillis;
    private long arrivalWindowStartMillis;
    private int patientIndex;
    private boolean isSnoozed = false;

    /**
     * <p>Creates an instance for the given appointment and patient index.</p>
     *
     * @param appointment The appointment information.
     * @param patientIndex The index of the patient.
     */
    public MonitoredForArrivalAppointment(Appointment appointment, int patientIndex) {
        if(appointment == null)
            return;
        // Beacon arrival takes priority over geofence arrival; each branch clears the other
        // mechanism's fields so only one is ever populated.
        if (ArrivalFeatureUtil.isBeaconArrivalEnabled(appointment)) {
            setIBeaconUuid(appointment.getPrimaryDepartment().getIbeaconUuid());
            setIBeaconMajorValue(appointment.getPrimaryDepartment().getIbeaconMajorValue());
            setIBeaconMinorValue(appointment.getPrimaryDepartment().getIbeaconMinorValue());
            setGeofence(null);
        } else if (ArrivalFeatureUtil.isGeofenceArrivalEnabled(appointment)) {
            setIBeaconUuid("");
            setIBeaconMajorValue("");
            setIBeaconMinorValue("");
            setGeofence(new Geofence(appointment.getLatLng(), appointment.getDisplayLimit()));
        } else if (!appointment.isUserInitiatedArrivalAllowed()) {
            // Neither beacon nor geofence arrival applies and user-initiated arrival is not allowed.
            return;
        }

        // Only the first user of the current organization context is recorded; it stays null if
        // any part of that chain is missing.
        String orgId = AppointmentArrivalMonitoringManager.getCurrentAppointmentId();

        String userId = null;
        if(ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getUsers() != null &&
                ContextProvider.getInstance().getOrganizationContext().getUsers().get(0) != null) {
            userId = ContextProvider.getInstance().getOrganizationContext().getUsers().get(0).getIdentifier();
        }

        setOrgId(orgId);
        setFirstUserId(userId);
        setPatientIndex(patientIndex);
        setCsn(appointment.getVisitName() != null ? appointment.getVisitName() : "");
        // The compute helpers are named differently from the fields they fill: the window start
        // comes from computeDisplayTimeMillis, the window end from computeAppointmentStartMillis,
        // and the display time from computeArrivalWindowStartMillis. Match them by what they
        // return, not by their names.
        setArrivalWindowStartMillis(MonitoredForArrivalAppointment.computeDisplayTimeMillis(appointment));
        setArrivalWindowEndMillis(MonitoredForArrivalAppointment.computeAppointmentStartMillis(appointment));
        setAppointmentStartMillis(MonitoredForArrivalAppointment.computeAppointmentTimeMillis(appointment));
        setDisplayTimeMillis(MonitoredForArrivalAppointment.computeArrivalWindowStartMillis(appointment));
    }

    /**
     * <p>Creates an instance from an encrypted json representation.</p>
     *
     * @param encryptedJson The encrypted json.
     */
    public MonitoredForArrivalAppointment(String encryptedJson) {
        try {
            String json = EncryptionUtil.decryptWithDefaultKey(encryptedJson);
            readFromJson(new JSONObject(json));
        } catch(Exception e) {
            // Leaves the fields unset if the value cannot be decrypted or parsed
        }
    }

    //region Computed Values
    private JSONObject toJson() {
        JSONObject appointmentJson = new JSONObject();
        try {
            // These keys are read back by readFromJson; renaming any key makes previously stored
            // encrypted data load with default values.
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn", getCsn());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID", getOrgId());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID", getFirstUserId());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex", getPatientIndex());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis", getArrivalWindowStartMillis());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis", getArrivalWindowEndMillis());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis", getAppointmentStartMillis());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis", getDisplayTimeMillis());
            if (getGeofence() == null) {
                appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", null);
            } else {
                try {
                    appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", getGeofence().toJson());
                } catch (JSONException e) {
                    // A geofence that fails to serialize is stored as null, so the rest of the
                    // record is still saved.
                    appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", null);
                }
            }
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID", getIBeaconUuid());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue", getIBeaconMajorValue());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue", getIBeaconMinorValue());
            appointmentJson.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt", isSnoozed());
        } catch (JSONException e) {
            // Any other failure returns null, which getEncryptedJson turns into an empty string.
            return null;
        }

        return appointmentJson;
    }

    // The arrival time if it is displayed, otherwise the appointment start time
    private static long computeArrivalWindowStartMillis(Appointment appointment) {
        // getArrivalDateTime is not checked for null here, so an appointment that displays an
        // arrival time needs a non-null arrival date.
        return appointment.isArrivalTimeDisplayed() ? appointment.getArrivalDateTime().getTime() : computeAppointmentTimeMillis(appointment);
    }

    /**
     * <p>Gets the time the appointment starts in milliseconds compatible with system time in milliseconds.</p>
     *
     * @param appointment The appointment information.
     * @return The milliseconds.
     */
    private static long computeAppointmentTimeMillis(Appointment appointment) {
        return appointment.getAdjustedStartDateTime().getTime();
    }

    /**
     * <p>Gets the end of the arrival window in milliseconds, falling back to the appointment start time.</p>
     *
     * @param appointment The appointment information.
     * @return The milliseconds.
     */
    private static long computeAppointmentStartMillis(Appointment appointment) {
        Date arrivalWindowEnd = appointment.getArrivalWindowEnd();
        return arrivalWindowEnd != null ? arrivalWindowEnd.getTime() : appointment.getAdjustedStartDateTime().getTime();
    }

    /**
     * <p>Gets the start of the arrival window in milliseconds compatible with system time in milliseconds.</p>
     *
     * @param appointment The appointment information.
     * @return The milliseconds.
     */
    private static long computeDisplayTimeMillis(Appointment appointment) {
        Date arrivalWindowStart = appointment.getArrivalWindowStart();
        if(arrivalWindowStart != null)
            return arrivalWindowStart.getTime();

        // API did not provide an arrival window start time. It is 30 minutes before the earlier of the arrival time and the start time.
        Calendar now = Calendar.getInstance();
        // The fallback starts from the earlier of the arrival and start times. For example, with
        // arrival at 9:15 and start at 9:30, the window start is 8:45.
        if(appointment.getArrivalDateTime() != null && appointment.getArrivalDateTime().before(appointment.getAdjustedStartDateTime()))
            now.setTime(appointment.getArrivalDateTime());
        else
            now.setTime(appointment.getAdjustedStartDateTime());
        now.add(Calendar.MINUTE, -30);
        return now.getTime().getTime();
    }

    /**
     * <p>Gets the Date the appointment is to be seen as arriving at which may not necessarily be the actual
     * arrival date of the appointment.</p>
     *
     * @param appointment The appointment.
     * @return The date.
     */
    public static Date getArrivalWindowStartDate(Appointment appointment) {
        // A value of 0 is treated as "no time" and mapped to null, the same convention used by the
        // Date getters below.
        return MonitoredForArrivalAppointment.computeArrivalWindowStartMillis(appointment) == 0 ? null : new Date(MonitoredForArrivalAppointment.computeArrivalWindowStartMillis(appointment));
    }

    //endregion

    //region JSON Reflection
    
    private void readFromJson(JSONObject jsonObject) {
        //Prep default values in case the JSON doesnt include all information
        try {
            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID"))
                setOrgId("");
            else
                setOrgId(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn"))
                setCsn("");
            else
                setCsn(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID"))
                setFirstUserId("");
            else
                setFirstUserId(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID"));

            // A missing patient index defaults to -1, while missing times default to 0, which the
            // getters treat as unset.
            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex"))
                setPatientIndex(-1);
            else
                setPatientIndex(jsonObject.getInt("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis"))
                setArrivalWindowStartMillis(0);
            else
                setArrivalWindowStartMillis(jsonObject.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis"))
                setArrivalWindowEndMillis(0);
            else
                setArrivalWindowEndMillis(jsonObject.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis"))
                setAppointmentStartMillis(0);
            else
                setAppointmentStartMillis(jsonObject.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis"))
                setDisplayTimeMillis(0);
            else
                setDisplayTimeMillis(jsonObject.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis"));

            // When the geofence key is present, it must hold a JSON object; anything else throws
            // and is swallowed by the catch below.
            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence")) {
                setGeofence(null);
            } else {
                JSONObject geoObj = jsonObject.getJSONObject("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence");
                setGeofence(new Geofence(geoObj));
            }

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID"))
                setIBeaconUuid("");
            else
                setIBeaconUuid(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue"))
                setIBeaconMajorValue("");
            else
                setIBeaconMajorValue(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue"))
                setIBeaconMinorValue("");
            else
                setIBeaconMinorValue(jsonObject.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue"));

            if(jsonObject.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt"))
                setSnoozed(false);
            else
                setSnoozed(jsonObject.getBoolean("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt"));
        } catch (Exception e) {
            // Prevents a crash if the info in the JSON is not exactly as expected
        }
    }

    //endregion

    //region Maintenance Methods

    /**
     * <p>Compares the current location to the geofence given by the API for the current appointment.</p>
     *
     * @param currentLocation The current location of the device.
     * @return Whether the current location is inside the geofence for the current appointment.
     */
    public boolean isWithinGeofence(Location currentLocation) {
        if (currentLocation == null)
            return false;

        if (!ArrivalFeatureUtil.hasValidCoordinates(this))
            return false;

        //measure the distance from current location to the geofence
        float[] resultDistance = new float[1];
        Location.distanceBetween(getGeofence().getLatitude(), getGeofence().getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), resultDistance);
        // The comparison is strict, so a location exactly on the radius counts as outside.
        return resultDistance[0] < getGeofence().getRadius();
    }

    //endregion

    //region Getters


    public long getDisplayTimeMillis() {
        return displayTimeMillis;
    }

    /**
     * <p>Gets the time the appointment starts.</p>
     *
     * @return The time.
     */
    @Override
    public Date getAppointmentStartTime() {
        return getAppointmentStartMillis() == 0 ? null : new Date(getAppointmentStartMillis());
    }

    /**
     * <p>Gets the time the appointment's arrival window ends.</p>
     *
     * @return The time.
     */
    @Override
    public Date getArrivalWindowEndTime() {
        return getArrivalWindowEndMillis() == 0 ? null : new Date(getArrivalWindowEndMillis());
    }

    /**
     * <p>Gets the time the appointment's arrival window starts.</p>
     *
     * @return The time.
     */
    @Override
    public Date getArrivalWindowStartTime() {
        return getArrivalWindowStartMillis() == 0 ? null : new Date(getArrivalWindowStartMillis());
    }


    @Override
    public String getCsn() {
        return csn;
    }

    /**
     * Get the time displayed for the appointment
     * @return The display time of the appointment
     */
    @Override
    public Date getDisplayTime() {
        return getDisplayTimeMillis() == 0 ? null : new Date(getDisplayTimeMillis());
    }

    /**
     * Gets the mechanism through which this appointment is allowed to be arrived for.
     *
     * @return The mechanism.
     */
    @Override
    public WPAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        // Anything not using beacon arrival is reported as geolocation, including appointments
        // that only allow user-initiated arrival.
        if (ArrivalFeatureUtil.usesBeaconArrival(this)) {
            return WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
        } else {
            return WPAppointmentSelfArrivalMechanism.GEOLOCATION;
        }
    }

    public long getAppointmentStartMillis() {
        return appointmentStartMillis;
    }

    public long getArrivalWindowEndMillis() {
        return arrivalWindowEndMillis;
    }

    public long getArrivalWindowStartMillis() {
        return arrivalWindowStartMillis;
    }

    public String getEncryptedJson() {
        JSONObject json = toJson();
        // A null JSON result yields an empty string instead of ciphertext; CheckInData reads a
        // blank string back as no appointment.
        return json != null ? EncryptionUtil.encryptWithKeyBytes(json.toString(), EncryptionUtil.keyMaterial) : "";
    }

    public String getEncryptedOrgId() {
        return EncryptionUtil.encryptWithKeyBytes(getOrgId(), EncryptionUtil.keyMaterial);
    }

    public String getFirstUserId() {
        return firstUserId;
    }

    /**
     * <p>Creates a geofence for this appointment that is to be persisted in Google Play Services.</p>
     *
     * <p>The ID of the geofence is the encrypted organization's ID so that it can be linked to this appointment when it is retrieved.</p>
     *
     * @return The geofence.
     */
    public com.google.android.gms.location.Geofence createGeofence() {
        // This assumes a geofence is present; appointments created through the beacon branch have
        // a null geofence.
        com.google.android.gms.location.Geofence.Builder builder = getGeofence().toGeofenceBuilder();

        //Use the encrypted org ID as the request ID, because it will persist with the geofence
        builder.setRequestId(getEncryptedOrgId());

        return builder.build();
    }

    public String getIBeaconMajorValue() {
        return iBeaconMajorValue;
    }

    public String getIBeaconMinorValue() {
        return iBeaconMinorValue;
    }

    public String getIBeaconUuid() {
        return iBeaconUuid;
    }

    /**
     * <p>Gets how, if at all, this appointment is being monitored for appointment arrival.</p>
     *
     * @return
     * NOT_ELIGIBLE_FOR_MONITORING - the arrival window start or end time is missing, or the arrival window has passed.<br/>
     *
     * ALARM_MANAGER - the current time is before the arrival window start time.<br/>
     *
     * ARRIVAL_WINDOW - the current time is within the arrival window.<br/>
     */
    public MonitoringPhase getMonitoringPhase() {
        // A start or end value of 0 means that part of the window is unknown, and no monitoring is
        // possible without both.
        if (getArrivalWindowStartMillis() == 0 ||
            getArrivalWindowEndMillis() == 0)
            return MonitoringPhase.NOT_ELIGIBLE_FOR_MONITORING;

        // check scheduled time
        long nowMillis = System.currentTimeMillis();

        // The window is half-open: the start instant counts as inside and the end instant as
        // outside. isInArrivalWindow excludes both endpoints, so the two can disagree exactly at
        // the start.
        if (nowMillis < getArrivalWindowStartMillis()) {
            return MonitoringPhase.ALARM_MANAGER;
        } else if (nowMillis < getArrivalWindowEndMillis()) {
            return MonitoringPhase.ARRIVAL_WINDOW;
        } else {
            return MonitoringPhase.NOT_ELIGIBLE_FOR_MONITORING;
        }
    }

    public Geofence getGeofence() {
        return geofence;
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public PatientAccess getPatient() {
        String userId = null;
        if(ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getUsers() != null &&
                ContextProvider.getInstance().getOrganizationContext().getUsers().get(0) != null) {
            userId = ContextProvider.getInstance().getOrganizationContext().getUsers().get(0).getIdentifier();
        }

        // check if org ID matches
        boolean orgIdMatches = !StringUtilities.isEmpty(getOrgId()) && PushNotificationHelper.matchesServer(getOrgId());
        // check if user ID matches
        boolean userIdMatches = !StringUtilities.isEmpty(userId)  && !StringUtilities.isEmpty(getFirstUserId()) && userId.equalsIgnoreCase(getFirstUserId());

        // The stored index is used as is, so a -1 read from incomplete JSON is passed straight to
        // Session.
        return orgIdMatches && userIdMatches ? Session.getPatientAccess(getPatientIndex()) : null;
    }

    public int getPatientIndex() {
        return patientIndex;
    }

    public boolean isInArrivalWindow() {
        // current calendar
        Calendar now = Calendar.getInstance();
        Date currentDate = now.getTime();

        return getArrivalWindowStartMillis() != 0 && getArrivalWindowEndMillis() != 0 && currentDate.after(new Date(getArrivalWindowStartMillis())) && currentDate.before(new Date(getArrivalWindowEndMillis()));
    }

    /**
     * Monitoring stops for appointments that have no arrival window or whose window has passed.
     */
    public boolean isMonitoringDisabled() {
        return getMonitoringPhase() == MonitoringPhase.NOT_ELIGIBLE_FOR_MONITORING;
    }

    /**
     * Once the arrival prompt has been put off ("remind me later"), it offers to stop asking for
     * this appointment.
     */
    public boolean allowsDontAskAgain() {
        return isSnoozed();
    }

    public boolean isSnoozed() {
        return isSnoozed;
    }

    //endregion

    //region Setters


    public void setDisplayTimeMillis(long displayTimeMillis) {
        this.displayTimeMillis = displayTimeMillis;
    }

    public void setAppointmentStartMillis(long appointmentStartMillis) {
        this.appointmentStartMillis = appointmentStartMillis;
    }

    public void setArrivalWindowEndMillis(long arrivalWindowEndMillis) {
        this.arrivalWindowEndMillis = arrivalWindowEndMillis;
    }

    public void setArrivalWindowStartMillis(long arrivalWindowStartMillis) {
        this.arrivalWindowStartMillis = arrivalWindowStartMillis;
    }



    public void setCsn(String csn) {
        this.csn = csn;
    }

    public void setFirstUserId(String firstUserId) {
        this.firstUserId = firstUserId;
    }

    public void setIBeaconMajorValue(String majorValue){
        this.iBeaconMajorValue = majorValue;
    }

    public void setIBeaconMinorValue(String minorValue){
        this.iBeaconMinorValue = minorValue;
    }

    public void setIBeaconUuid(String beaconUuid) {
        this.iBeaconUuid = beaconUuid;
    }

    public void setSnoozed(boolean isSnoozed) {
        this.isSnoozed = isSnoozed;
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    //endregion
}
