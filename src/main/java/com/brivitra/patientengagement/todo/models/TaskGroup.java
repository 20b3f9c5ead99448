/*
 * Collects task instances that share a date and a notification group into one unit that can be
 * matched against other groups, counted, and sent through a Parcel. addInstance keeps the derived
 * state: the first instance added fixes the notification group, date and task info, any actionable
 * instance sets hasOpen, and every call replaces the time-zone range with that instance's schedule
 * values. Status and counts are recomputed from the instances on each call rather than stored. The
 * range is not parcelled, so a group rebuilt from a parcel starts with the current zoned time for
 * both ends.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A TaskGroup is a list structure representing a set of tasks that the user will perform together.
 * It is determined by two things:
 * - the date
 * - the notification group - see NotificationGroup.java for more
 */

public class TaskGroup implements TaskMatchable, Parcelable {
    protected NotificationGroup notificationGroup;
    protected Date date;
    protected boolean hasOpen;
    protected boolean isFlagged;
    protected List<TaskInstance> taskInstances = new ArrayList<>();
    /**
     * Overwritten by every addInstance, so the last instance added decides the range that
     * getWindowDate uses.
     */
    private TimeZoneInfo rangeStart = ToDoUtils.currentZonedTime();
    private TimeZoneInfo rangeEnd = ToDoUtils.currentZonedTime();
    protected TaskInfo taskInfo;

    public TaskGroup() {
        hasOpen = false;
        isFlagged = false;
        notificationGroup = null; // warning: only valid once something is added
        date = null;              // same here
        taskInfo = null;
    }

    public TaskGroup(TaskInstance instance) {
        // The default constructor leaves the fields null first, so addInstance treats this
        // instance as the first one and takes its notification group, date and task info.
        this();
        this.addInstance(instance);
    }

    public boolean isSkipped() {
        return getStatus() == Task.TaskStatus.SKIPPED;
    }

