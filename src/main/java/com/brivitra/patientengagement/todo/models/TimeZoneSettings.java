package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification time zone settings
 */
public class TimeZoneSettings {
    @SerializedName("AlertWhenTimeZoneDiffers")
    private boolean alertWhenTimeZoneDiffers = false;

    @SerializedName("AvailableTimeZones")
    private List<String> availableTimeZones = new ArrayList<>();

    @SerializedName("NotificationTimeZoneTitle")
    private String notificationTimeZoneTitle;

    @SerializedName("ServerTimeZoneTitle")
    private String serverTimeZoneTitle;

    public TimeZoneSettings() {
        notificationTimeZoneTitle = ToDoUtils.currentZonedTime().getTitle();
        serverTimeZoneTitle = ToDoUtils.currentZonedTime().getTitle();
    }

    /**
     * Only the titles of the given zones are kept; a null argument throws NullPointerException.
     */
    public TimeZoneSettings(TimeZoneInfo notificationTZ, TimeZoneInfo serverTZ) {
        notificationTimeZoneTitle = notificationTZ.getTitle();
        serverTimeZoneTitle = serverTZ.getTitle();
    }

    public TimeZoneSettings(String notificationTimeZoneTitle, String serverTimeZoneTitle, boolean alertWhenTzDiff) {
        this.notificationTimeZoneTitle = notificationTimeZoneTitle;
        this.serverTimeZoneTitle = serverTimeZoneTitle;
        this.alertWhenTimeZoneDiffers = alertWhenTzDiff;
    }

    public List<String> getAvailableTimeZones() {
        // Returns the held list itself, so changes made by the caller alter these settings.
        return availableTimeZones;
    }

    public TimeZoneInfo getNotificationTimeZone() {
        // Builds a new TimeZoneInfo on every call and, unlike getNotificationTimeZoneTitle, never
        // stores the fallback.
        return StringUtils.isBlank(notificationTimeZoneTitle) ? ToDoUtils.currentZonedTime() : new TimeZoneInfo(notificationTimeZoneTitle);
    }

    public String getNotificationTimeZoneTitle() {
        if (StringUtils.isBlank(notificationTimeZoneTitle)) {
            // A blank title is replaced by the current zone's title and kept, so later calls and
            // serialization see that value.
            notificationTimeZoneTitle = ToDoUtils.currentZonedTime().getTitle();
        }
        return notificationTimeZoneTitle;
    }

    public TimeZoneInfo getServerTimeZone() {
        return StringUtils.isBlank(serverTimeZoneTitle)
                ? ToDoUtils.currentZonedTime() : new TimeZoneInfo(serverTimeZoneTitle);
    }

    public boolean isAlertWhenTimeZoneDiffers() {
        return alertWhenTimeZoneDiffers;
    }

    public void setAlertWhenTimeZoneDiffers(boolean alertWhenTimeZoneDiffers) {
        this.alertWhenTimeZoneDiffers = alertWhenTimeZoneDiffers;
    }

    public void setNotificationTimeZone(TimeZoneInfo notificationTimeZone) {
        // Stores only the title; the argument's flags and reference date are not kept.
        this.notificationTimeZoneTitle = notificationTimeZone.getTitle();
    }

    public void setNotificationTimeZoneTitle(String notificationTimeZoneTitle) {
        this.notificationTimeZoneTitle = notificationTimeZoneTitle;
    }
}
