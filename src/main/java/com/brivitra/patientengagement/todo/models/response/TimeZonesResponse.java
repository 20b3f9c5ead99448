/*
 * Receives time-zone names as plain strings and converts them to TimeZoneInfo objects on request.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeZonesResponse {

    @SerializedName("TimeZones")
    private ArrayList<String> timeZones = new ArrayList<>();

    public TimeZonesResponse(){
        timeZones = new ArrayList<>();
    }

    /**
     * Builds a new list on each call, one TimeZoneInfo per string in payload order, so changing it
     * leaves the stored names untouched.
     */
    public ArrayList<TimeZoneInfo> getTimeZones(){
        ArrayList<TimeZoneInfo> timeZoneInfos = new ArrayList<>();
        for (String timezone : timeZones){
            timeZoneInfos.add(new TimeZoneInfo(timezone));
        }
        return timeZoneInfos;
    }
}
