/*
 * Captures the device's current time zone and clock format at construction time for JSON
 * serialization inside ClientCapabilities. The offset, zone name and daylight flag all use the
 * same instant, so they agree with one another.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("SpellCheckingInspection")
class TimeZoneInfo {
    @SerializedName("OffsetFromUTC")
    private int offsetFromUTC;
    @SerializedName("TimeZoneMarker")
    private String timeZoneMarker;
    @SerializedName("Use24HourFormat")
    private boolean use24HourFormat;
    @SerializedName("TimeZoneIdentifier")
    private String timeZoneIdentifier;

    TimeZoneInfo(Context context) {
        Date today = new Date();
        long timeMilliseconds = today.getTime();
        TimeZone tz = TimeZone.getDefault();
        boolean isDaylightSavingOn = tz.inDaylightTime(today);

        // getOffset includes any daylight saving shift at that instant; for example, -18000000 ms
        // becomes -18000 seconds below. Dividing to seconds keeps the value well within int range.
        long millisFromUTC = tz.getOffset(timeMilliseconds);
        this.offsetFromUTC = (int) TimeUnit.MILLISECONDS.toSeconds(millisFromUTC);
        // Uses the short name for standard or daylight time depending on whether daylight time is
        // in effect right now, in the default locale.
        this.timeZoneMarker = tz.getDisplayName(isDaylightSavingOn, TimeZone.SHORT);
        // Reads the user's 24-hour clock preference through the given context.
        this.use24HourFormat = DateFormat.is24HourFormat(context);
        this.timeZoneIdentifier = tz.getID();
    }
}
