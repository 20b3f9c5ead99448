/*
 * Holds the to-do summary payload: appointments, health advisories, tasks, a notification flag and
 * extra time-zone settings. Each field has a default so that absent keys still read as usable
 * values. Callers read the lists directly and can store a chosen notification time zone in the
 * settings.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ToDoSummaryResponse {

    @SerializedName("Appointments")
    private List<Appointment> appointments = new ArrayList<>();
    @SerializedName("HealthAdvisories")
    private List<HealthAdvisory> healthAdvisories = new ArrayList<>();
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();
    /**
     * Defaults to true, so a payload without "IsNotifOn" reads as notifications on.
     */
    @SerializedName("IsNotifOn")
    private boolean isNotifOn = true;
    @SerializedName("AdditionalTimeZoneSettings")
    private TimeZoneSettings additionalTimeZoneSettings = new TimeZoneSettings();

    /**
     * Has no SerializedName, so Gson matches it by its own field name; getExtraItems returns this
     * list itself for callers to fill.
     */
    private List<Object> extraItems = new ArrayList<>();

    /**
     * Private, but Gson can still call it reflectively, and doing so applies the field defaults
     * above.
     */
    private ToDoSummaryResponse() {}

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<HealthAdvisory> getHealthAdvisories(){
        return healthAdvisories;
    }

    public boolean isNotifOn() {
        return isNotifOn;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public List<Object> getExtraItems(){
        return extraItems;
    }

    public TimeZoneSettings getAdditionalTimeZoneSettings(){
        // An explicit JSON null overrides the initializer; the fresh default returned then is not
        // stored, so changes to it are lost.
        if (additionalTimeZoneSettings != null) {
            return additionalTimeZoneSettings;
        }
        return new TimeZoneSettings();
    }

    /**
     * Writes to the field directly, creating it first when the payload sent an explicit null.
     */
    public void addTimeZone(TimeZoneInfo newTimeZone){
        if (additionalTimeZoneSettings == null) {
            additionalTimeZoneSettings = new TimeZoneSettings();
        }
        additionalTimeZoneSettings.setNotificationTimeZone(newTimeZone);
    }
}
