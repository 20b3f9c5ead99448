package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Time zones of to-do tasks: due times moved between the server's and the notification zone, UTC
 * offsets in and out of daylight time, and the order of the time zone list.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void dueTimeMovesFromTheServerZoneToTheNotificationZone() {
        Date due = ToDoJson.day(0, 12);
        Task task = ToDoJson.task("T1", 0, due, 0, false, null);
        TaskInstance instance = task.getTaskInstances().get(0);

        // The expected instant keeps the clock reading the due time has in Tokyo and places it in
        // Kolkata: 9 h minus 5.5 h puts it 3.5 h later.
        instance.setSchedule(new TimeZoneSettings(new TimeZoneInfo("Asia/Kolkata"), new TimeZoneInfo("Asia/Tokyo")));

        // Tokyo is UTC+9 and Kolkata UTC+5:30.
        assertEquals(due.getTime() + 3 * HOUR + HOUR / 2, instance.getEffectiveDateTime().getTime());
    }

    @Test
    public void offsetIncludesDaylightTimeOnTheReferenceDate() {
        Date july = new Date(1783339200000L);    // 2026-07-06T12:00:00Z
        Date january = new Date(1767700800000L); // 2026-01-06T12:00:00Z

        // getUtcOffset is in milliseconds and depends on the reference date: New York is on
        // daylight time in July (-4 h) and on standard time in January (-5 h).
        assertEquals(-4 * HOUR, new TimeZoneInfo("America/New_York", july).getUtcOffset());
        assertEquals(-5 * HOUR, new TimeZoneInfo("America/New_York", january).getUtcOffset());
    }

    @Test
    public void zoneListPutsTheSelectedZoneFirstThenPreferredOnesThenCities() {
        TimeZoneInfo tokyo = new TimeZoneInfo("Asia/Tokyo");
        TimeZoneInfo chicago = new TimeZoneInfo("America/Chicago");
        chicago.setPreferred(true);
        TimeZoneInfo berlin = new TimeZoneInfo("Europe/Berlin");
        TimeZoneInfo london = new TimeZoneInfo("Europe/London");
        london.setUserSelected(true);
        List<TimeZoneInfo> zones = new ArrayList<>(Arrays.asList(tokyo, chicago, berlin, london));

        Collections.sort(zones);

        // User-selected London comes first, preferred Chicago next, then the rest. Berlin comes
        // before Tokyo, so the rest are ordered by city name; by zone id, Asia/Tokyo would sort
        // before Europe/Berlin.
        assertEquals(Arrays.asList(london, chicago, berlin, tokyo), zones);
    }

    @Test
    public void preferredZonesAreOrderedByCityAmongThemselves() {
        TimeZoneInfo tokyo = new TimeZoneInfo("Asia/Tokyo");
        TimeZoneInfo denver = new TimeZoneInfo("America/Denver");
        denver.setPreferred(true);
        TimeZoneInfo chicago = new TimeZoneInfo("America/Chicago");
        chicago.setPreferred(true);
        TimeZoneInfo berlin = new TimeZoneInfo("Europe/Berlin");
        List<TimeZoneInfo> zones = new ArrayList<>(Arrays.asList(tokyo, chicago, denver, berlin));

        Collections.sort(zones);

        // The two preferred zones sort by city among themselves ahead of the others, which again
        // go Berlin then Tokyo.
        assertEquals(Arrays.asList(chicago, denver, berlin, tokyo), zones);
    }
}
