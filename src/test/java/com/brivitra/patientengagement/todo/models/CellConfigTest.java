package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.todo.tasks.DateItem;
import com.brivitra.patientengagement.todo.tasks.TaskCountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The to-do list: tasks filed by date (overdue, today, later days) and medication reminders
 * gathered by day and time of day, with today's progress figures.
 */
@RunWith(RobolectricTestRunner.class)
public class CellConfigTest {

    /**
     * Names the first flag of getItemCount and getItemAt where they are called.
     */
    private static final boolean TODAY = true;

    /**
     * Reads every row for one combination of the four flags. The fifth flag is false in every
     * query here, and the count and the rows use the same flags, so every index stays in range.
     */
    private static List<TaskMatchable> rows(CellConfig model, boolean today, boolean overdue, boolean future, boolean completed) {
        List<TaskMatchable> rows = new ArrayList<>();
        int count = model.getItemCount(today, overdue, future, completed, false);
        for (int i = 0; i < count; i++) {
            rows.add(model.getItemAt(today, overdue, future, completed, false, i));
        }
        return rows;
    }

    /**
     * Finds a bucket by its group number, so the test does not depend on the order of the reminder
     * items; a missing group throws an AssertionError.
     */
    private static MedsBucketTask bucket(List<CellConfig.ReminderItem> items, long groupNumber) {
        for (CellConfig.ReminderItem item : items) {
            MedsBucketTask bucket = (MedsBucketTask) item.getTask();
            if (bucket.getNotificationGroup().getNumber() == groupNumber) {
                return bucket;
            }
        }
        throw new AssertionError("no bucket for group " + groupNumber);
    }

    /**
     * Returns the instance that list rows are compared against.
     */
    private static TaskInstance first(Task task) {
        return task.getTaskInstances().get(0);
    }

    @Test
    public void overdueTasksAreListedUnderTheirDayAndResolvedOnesAreLeftOut() {
        Task open = ToDoJson.task("OPEN", 0, ToDoJson.day(-3, 9), 0, false, null);
        // DONE differs from OPEN only in its fourth argument, 1 rather than 0, and it is the task
        // left out.
        Task done = ToDoJson.task("DONE", 0, ToDoJson.day(-3, 10), 1, false, null);
        Task later = ToDoJson.task("LATER", 0, ToDoJson.day(-1, 9), 0, false, null);
        CellConfig model = new CellConfig();
        // The tasks are given out of date order. The other arguments are null because only tasks
        // are needed.
        model.populate(null, null, null, null, Arrays.asList(later, done, open), null, null, null);

        List<TaskMatchable> rows = rows(model, false, true, false, false);

        // Two day headers, each followed by its task: day −3 at midnight, OPEN, day −1, LATER.
        assertEquals(4, rows.size());
        assertEquals(ToDoJson.day(-3, 0), ((DateItem) rows.get(0)).getDate());
        assertSame(first(open), rows.get(1));
        assertEquals(ToDoJson.day(-1, 0), ((DateItem) rows.get(2)).getDate());
        assertSame(first(later), rows.get(3));
        // The two overdue tasks are OPEN and LATER.
        assertEquals(2, model.getOverdueTaskCount());
    }

    @Test
    public void futureTasksAreListedByDayInDateOrder() {
        Task dayAfter = ToDoJson.task("B", 0, ToDoJson.day(2, 8), 0, false, null);
        Task tomorrow = ToDoJson.task("A", 0, ToDoJson.day(1, 18), 0, false, null);
        CellConfig model = new CellConfig();
        model.populate(null, null, null, null, Arrays.asList(dayAfter, tomorrow), null, null, null);

        List<TaskMatchable> rows = rows(model, false, false, true, false);

        // Tomorrow's header and task come before the day after's, although tomorrow's task was
        // given second.
        assertEquals(4, rows.size());
        assertEquals(ToDoJson.day(1, 0), ((DateItem) rows.get(0)).getDate());
        assertSame(first(tomorrow), rows.get(1));
        assertEquals(ToDoJson.day(2, 0), ((DateItem) rows.get(2)).getDate());
        assertSame(first(dayAfter), rows.get(3));
    }

