/*
 * Resolves a time zone title into a java.util.TimeZone and derives a city name, long and short
 * names in the default locale, and a GMT offset label from it. initialize computes these at
 * construction, using a reference date to decide whether daylight time applies, and getters re-run
 * it when a value is missing. Equality rests on the title alone, while the user-selected and
 * preferred flags steer sort order.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a TimeZone identified by its title, together with the city, long, short and GMT offset names derived from it.
 */
public class TimeZoneInfo implements Comparable {
    private String cityName;
    private String longName;
    private String shortName;
    private String gmtOffsetName;
    private TimeZone timeZone;

    @com.google.gson.annotations.SerializedName("Title")
    private String title;
    private Date referenceDate;

    private boolean preferred = false;

    private boolean userSelected = false;

    public TimeZoneInfo(String title) {
        this.title = title;
        initialize();
    }

    public TimeZoneInfo(String title, Date referenceDate) {
        this.title = title;
        this.referenceDate = referenceDate;
        initialize();
    }

    /**
     * Formats milliseconds as two-digit hours and minutes, recursing once for negatives; 19800000
     * ms gives 5 hours and 330 - 300 = 30 minutes, so "05:30", and -18000000 gives "-05:00".
     */
    private String formatOffset(int timeZoneOffsetInMs) {
        String offsetStr;
        if (timeZoneOffsetInMs < 0) {
            offsetStr = "-" + formatOffset(-timeZoneOffsetInMs);
        } else {
            offsetStr = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeZoneOffsetInMs),
                    TimeUnit.MILLISECONDS.toMinutes(timeZoneOffsetInMs) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeZoneOffsetInMs))
            );
        }
        return offsetStr;
    }

    private void initialize() {
        // Java's TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad title yields
        // GMT names rather than an error.
        timeZone = TimeZone.getTimeZone(title);
        if (referenceDate == null) {
            // Without a given date the current instant is used and stored, so later re-runs keep
            // the same reference.
            referenceDate = Calendar.getInstance(timeZone).getTime();
        }
        String[] tokens = timeZone.getID().split("/");
        // For an ID like America/New_York this yields New York; an ID without a slash, such as
        // GMT, is used whole.
        cityName = tokens[tokens.length - 1].replace('_', ' ');
        boolean daylightTime = timeZone.inDaylightTime(referenceDate);
        longName = timeZone.getDisplayName(daylightTime, TimeZone.LONG);
        shortName = timeZone.getDisplayName(daylightTime, TimeZone.SHORT);
        if (!shortName.startsWith("GMT")) {
            gmtOffsetName = "GMT" + formatOffset(getUtcOffset());
        } else {
            gmtOffsetName = shortName;
        }
        // Drops a leading zero after a plus and any whole-hour suffix: GMT+05:00 becomes GMT+5 and
        // GMT+05:30 becomes GMT+5:30, while GMT-05:00 becomes GMT-05.
        shortName = shortName.replace("+0", "+");
        shortName = shortName.replace(":00", "");
    }

    /**
     * The null or empty checks in these getters let an instance whose fields were filled without a
     * constructor call, as Gson does for a class with no no-argument constructor, derive its
     * strings on first use.
     */
    public String getCityName() {
        if (cityName == null || cityName.isEmpty()) {
            initialize();
        }
        return cityName;
    }

    /**
     * Order: the user-selected zone first, then preferred zones, then by city name. Entries with
     * the same flag fall through to the next key.
     */
    @Override
    public int compareTo(Object o) {
        // A non-TimeZoneInfo argument throws ClassCastException.
        TimeZoneInfo otherTzi = (TimeZoneInfo) o;
        if (isUserSelected() && !otherTzi.isUserSelected()) {
            return -1;
        } else if (otherTzi.isUserSelected() && !isUserSelected()) {
            return 1;
        } else if (isPreferred() && !otherTzi.isPreferred()) {
            return -1;
        } else if (otherTzi.isPreferred() && !isPreferred()) {
            return 1;
        } else {
            return getCityName().compareTo(otherTzi.getCityName());
        }
    }

    public int getUtcOffset() {
        if (timeZone.getID().equals("GMT")) {
            return 0;
        }
        // Adds exactly one hour when the reference date falls in daylight time; a zone with a raw
        // offset of -5 hours then returns -14400000 ms.
        boolean daylightTime = timeZone.inDaylightTime(referenceDate);
        return (int) (daylightTime
                ? timeZone.getRawOffset() + TimeUnit.MILLISECONDS.convert(1,
                TimeUnit.HOURS)
                : timeZone.getRawOffset());
    }

    public String getGmtOffsetName() {
        if (gmtOffsetName == null || gmtOffsetName.isEmpty()) {
            initialize();
        }
        return gmtOffsetName;
    }

    @Override
    public boolean equals(Object null_capable_o) {
        if (this == null_capable_o) return true;
        if (null_capable_o == null || TimeZoneInfo.class != null_capable_o.getClass()) return false;
        TimeZoneInfo that = (TimeZoneInfo) null_capable_o;
        // Only the title counts, so the flags and reference date do not affect equality, matching
        // hashCode.
        return Objects.equals(title, that.title);
    }

    public String getShortName() {
        if (shortName == null || shortName.isEmpty()) {
            initialize();
        }
        return shortName;
    }

    public String getLongName() {
        if (longName == null || longName.isEmpty()) {
            initialize();
        }
        return longName;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null) {
            initialize();
        }
        return timeZone;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title);
    }

    public String getTitle() {
        return title;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }


    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }
}
