/*
 * Groups medication tasks for one bucket. It extends TaskGroup, keeping the parent's task
 * instances, and adds a list of MedsGroupTask entries that each count as one more instance. The
 * counting overrides add the group entries to the parent's counts, and getStatusText turns the
 * completed, skipped and remaining numbers into a localized summary. Parceling writes the parent's
 * data first and then the typed group list, and the Parcel constructor reads them back in that
 * order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class MedsBucketTask extends TaskGroup implements Parcelable {
    private List<MedsGroupTask> medsGroupTasks;

    public MedsBucketTask()
    {
       medsGroupTasks = new ArrayList<>();
    }

    public MedsBucketTask(TaskInstance taskInstance)
    {
       super(taskInstance);
       medsGroupTasks = new ArrayList<>();
    }

    /**
     * super(in) must consume the parent's data first, so the stream is positioned at the group
     * list written by writeToParcel.
     */
    public MedsBucketTask(Parcel in) {
        super(in);
        medsGroupTasks = new ArrayList<>();
        in.readTypedList(this.medsGroupTasks, MedsGroupTask.CREATOR);
    }

    public void addMedsGroupTask(MedsGroupTask medsGroupTask) {
        this.medsGroupTasks.add(medsGroupTask);
    }

    /**
     * Remaining is the instance count minus completed and skipped. For example, 5 instances with 2
     * completed and 1 skipped leave 2 remaining, so the last branch, with all three numbers, is
     * used. With no instances at all, remaining is 0 and equals the count, so the all-remaining
     * message is shown with 0.
     */
    public String getStatusText(Context context) {
        int completedCount = countCompleted();
        int notTakenCount = countSkipped();
        int remainingCount = getInstanceCount() - (completedCount + notTakenCount);

        String infoText;

        // Nothing has been taken or skipped yet.
        if (remainingCount == getInstanceCount()) {
            infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(remainingCount));
        }
        else if (remainingCount == 0) {
            if (completedCount == 0) { //all not taken
                infoText= context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            }
            else if (notTakenCount == 0) { // all taken
                infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            }
            else {
                infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(completedCount), Integer.toString(notTakenCount));
            }
        }
        else if (completedCount == 0) { // nothing taken, but meds are remaining
            infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(notTakenCount), Integer.toString(remainingCount));
        }
        else if (notTakenCount == 0) {  // some taken, none skipped, meds are remaining
            infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(completedCount), Integer.toString(remainingCount));
        }
        else { // some taken, some not taken, some remaining
            infoText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(completedCount), Integer.toString(notTakenCount), Integer.toString(remainingCount));
        }

        return infoText;
    }

    public int getMarCount() {
        return TaskInstance.getStatusIcon(Task.TaskDocType.MAR, getStatus());
    }

    public String getMarTitle(Context context) {
        return TaskInstance.getDescriptionText(context, Task.TaskDocType.MAR, getStatus());
    }

    public List<MedsGroupTask> getMedsGroupTasks() {
        return medsGroupTasks;
    }

    /**
     * Takes over the other bucket's lists by reference, so both objects then share the same lists
     * and see each other's changes; other fields are left as they are.
     */
    public void copyFrom(MedsBucketTask medsBucketTask) {
        taskInstances = medsBucketTask.taskInstances;
        medsGroupTasks = medsBucketTask.medsGroupTasks;
    }

    /**
     * Adds one to the parent's count for each group that still has open work and is not finished.
     */
    @Override
    public int countOpenIncomplete() {
        int count = super.countOpenIncomplete();

        for (TaskGroup taskGroup: getMedsGroupTasks()) {
            if (taskGroup.hasOpen() && !taskGroup.isFinished()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Each group task counts as one instance, so a bucket with 3 task instances and 2 groups
     * reports 5.
     */
    @Override
    public int getInstanceCount() {
        return super.getInstanceCount() + getMedsGroupTasks().size();
    }

    @Override
    public int countIncomplete(boolean onlyOpen) {
        int count = super.countIncomplete(onlyOpen);

        // When onlyOpen is false, every unfinished group counts; when it is true, the group must
        // also have open work.
        for (TaskGroup taskGroup: getMedsGroupTasks()) {
            if (!taskGroup.isFinished() && (!onlyOpen || taskGroup.hasOpen())) {
                count++;
            }
        }

        return count;
    }

    /**
     * A group adds one when its status is SKIPPED; other statuses leave the count unchanged.
     */
    @Override
    public int countSkipped() {
        int count = super.countSkipped();

        for (MedsGroupTask taskGroup: medsGroupTasks) {
            Task.TaskStatus status = taskGroup.getStatus();

            switch (status) {
                case SKIPPED:
                    count++;
                    break;
            }
        }

        return count;
    }

    /**
     * Only groups with COMPLETED status add to the parent's count.
     */
    @Override
    public int countCompleted() {
        int count = super.countCompleted();

        for (MedsGroupTask taskGroup: medsGroupTasks) {
            Task.TaskStatus status = taskGroup.getStatus();

            switch (status) {
                case COMPLETED:
                    count++;
                    break;
            }
        }

        return count;
    }

    /**
     * Parent data goes first, then the typed group list, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(medsGroupTasks);
    }
}
