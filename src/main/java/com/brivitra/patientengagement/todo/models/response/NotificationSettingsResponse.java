/*
 * Deserialized notification-settings reply: a list of personalized notification groups plus two
 * time-zone titles and a flag saying whether to alert when they differ. The time-zone fields are
 * bundled into a TimeZoneSettings only when asked for.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsResponse {

    /**
     * Gives every field a non-null default, so a payload missing a key leaves an empty list, empty
     * titles or false.
     */
    public NotificationSettingsResponse(){
        personalizedGroups = new ArrayList<>();
        notificationTimeZoneTitle = "";
        serverTimeZoneTitle = "";
        alertWhenTimeZoneDiffers = false;
    }

    @SerializedName("PersonalizedGroups")
    private List<NotificationGroup> personalizedGroups = new ArrayList<>();
    @SerializedName("NotificationTimeZoneTitle")
    String notificationTimeZoneTitle;
    @SerializedName("ServerTimeZoneTitle")
    String serverTimeZoneTitle;
    @SerializedName("AlertWhenTimeZoneDiffers")
    boolean alertWhenTimeZoneDiffers;

    public List<NotificationGroup> getPersonalizedGroups() {
        return personalizedGroups;
    }
    /**
     * Builds a new TimeZoneSettings on every call from the three flat fields, so edits to the
     * returned object are not kept here.
     */
    public TimeZoneSettings getTimeZoneInfo(){
        return new TimeZoneSettings(notificationTimeZoneTitle, serverTimeZoneTitle, alertWhenTimeZoneDiffers);
    }
}