    @Test
    public void todaysListLeadsWithTheProgressRowAndKeepsDueTimeOrder() {
        // EVENING is marked 1 like DONE above, yet it is still listed because the completed flag
        // is set in this query.
        Task evening = ToDoJson.task("EVENING", 0, ToDoJson.day(0, 20), 1, false, null);
        Task morning = ToDoJson.task("MORNING", 0, ToDoJson.day(0, 7), 0, false, null);
        Task tomorrow = ToDoJson.task("TOMORROW", 0, ToDoJson.day(1, 7), 0, false, null);
        CellConfig model = new CellConfig();
        model.populate(null, null, null, null, Arrays.asList(evening, tomorrow, morning), null, null, null);

        // Today and completed are set; overdue and future are off.
        List<TaskMatchable> rows = rows(model, TODAY, false, false, true);

        assertEquals(3, rows.size());
        TaskCountItem progress = (TaskCountItem) rows.get(0);
        // Two tasks are due today and one of them is done; the future count of 1 is TOMORROW.
        assertEquals(2, progress.getTotalCount());
        assertEquals(1, progress.getCompletedCount());
        assertEquals(1, progress.getFutureCount());
        assertSame(first(morning), rows.get(1));
        assertSame(first(evening), rows.get(2));
        // One done out of two due today gives 50 percent.
        assertEquals(50f, model.getProgressPercent(), 0.001f);
    }

    @Test
    public void progressIsZeroWithNothingDueToday() {
        // The only task is tomorrow's, so nothing is due today, and the expected percent is 0 with
        // nothing to divide by.
        Task tomorrow = ToDoJson.task("TOMORROW", 0, ToDoJson.day(1, 7), 1, false, null);
        CellConfig model = new CellConfig();
        model.populate(null, null, null, null, Collections.singletonList(tomorrow), null, null, null);

        assertEquals(0f, model.getProgressPercent(), 0f);
    }

    @Test
    public void medicationRemindersOfOneDayAndTimeOfDayAreGatheredIntoOneBucket() {
        // Each bucket's JSON carries a group number, a name and a time.
        String morning = ToDoJson.bucketJson(1, "Morning", ToDoJson.day(0, 8));
        String bedtime = ToDoJson.bucketJson(5, "Bedtime", ToDoJson.day(0, 21));
        // MED1 and MED2 share the morning bucket and time, and all three reminders here pass 1 as
        // the second argument.
        Task first = ToDoJson.task("MED1", 1, ToDoJson.day(0, 8), 0, false, morning);
        Task second = ToDoJson.task("MED2", 1, ToDoJson.day(0, 8), 0, false, morning);
        Task night = ToDoJson.task("MED3", 1, ToDoJson.day(0, 21), 0, false, bedtime);
        CellConfig model = new CellConfig();
        model.populate(null, null, null, null, Arrays.asList(first, second, night), null, null, null);

        List<CellConfig.ReminderItem> items = model.getReminderItems();

        // Three reminders at two times give two buckets.
        assertEquals(2, items.size());
        MedsBucketTask morningBucket = bucket(items, 1);
        MedsBucketTask bedtimeBucket = bucket(items, 5);
        // The morning bucket keeps MED1 before MED2, in the order they were given.
        assertEquals(Arrays.asList(first(first), first(second)), morningBucket.getTaskInstances());
        assertEquals(Collections.singletonList(first(night)), bedtimeBucket.getTaskInstances());
        // All the tasks are medication reminders, so the model reports meds only.
        assertTrue(model.isMedsOnly());
    }

    @Test
    public void listAskingForItsRowsWhileTheModelIsFilledDoesNotHang() throws Exception {
        CellConfig model = new CellConfig();
        // This thread only counts rows; it is started from inside populate, below.
        Thread list = new Thread(() -> model.getItemCount(TODAY, false, false, false, false));
        // Daemon threads cannot keep the test JVM alive if one of them stays stuck.
        list.setDaemon(true);
        // An appointment whose getDateTime runs while the fill is under way.
        Appointment second = new Appointment() {
            @Override
            public Date getDateTime() {
                // the list asks for its rows while the fill is under way, and waits for the items
                list.start();
                // BLOCKED means the list thread is waiting to enter a monitor, so it is held at a
                // lock while the fill is mid-way; the loop also ends if the thread has already
                // finished.
                while (list.getState() != Thread.State.BLOCKED && list.isAlive()) {
                    Thread.yield();
                }
                return null;
            }
        };
        // The fill gets two appointments, the plain one first and the one that starts the list
        // thread second.
        Thread fill = new Thread(() -> model.populate(null, Arrays.asList(new Appointment(), second), null, null, null, null, null, null));
        fill.setDaemon(true);
        fill.start();
        // Each join waits at most 5 seconds, so a deadlock shows up as a thread that is still
        // alive rather than a test that never ends.
        fill.join(5000);
        list.join(5000);

        assertFalse("the fill hangs", fill.isAlive());
        assertFalse("the list hangs", list.isAlive());
    }
}
