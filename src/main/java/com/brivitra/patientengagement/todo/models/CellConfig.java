package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.tasks.DateHeaderItem;
import com.brivitra.patientengagement.todo.tasks.DateItem;
import com.brivitra.patientengagement.todo.tasks.TaskCountItem;
import com.brivitra.patientengagement.todo.tasks.ToDoCellLinkItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The to-do list model. It holds the loaded items (appointments, health advisories, task instances
 * and medication groups), each filed under the day it is due, plus the link rows and footers added
 * to a day, and builds the rows a list shows for a set of filters:
 * <ul>
 *     <li>showToday: today's items, led by the day's progress row when showCompleted is set, then
 *     today's link rows and footers;</li>
 *     <li>showOverdue: open items of earlier days, under a date header per day;</li>
 *     <li>showFuture: items of later days, under a date header per day;</li>
 *     <li>showMeds: today's medication items, when today's section is not shown.</li>
 * </ul>
 * Rows are built on first use for each filter set and kept until {@link #invalidate()}.
 */
public class CellConfig {

    /**
     * An item of the reminder schedule: a loaded task or a header row placed among them.
     */
    public static abstract class ReminderItem implements TaskMatchable {

        public abstract Date getDate();

        /**
         * @return the object this item stands for in the list.
         */
        public abstract TaskMatchable getMatchable();

        public abstract int getSortOrder();

        public abstract boolean isSelectable();

        public abstract boolean isHeader();

        public abstract boolean isCompleted();

        public abstract boolean isSkipped();

        public abstract boolean isOverdue();

        public abstract boolean isExpandable();

        /**
         * @return the loaded task (appointment, advisory, task instance or medication group).
         */
        public TaskMatchable getTask() {
            return getMatchable();
        }
    }

    /**
     * A link row that leads from today's section to the overdue or the future tasks.
     */
    public static class TaskLinkItem extends ToDoCellLinkItem {
        public TaskLinkItem(LinkType linkType) {
            super(linkType);
        }
    }

    /**
     * A loaded item filed under its due time.
     */
    private static class TaskItem extends ReminderItem {
        private final TaskMatchable task;
        private Date date;
        private final int sortOrder;

        TaskItem(TaskMatchable task, Date date, int sortOrder) {
            this.task = task;
            this.date = date;
            this.sortOrder = sortOrder;
        }

        @Override
        public Date getDate() {
            return date;
        }

        @Override
        public TaskMatchable getMatchable() {
            return task;
        }

        @Override
        public int getSortOrder() {
            return sortOrder;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public boolean isCompleted() {
            return isResolved(task);
        }

        @Override
        public boolean isSkipped() {
            if (task instanceof TaskInstance) {
                return ((TaskInstance) task).isSkipped();
            } else if (task instanceof TaskGroup) {
                return ((TaskGroup) task).isSkipped();
            }
            return false;
        }

        @Override
        public boolean isOverdue() {
            return !isCompleted() && date.before(startOfDay(new Date(), 0));
        }

        @Override
        public boolean isExpandable() {
            return task instanceof MedsBucketTask;
        }

        @Override
        public boolean isSameAs(TaskMatchable other) {
            if (other instanceof TaskItem) {
                other = ((TaskItem) other).task;
            }
            return task == other || task.isSameAs(other);
        }
    }

    // Sort orders of the item kinds within the same due time.
    private static final int ORDER_APPOINTMENT = 0;
    private static final int ORDER_ADVISORY = 1;
    private static final int ORDER_TASK = 2;
    private static final int ORDER_MEDS = 3;
    private static final int ORDER_OTHER = 4;

    private final List<ReminderItem> items = new ArrayList<>();
    private final Map<Date, List<TaskLinkItem>> linksByDay = new HashMap<>();
    private final Map<Date, List<DateHeaderItem>> footersByDay = new HashMap<>();
    private final Map<Integer, List<TaskMatchable>> rowsByFilter = new HashMap<>();
    private TaskCountItem countItem;
    private TimeZoneSettings timeZoneSettings;
    private volatile boolean busy;

    public CellConfig() {
    }

    /**
     * Fills the model from a to-do summary. Medication-administration instances that share a day
     * and a reminder group are put together in one {@link MedsBucketTask}.
     */
    public void populate(@Nullable PatientContext patientContext, @Nullable List<Appointment> appointments,
                         @Nullable List<HealthAdvisory> healthAdvisories, @Nullable List<Object> extraItems,
                         @Nullable List<Task> tasks, @Nullable List<TaskInstance> taskInstances,
                         @Nullable List<MedsGroupTask> medsGroupTasks, @Nullable TimeZoneSettings timeZoneSettings) {
        busy = true;
        try {
            List<TaskInstance> instances = instancesOf(tasks, taskInstances);

            List<TaskInstance> discreteInstances = new ArrayList<>();
            Map<String, MedsBucketTask> buckets = new LinkedHashMap<>();
            for (TaskInstance instance : instances) {
                prepareInstance(instance, patientContext, timeZoneSettings);
                if (instance.getTaskDocType() == Task.TaskDocType.MAR) {
                    Date day = startOfDay(instance.getEffectiveDateTime(), 0);
                    String key = day.getTime() + "_" + (instance.getBucket() == null ? "" : instance.getBucket().getNumber());
                    MedsBucketTask bucket = buckets.get(key);
                    if (bucket == null) {
                        buckets.put(key, new MedsBucketTask(instance));
                    } else {
                        bucket.addInstance(instance);
                    }
                } else {
                    discreteInstances.add(instance);
                }
            }
            setItems(patientContext, appointments, healthAdvisories, extraItems, discreteInstances,
                    new ArrayList<TaskMatchable>(buckets.values()), medsGroupTasks, timeZoneSettings);
        } finally {
            busy = false;
        }
    }

    /**
     * Fills the model with the given items as they are, without putting medication instances into
     * buckets (used for the content of one bucket).
     */
    public void loadTasks(@Nullable PatientContext patientContext, @Nullable List<Appointment> appointments,
                          @Nullable List<HealthAdvisory> healthAdvisories, @Nullable List<Object> extraItems,
                          @Nullable List<Task> tasks, @Nullable List<TaskInstance> taskInstances,
                          @Nullable List<MedsGroupTask> medsGroupTasks, @Nullable TimeZoneSettings timeZoneSettings) {
        busy = true;
        try {
            List<TaskInstance> instances = instancesOf(tasks, taskInstances);
            for (TaskInstance instance : instances) {
                prepareInstance(instance, patientContext, timeZoneSettings);
            }
            setItems(patientContext, appointments, healthAdvisories, extraItems, instances,
                    new ArrayList<TaskMatchable>(), medsGroupTasks, timeZoneSettings);
        } finally {
            busy = false;
        }
    }

    /** The instances of the tasks (each given its task's info), then the loose instances. */
    private static List<TaskInstance> instancesOf(@Nullable List<Task> tasks, @Nullable List<TaskInstance> taskInstances) {
        List<TaskInstance> instances = new ArrayList<>();
        if (tasks != null) {
            for (Task task : tasks) {
                if (task.getTaskInstances() == null) {
                    continue;
                }
                for (TaskInstance instance : task.getTaskInstances()) {
                    instance.setTaskInfo(task.getTaskInfo());
                    instances.add(instance);
                }
            }
        }
        if (taskInstances != null) {
            instances.addAll(taskInstances);
        }
        return instances;
    }

    private static void prepareInstance(TaskInstance instance, PatientContext patientContext, TimeZoneSettings timeZoneSettings) {
        if (patientContext != null) {
            instance.setPatientContext(patientContext);
        }
        if (timeZoneSettings != null) {
            instance.setSchedule(timeZoneSettings);
        }
    }

    private void setItems(PatientContext patientContext, List<Appointment> appointments, List<HealthAdvisory> healthAdvisories,
                          List<Object> extraItems, List<TaskInstance> instances, List<TaskMatchable> buckets,
                          List<MedsGroupTask> medsGroupTasks, TimeZoneSettings timeZoneSettings) {
        synchronized (items) {
            items.clear();
            linksByDay.clear();
            footersByDay.clear();
            this.timeZoneSettings = timeZoneSettings;
            Date today = startOfDay(new Date(), 0);
            if (appointments != null) {
                for (Appointment appointment : appointments) {
                    Date date = appointment.getDateTime();
                    items.add(new TaskItem(appointment, date == null ? today : date, ORDER_APPOINTMENT));
                }
            }
            if (healthAdvisories != null) {
                List<HealthAdvisory> sorted = new ArrayList<>(healthAdvisories);
                Collections.sort(sorted);
                // Health advisories are standing reminders: they are listed with today's items.
                for (HealthAdvisory advisory : sorted) {
                    items.add(new TaskItem(advisory, today, ORDER_ADVISORY));
                }
            }
            for (TaskInstance instance : instances) {
                items.add(new TaskItem(instance, instance.getEffectiveDateTime(), ORDER_TASK));
            }
            for (TaskMatchable bucket : buckets) {
                items.add(new TaskItem(bucket, dateOf((TaskGroup) bucket, today), ORDER_MEDS));
            }
            if (medsGroupTasks != null) {
                for (MedsGroupTask groupTask : medsGroupTasks) {
                    items.add(new TaskItem(groupTask, dateOf(groupTask, today), ORDER_MEDS));
                }
            }
            if (extraItems != null) {
                for (Object extra : extraItems) {
                    if (extra instanceof TaskMatchable) {
                        items.add(new TaskItem((TaskMatchable) extra, today, ORDER_OTHER));
                    }
                }
            }
            sortItems();
        }
        invalidate();
    }

    private static Date dateOf(TaskGroup group, Date fallback) {
        return group.getDate() == null ? fallback : group.getDate();
    }

    private void sortItems() {
        Collections.sort(items, new Comparator<ReminderItem>() {
            @Override
            public int compare(ReminderItem a, ReminderItem b) {
                int byDate = a.getDate().compareTo(b.getDate());
                return byDate != 0 ? byDate : Integer.compare(a.getSortOrder(), b.getSortOrder());
            }
        });
    }

    /**
     * Adds a link row to the section of the given day.
     */
    public void addLinkItem(@NonNull Date date, @NonNull TaskLinkItem linkItem) {
        addToDay(linksByDay, startOfDay(date, 0), linkItem);
        invalidate();
    }

    /**
     * Adds a footer row at the end of the given day's items.
     */
    public void addFooter(@NonNull Date date, @NonNull DateHeaderItem footer) {
        addToDay(footersByDay, startOfDay(date, 0), footer);
        invalidate();
    }

    /**
     * Gets the model ready to be shown: items get the patient context and are sorted again, and
     * rows are rebuilt on next use.
     */
    public void buildCells(@NonNull Context context, @Nullable PatientContext patientContext) {
        synchronized (items) {
            for (ReminderItem item : items) {
                TaskMatchable task = item.getTask();
                if (patientContext != null && task instanceof TaskInstance) {
                    ((TaskInstance) task).setPatientContext(patientContext);
                }
            }
            sortItems();
        }
        invalidate();
    }

    /**
     * Drops the built rows so the next use builds them from the current items.
     */
    public void invalidate() {
        synchronized (rowsByFilter) {
            rowsByFilter.clear();
            countItem = null;
        }
    }

    /**
     * @return true while the model is being filled.
     */
    public boolean isBusy() {
        return busy;
    }

    public boolean isEmpty() {
        return items.isEmpty() && linksByDay.isEmpty() && footersByDay.isEmpty();
    }

    /**
     * @return the loaded items (without link rows and footers), in due order.
     */
    public List<ReminderItem> getReminderItems() {
        return new ArrayList<>(items);
    }

    // region rows

    private static int filterKey(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds) {
        return (showToday ? 1 : 0) | (showOverdue ? 2 : 0) | (showFuture ? 4 : 0) | (showCompleted ? 8 : 0) | (showMeds ? 16 : 0);
    }

    private List<TaskMatchable> getRows(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds) {
        int key = filterKey(showToday, showOverdue, showFuture, showCompleted, showMeds);
        synchronized (rowsByFilter) {
            List<TaskMatchable> rows = rowsByFilter.get(key);
            if (rows == null) {
                rows = buildRows(showToday, showOverdue, showFuture, showCompleted, showMeds);
                rowsByFilter.put(key, rows);
            }
            return rows;
        }
    }

    private List<TaskMatchable> buildRows(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds) {
        List<TaskMatchable> rows = new ArrayList<>();
        if (isEmpty()) {
            return rows;
        }
        Date today = startOfDay(new Date(), 0);
        Date tomorrow = startOfDay(new Date(), 1);
        TreeMap<Date, List<TaskMatchable>> overdue = new TreeMap<>();
        List<TaskMatchable> todays = new ArrayList<>();
        TreeMap<Date, List<TaskMatchable>> future = new TreeMap<>();
        synchronized (items) {
            for (ReminderItem item : items) {
                Date date = item.getDate();
                if (date.before(today)) {
                    if (!item.isCompleted()) {
                        addToDay(overdue, startOfDay(date, 0), item.getTask());
                    }
                } else if (date.before(tomorrow)) {
                    todays.add(item.getTask());
                } else {
                    addToDay(future, startOfDay(date, 0), item.getTask());
                }
            }
        }
        if (showOverdue) {
            addDays(rows, overdue);
        }
        if (showToday) {
            if (showCompleted) {
                rows.add(getCountItem());
            }
            rows.addAll(todays);
            if (shouldShowLinks() && linksByDay.get(today) != null) {
                rows.addAll(linksByDay.get(today));
            }
            if (footersByDay.get(today) != null) {
                rows.addAll(footersByDay.get(today));
            }
        } else if (showMeds) {
            for (TaskMatchable task : todays) {
                if (isMedication(task)) {
                    rows.add(task);
                }
            }
        }
        if (showFuture) {
            addDays(rows, future);
        }
        return rows;
    }

    private static <T> void addToDay(Map<Date, List<T>> days, Date day, T item) {
        List<T> list = days.get(day);
        if (list == null) {
            list = new ArrayList<>();
            days.put(day, list);
        }
        list.add(item);
    }

    private void addDays(List<TaskMatchable> rows, TreeMap<Date, List<TaskMatchable>> days) {
        for (Map.Entry<Date, List<TaskMatchable>> day : days.entrySet()) {
            rows.add(DateItem.create(day.getKey()));
            rows.addAll(day.getValue());
            if (footersByDay.get(day.getKey()) != null) {
                rows.addAll(footersByDay.get(day.getKey()));
            }
        }
    }

    /**
     * The day's progress row, counting today's items, the resolved ones among them and the items
     * of later days.
     */
    private TaskCountItem getCountItem() {
        if (countItem == null) {
            countItem = new TaskCountItem(countToday(false), countToday(true), getFutureCount());
        }
        return countItem;
    }

    public int getItemCount(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds) {
        return getRows(showToday, showOverdue, showFuture, showCompleted, showMeds).size();
    }

    /**
     * @return the row at the position, or null when the position is outside the rows.
     */
    @Nullable
    public TaskMatchable getItemAt(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds, int position) {
        List<TaskMatchable> rows = getRows(showToday, showOverdue, showFuture, showCompleted, showMeds);
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /**
     * @return the position of the row that matches the item, or -1.
     */
    public int findPosition(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds, Object item) {
        List<TaskMatchable> rows = getRows(showToday, showOverdue, showFuture, showCompleted, showMeds);
        for (int i = 0; i < rows.size(); i++) {
            TaskMatchable row = rows.get(i);
            if (row == item || (item instanceof TaskMatchable && ((TaskMatchable) item).isSameAs(row))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the day the shown row falls on, or null when the row is not shown.
     */
    @Nullable
    public Date getDateOf(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds, TaskMatchable task) {
        if (task == null) {
            return null;
        }
        if (task instanceof DateItem) {
            return startOfDay(((DateItem) task).getDate(), 0);
        }
        if (findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, task) == -1) {
            return null;
        }
        ReminderItem item = findItem(task);
        return item == null ? null : startOfDay(item.getDate(), 0);
    }

    /**
     * @return the position of the date header of the day, or -1.
     */
    public int getPositionOfDate(boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds, Date date) {
        if (date == null) {
            return -1;
        }
        Date day = startOfDay(date, 0);
        List<TaskMatchable> rows = getRows(showToday, showOverdue, showFuture, showCompleted, showMeds);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof DateItem && startOfDay(((DateItem) rows.get(i)).getDate(), 0).equals(day)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the new status on the task (or on every instance of a group) and tells whether the task
     * leaves its place for it: an overdue task that gets resolved leaves the overdue rows, and a
     * resolved task of an earlier day that is opened again joins them.
     */
    public boolean isStatusTransition(TaskMatchable task, boolean showToday, Task.TaskStatus status) {
        ReminderItem item = findItem(task);
        boolean wasResolved = isResolved(task);
        if (task instanceof TaskInstance) {
            ((TaskInstance) task).setTaskStatus(status);
        } else if (task instanceof TaskGroup) {
            for (TaskInstance instance : ((TaskGroup) task).getTaskInstances()) {
                instance.setTaskStatus(status);
            }
        }
        invalidate();
        if (item == null) {
            return false;
        }
        boolean isResolved = isResolved(task);
        boolean pastDay = item.getDate().before(startOfDay(new Date(), 0));
        if (showToday && !pastDay) {
            return false;
        }
        return pastDay && wasResolved != isResolved;
    }

    /**
     * Files the instance (or the group holding it) under its due time again, after its status was
     * put back.
     */
    public void resetInstance(TaskInstance instance) {
        synchronized (items) {
            for (ReminderItem item : items) {
                TaskMatchable task = item.getTask();
                if (task == instance && item instanceof TaskItem) {
                    ((TaskItem) item).date = instance.getEffectiveDateTime();
                } else if (task instanceof TaskGroup && ((TaskGroup) task).getTaskInstances().contains(instance)
                        && ((TaskGroup) task).getDate() != null && item instanceof TaskItem) {
                    ((TaskItem) item).date = ((TaskGroup) task).getDate();
                }
            }
            sortItems();
        }
        invalidate();
    }

    /**
     * Puts the given medication bucket in place of the loaded bucket it matches.
     */
    public void replaceTask(MedsBucketTask task) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                TaskMatchable loaded = items.get(i).getTask();
                if (loaded instanceof MedsBucketTask && loaded.isSameAs(task)) {
                    ((MedsBucketTask) loaded).copyFrom(task);
                }
            }
        }
        invalidate();
    }

    /**
     * @return the index of the dated item among the loaded items, or -1.
     */
    public int indexOfDatedItem(DatedItem datedItem) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getTask() == datedItem) {
                    return i;
                }
            }
        }
        return -1;
    }

    // endregion

    // region counts

    private ReminderItem findItem(TaskMatchable task) {
        synchronized (items) {
            for (ReminderItem item : items) {
                if (item.getTask() == task) {
                    return item;
                }
            }
            for (ReminderItem item : items) {
                if (task != null && task.isSameAs(item.getTask())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** A test of an item, for counting. */
    private interface ItemTest {
        boolean holds(ReminderItem item);
    }

    private int count(ItemTest test) {
        int count = 0;
        synchronized (items) {
            for (ReminderItem item : items) {
                if (test.holds(item)) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countToday(boolean onlyResolved) {
        Date today = startOfDay(new Date(), 0);
        Date tomorrow = startOfDay(new Date(), 1);
        return count(item -> !item.getDate().before(today) && item.getDate().before(tomorrow)
                && (!onlyResolved || item.isCompleted()));
    }

    /**
     * @return the number of open items of earlier days the patient can act on.
     */
    public int getOverdueCount() {
        Date today = startOfDay(new Date(), 0);
        return count(item -> item.getDate().before(today) && !item.isCompleted() && isActionable(item.getTask()));
    }

    /**
     * @return the number of open items of earlier days.
     */
    public int getOverdueTaskCount() {
        Date today = startOfDay(new Date(), 0);
        return count(item -> item.getDate().before(today) && !item.isCompleted());
    }

    /**
     * @return the number of items of later days.
     */
    public int getFutureCount() {
        Date tomorrow = startOfDay(new Date(), 1);
        return count(item -> !item.getDate().before(tomorrow));
    }

    public int getFutureTaskCount() {
        return getFutureCount();
    }

    /**
     * @return the number of today's items that are resolved.
     */
    public int getCompletedCount() {
        return countToday(true);
    }

    /**
     * @return the share of today's items that are resolved, from 0 to 100.
     */
    public float getProgressPercent() {
        int total = countToday(false);
        return total == 0 ? 0f : (countToday(true) * 100f) / total;
    }

    /**
     * @return true when only medication items are loaded.
     */
    public boolean isMedsOnly() {
        synchronized (items) {
            if (items.isEmpty()) {
                return false;
            }
            for (ReminderItem item : items) {
                if (!isMedication(item.getTask())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Links to the overdue and future tasks are shown in the full list, not in the medication-only
     * one.
     */
    public boolean shouldShowLinks() {
        return !isMedsOnly();
    }

    /**
     * @return true when time zone settings came with the tasks and some task is reminded at a
     * time of day, so the time zone in use is worth checking.
     */
    public boolean shouldCheckTimezone() {
        if (timeZoneSettings == null) {
            return false;
        }
        synchronized (items) {
            for (ReminderItem item : items) {
                TaskMatchable task = item.getTask();
                if (task instanceof TaskInstance && ((TaskInstance) task).getBucket() != null) {
                    return true;
                } else if (task instanceof TaskGroup && ((TaskGroup) task).getNotificationGroup() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the number of loaded task instances by document type.
     */
    public Hashtable<Task.TaskDocType, Integer> getTaskCountsByType() {
        Hashtable<Task.TaskDocType, Integer> counts = new Hashtable<>();
        synchronized (items) {
            for (ReminderItem item : items) {
                TaskMatchable task = item.getTask();
                if (task instanceof TaskInstance) {
                    addCount(counts, ((TaskInstance) task).getTaskDocType(), 1);
                } else if (task instanceof TaskGroup) {
                    for (TaskInstance instance : ((TaskGroup) task).getTaskInstances()) {
                        addCount(counts, instance.getTaskDocType(), 1);
                    }
                }
            }
        }
        return counts;
    }

    private static void addCount(Hashtable<Task.TaskDocType, Integer> counts, Task.TaskDocType type, int add) {
        Integer count = counts.get(type);
        counts.put(type, count == null ? add : count + add);
    }

    // endregion

    private static boolean isMedication(TaskMatchable task) {
        return task instanceof TaskGroup
                || (task instanceof TaskInstance && ((TaskInstance) task).getTaskDocType() == Task.TaskDocType.MAR);
    }

    private static boolean isActionable(TaskMatchable task) {
        if (task instanceof TaskInstance) {
            return ((TaskInstance) task).isActionableForPatient();
        } else if (task instanceof TaskGroup) {
            return ((TaskGroup) task).hasOpen();
        }
        return true;
    }

    static boolean isResolved(TaskMatchable task) {
        if (task instanceof TaskInstance) {
            return ((TaskInstance) task).isResolved();
        } else if (task instanceof TaskGroup) {
            return ((TaskGroup) task).isFinished();
        } else if (task instanceof Appointment) {
            return ((Appointment) task).getCheckInStatus() == Appointment.ECheckInStatus.COMPLETED;
        } else if (task instanceof HealthAdvisory) {
            HealthAdvisory.Status status = ((HealthAdvisory) task).getStatus();
            return status == HealthAdvisory.Status.COMPLETED || status == HealthAdvisory.Status.ADDRESSED
                    || status == HealthAdvisory.Status.PENDING;
        }
        return false;
    }

    /**
     * @return the start of the day of the date, moved by the given number of days.
     */
    static Date startOfDay(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, addDays);
        return calendar.getTime();
    }
}
