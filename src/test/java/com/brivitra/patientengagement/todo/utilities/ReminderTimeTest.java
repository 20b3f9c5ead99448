package com.brivitra.patientengagement.todo.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.testsupport.TestSession;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

/**
 * Reminder times of grouped (time-of-day) reminders and the names of the reminder groups. The
 * device zone is UTC so the figures are the same on every machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTimeTest {

    private static final long HOUR = 3600_000L;
    // 2026-03-10T15:00:00Z
    private static final Date REMINDER = new Date(1773154800000L);
    // 2026-03-10T00:00:00Z
    private static final long REMINDER_DAY = 1773100800000L;
    // 2000-01-01T08:00:00Z and 2000-01-01T07:30:00Z: times of day of a group
    private static final long EIGHT = 946713600000L;
    /**
     * Thirty minutes before EIGHT, so 07:30 on the same day.
     */
    private static final long HALF_PAST_SEVEN = EIGHT - HOUR / 2;

    /**
     * Saved before each test because TimeZone.setDefault changes the zone for the whole JVM;
     * restoreDevice puts it back so later tests see the original zone.
     */
    private TimeZone deviceZone;

    @Before
    public void useUtcDevice() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreDevice() {
        TimeZone.setDefault(deviceZone);
    }

    private static NotificationGroup group(int number, String title, Long personalized) {
        // The group's day is fixed and only its time of day should matter; PersonalizedTime is
        // added only when a value is given.
        String json = "{\"Number\":" + number + ",\"Title\":\"" + title + "\",\"DefaultTime\":\"/Date(" + EIGHT + ")/\""
                + (personalized == null ? "" : ",\"PersonalizedTime\":\"/Date(" + personalized + ")/\"") + "}";
        return TestSession.GSON.fromJson(json, NotificationGroup.class);
    }

    @Test
    public void groupedReminderKeepsItsDayAndTakesTheGroupsTimeInTheTargetZone() {
        Date utc = ToDoUtils.computeReminderTime(REMINDER, group(1, "Morning", null), new TimeZoneInfo("UTC"), new TimeZoneInfo("UTC"));
        // The day comes from REMINDER and the time of day from the group, giving REMINDER_DAY + 8
        // h, although REMINDER itself is at 15:00.
        assertEquals(REMINDER_DAY + 8 * HOUR, utc.getTime());

        // 08:00 in Tokyo (UTC+9) is 23:00 UTC of the day before.
        Date tokyo = ToDoUtils.computeReminderTime(REMINDER, group(1, "Morning", null), new TimeZoneInfo("UTC"), new TimeZoneInfo("Asia/Tokyo"));
        // The day used is REMINDER's UTC day, although 15:00 UTC already falls on the next day in
        // Tokyo.
        assertEquals(REMINDER_DAY - HOUR, tokyo.getTime());
    }

    @Test
    public void personalizedTimeOfAGroupWinsOverItsDefault() {
        Date time = ToDoUtils.computeReminderTime(REMINDER, group(1, "Morning", HALF_PAST_SEVEN), new TimeZoneInfo("UTC"), new TimeZoneInfo("UTC"));

        // REMINDER_DAY + 7.5 h: the personalized 07:30 replaces the default 08:00.
        assertEquals(REMINDER_DAY + 7 * HOUR + HOUR / 2, time.getTime());
    }

    @Test
    public void groupNumberZeroIsNotAGroupAndOnlyTheZoneShiftApplies() {
        Date time = ToDoUtils.computeReminderTime(REMINDER, group(0, "None", null), new TimeZoneInfo("Asia/Tokyo"), new TimeZoneInfo("UTC"));

        // Group 0 keeps REMINDER's clock reading and only moves it between zones. A reading taken
        // in Tokyo (UTC+9) and placed in UTC lands 9 h later, and the group's 08:00 is ignored.
        assertEquals(REMINDER.getTime() + 9 * HOUR, time.getTime());
    }

    @Test
    public void releasedGroupsAreNamedByTheAppAndOthersByTheServer() {
        Context context = RuntimeEnvironment.getApplication();

        // Group 1 gets the app's own morning string instead of its server title.
        assertEquals(context.getString(com.brivitra.patientengagement.todo.R.string.wp_todo_reminder_group_morning),
                ToDoUtils.getNotificationGroupLabel(group(1, "Server morning", null), context));
        // For group 42, the server's title is returned as sent.
        assertEquals("After lunch", ToDoUtils.getNotificationGroupLabel(group(42, "After lunch", null), context));
    }
}