    public void setNotificationGroup(NotificationGroup nGoup) {
        this.notificationGroup = nGoup;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInstancesFrom(TaskGroup otherTaskGroup) {
        // Shares the other group's list object rather than copying it, so later additions to
        // either group show in both; hasOpen, date, notification group, task info and range stay
        // as they were.
        this.taskInstances = otherTaskGroup.taskInstances;
    }

    /**
     * Add a task instance to the group. The first instance added sets the group's
     * notification group, date and task info; every instance updates the range.
     *
     * @param task the instance to add
     */
    public void addInstance(TaskInstance task) {
        // The instance is appended before any checks, so adding the same one twice stores it
        // twice. hasOpen only ever moves from false to true here.
        taskInstances.add(task);
        if (task.isActionableForPatient()) {
            hasOpen = true;
        }
        if (notificationGroup == null) {
            notificationGroup = task.getBucket();
        }
        if (date == null) {
            date = task.getEffectiveDateTime();
        }
        if (taskInfo == null) {
            taskInfo = task.getTaskInfo();
        }
        rangeStart = task.getSchedule().getNotificationTimeZone();
        rangeEnd = task.getSchedule().getServerTimeZone();
    }

    /**
     * abide by the TaskMatchable interface - groups match on date and notification group.
     */
    @Override
    public boolean isSameAs(TaskMatchable matchable) {
        // This group's date must already be set, since equals is called on it; a null notification
        // group on either side means no match, and a matchable that is not a TaskGroup never
        // matches.
        if (matchable instanceof TaskGroup) {
            TaskGroup otherTG = (TaskGroup) matchable;
            Date otherD = otherTG.getDate();
            if (this.getDate().equals(otherD) &&
                    this.getNotificationGroup() != null &&
                    otherTG.getNotificationGroup() != null &&
                    this.getNotificationGroup().equals(otherTG.getNotificationGroup())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the incomplete instances that are actionable for the patient
     */
    public int countOpenIncomplete() {
        // Gives the same result as countIncomplete(true): an instance counts only if it is both
        // actionable and INCOMPLETE.
        int count = 0;
        for (TaskInstance task : taskInstances) {
            if (task.isActionableForPatient() && task.getTaskStatus() == Task.TaskStatus.INCOMPLETE) {
                count++;
            }
        }
        return count;
    }

    public NotificationGroup getNotificationGroup() {
        return notificationGroup;
    }

    /**
     * returns the date + appropriately offset window time for the date
     */
    public Date getWindowDate() {
        // The range passed here comes from the last instance added, or is the current zoned time
        // for a group rebuilt from a parcel.
        return ToDoUtils.computeReminderTime(getDate(), getNotificationGroup(), rangeStart, rangeEnd);
    }

    public Date getFormattedDate() {
        return DateUtil.convertDate(date);
    }

    public Date getDate() {
        return date;
    }

    /**
     * INCOMPLETE while any instance is neither completed nor skipped; otherwise
     * SKIPPED if any instance was skipped, else COMPLETED.
     */
    public Task.TaskStatus getStatus() {
        // Example: 3 instances, 2 completed and 1 skipped, give 3 - (2 + 1) = 0 left, and because
        // 1 was skipped the result is SKIPPED; with only 1 completed and 1 skipped the result
        // stays INCOMPLETE. An empty group gives 0 left and no skips, so it reports COMPLETED.
        // UNKNOWN statuses count as incomplete.
        Task.TaskStatus state = Task.TaskStatus.INCOMPLETE;
        int completed = countCompleted();
        int skipped = countSkipped();
        int incompleteCount = getInstanceCount() - (completed + skipped);
        if (incompleteCount == 0) {
            if (skipped > 0) {
                state = Task.TaskStatus.SKIPPED;
            } else {
                state = Task.TaskStatus.COMPLETED;
            }
        }
        return state;
    }

    public int getInstanceCount() {
        return taskInstances.size();
    }

    /**
     * With onlyOpen false every INCOMPLETE instance counts; with onlyOpen true it must also be
     * actionable. A switch on a null status throws, so every instance must report a status, here
     * and in countSkipped and countCompleted.
     */
    public int countIncomplete(boolean onlyOpen) {
        int count = 0;
        Task.TaskStatus s;
        for (TaskInstance instance : taskInstances) {
            s = instance.getTaskStatus();

            switch (s) {
                case INCOMPLETE:
                    if (!onlyOpen) {
                        count++;
                    } else if (instance.isActionableForPatient()) {
                        count++;
                    }
            }
        }
        return count;
    }

    /**
     * Get the patient context to associate with this object - the first one found on an instance
     */
    public PatientContext getPatientContext() {
        // Checks the instances in the order they were added and returns null for an empty group or
        // when none carries a context.
        for (TaskInstance tInstance : taskInstances) {
            if (tInstance.getPatientContext() != null)
                return tInstance.getPatientContext();
        }

        return null;
    }

    /**
     * Feeds getStatus together with countCompleted.
     */
    public int countSkipped() {
        int count = 0;
        Task.TaskStatus s;
        for (TaskInstance instance : taskInstances) {
            s = instance.getTaskStatus();
            switch (s) {
                case SKIPPED:
                    count++;
            }
        }
        return count;
    }

    public int countCompleted() {
        int count = 0;
        Task.TaskStatus s;
        for (TaskInstance instance : taskInstances) {
            s = instance.getTaskStatus();
            switch (s) {
                case COMPLETED:
                    count++;
            }
        }
        return count;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public List<TaskInstance> getTaskInstances() {
        return taskInstances;
    }

    public boolean hasOpen() {
        return hasOpen;
    }

    public boolean isFinished() {
        // Also true for an empty group, since getStatus reports COMPLETED there.
        Task.TaskStatus status = getStatus();
        return (status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in the same order, with hasOpen at index 0 and
        // isFlagged at index 1 of the flag array; rangeStart and rangeEnd are not written.
        dest.writeParcelable(notificationGroup, flags);
        dest.writeParcelable(taskInfo, flags);
        ToDoUtils.writeDate(dest, date);
        dest.writeBooleanArray(new boolean[]{hasOpen, isFlagged});
        dest.writeTypedList(taskInstances);
    }

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Parcelable.Creator<TaskGroup>() {
        public TaskGroup createFromParcel(Parcel parcel) {
            return new TaskGroup(parcel);
        }

        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

    /**
     * Does not call this(), but the field initializers still run, giving an empty list for
     * readTypedList to fill and current-time values for the range.
     */
    public TaskGroup(Parcel parcel) {
        this.notificationGroup = parcel.readParcelable(NotificationGroup.class.getClassLoader());
        this.taskInfo = parcel.readParcelable(TaskInfo.class.getClassLoader());
        this.date = ToDoUtils.readDate(parcel);
        boolean[] booleans = new boolean[2];
        parcel.readBooleanArray(booleans);
        hasOpen = booleans[0];
        isFlagged = booleans[1];
        parcel.readTypedList(taskInstances, TaskInstance.CREATOR);
    }

    public boolean isWithinWindow() {
        // True once the reminder time is now or in the past, according to DateUtil.isInFuture.
        return !DateUtil.isInFuture(getWindowDate());
    }

    public boolean isToday() {
        // Applies the same DateUtil.convertDate step as getFormattedDate before the today check.
        return DateUtil.isToday(DateUtil.convertDate(getDate()));
    }
}
