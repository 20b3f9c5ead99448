/*
 * Models a To Do list card for one or more medication-administration task instances held by
 * TaskGroup, adding a flagged marker and group-wide values for display. Several methods scan the
 * TaskGroup instance list and return a value only when every instance agrees, otherwise null.
 * getStatus folds the per-instance counts into one status. Parcelling writes the superclass fields
 * first and then flagged, and the Parcel constructor reads them back in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Date;
import java.util.List;

/**
 * Object containing single or multiple grouped MAR TaskInstances containing fields necessary to render of the task from the To Do list
 */
public class MedsGroupTask extends TaskGroup implements Parcelable {

    private boolean flagged;

    public MedsGroupTask() {
        super();
    }

    public MedsGroupTask(TaskInstance associatedTaskInstance) {
        super(associatedTaskInstance);
    }

    /**
     * Must read in the order writeToParcel writes: TaskGroup's fields through super(in), then a
     * one-element boolean array holding flagged.
     */
    public MedsGroupTask(Parcel in) {
        super(in);
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        this.flagged = boolArray[0];
    }

    /**
     * @param medication the medication to get a name for
     * @param context    the context in which this method is called
     * @return generic name of the medication
     */
    private String getMedicationText(Medication medication, Context context) {
        return ToDoUtils.MedicationNameUtils.getMedicationGenericName(medication, context, getPatientContext());
    }

    /**
     * Returns the generic name shared by all instances. It returns null when the list is null or
     * empty, when any name differs, or when the first name is null. The loop also compares the
     * first instance with itself, which always matches. Example: names A, A, B return null at the
     * third instance.
     */
    public String getCommonMedicationName(Context context) {
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            //Check if all the instances have the same name
            Medication firstMedication = instances.get(0).getTaskInfo().getMedication();
            String firstName = getMedicationText(firstMedication, context);
            if (firstName != null) {
                for (TaskInstance taskInstance : instances) {
                    String name = getMedicationText(taskInstance.getTaskInfo().getMedication(), context);
                    if (!firstName.equals(name)) {
                        return null;
                    }
                }
            }

            return firstName;
        }
        return null;
    }

    /**
     * Uses the same agreement check as getCommonMedicationName, applied to effective date-times
     * with Date.equals. Two instances on the same day at different times therefore give null. A
     * null first date is returned without scanning.
     */
    public Date getCommonDate() {
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            //Check if all the instances have the same date
            Date firstDate = instances.get(0).getEffectiveDateTime();
            if (firstDate != null) {
                for (TaskInstance taskInstance : instances) {
                    Date date = taskInstance.getEffectiveDateTime();
                    if (!firstDate.equals(date)) {
                        return null;
                    }
                }
            }
            return firstDate;
        }
        return null;
    }

    /**
     * Stops at the first instance whose medication is an anticoagulant order and returns that
     * instruction. A null or empty list falls through to the default instruction.
     */
    public String getInstructionText(Context context) {
        List<TaskInstance> instances = getTaskInstances();
        boolean hasAnticoagMed = false;
        if (instances != null && instances.size() > 0) {
            for (TaskInstance instance : instances) {
                if (instance.getTaskInfo().getMedication().isAnticoagOrder()) {
                    hasAnticoagMed = true;
                    break;
                }
            }
        }

        if (hasAnticoagMed) {
            //has anticoag task
            return context.getString(R.string.wp_todo_medsgroup_instruction_anticoag);
        } else {
            return context.getString(R.string.wp_todo_medsgroup_instruction);
        }
    }

    /**
     * For a group with differing or missing group ids, uses the reminder string formatted with the
     * first medication's mdl name. Otherwise uses the short name shared by all instances, falling
     * back to the first medication's mdl name when short names differ or the first is null. A null
     * or empty list gives null.
     */
    public String getDisplayTitle(Context context) {
        String title = null;
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            Medication medication = instances.get(0).getTaskInfo().getMedication();
            if (hasMixedGroups()) {
                //This is a mixed group, use the default title
                title = context.getString(R.string.wp_todo_medsgroup_title_reminder, medication.getMdlName());
            } else {
                //Use the common short name, if there is one. If not, use the mdl name
                Medication firstMedication = instances.get(0).getTaskInfo().getMedication();
                title = firstMedication.getShortName();
                if (title != null) {
                    for (TaskInstance taskInstance : instances) {
                        String shortName = taskInstance.getTaskInfo().getMedication().getShortName();
                        if (!title.equals(shortName)) {
                            title = null;
                            break;
                        }
                    }
                }

                if (title == null) {
                    title = firstMedication.getMdlName();
                }
            }

        }
        return title;
    }

    /**
     * Passes the aggregated status from getStatus, not any single instance's status, to
     * TaskInstance.getStatusIcon for the MAR type.
     */
    public int getMarCount() {
        return TaskInstance.getStatusIcon(Task.TaskDocType.MAR, getStatus());
    }

    public String getMarDescription(Context context) {
        return TaskInstance.getDescriptionText(context, Task.TaskDocType.MAR, getStatus());
    }

    /**
     * @return Is there any instance with a different group
     */
    public boolean hasMixedGroups() {
        // Returns true as soon as a group id differs from the first one's, and for any non-empty
        // list whose first group id is null. A null or empty list returns false.
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            String firstGroup = instances.get(0).getGroupId();
            for (TaskInstance instance : instances) {
                if (firstGroup == null || !firstGroup.equals(instance.getGroupId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean getFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Returns COMPLETED only when every instance is completed and SKIPPED only when every instance
     * is skipped; any mix stays INCOMPLETE. Example: three instances with one completed and two
     * skipped match neither count, so the result is INCOMPLETE. Completion is tested first, so
     * when all counts are zero the group reports COMPLETED.
     */
    @Override
    public Task.TaskStatus getStatus() {
        Task.TaskStatus status = Task.TaskStatus.INCOMPLETE;

        int completedCount = countCompleted();
        int skippedCount = countSkipped();
        int totalCount = getInstanceCount();

        if (totalCount == completedCount) {
            status = Task.TaskStatus.COMPLETED;
        } else if (totalCount == skippedCount) {
            status = Task.TaskStatus.SKIPPED;
        }

        return status;
    }

    /**
     * A field added here needs a matching read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{flagged});
    }

    public static final Parcelable.Creator<MedsGroupTask> CREATOR = new Parcelable.Creator<MedsGroupTask>() {
        @Override
        public MedsGroupTask createFromParcel(Parcel in) {
            return new MedsGroupTask(in);
        }

        @Override
        public MedsGroupTask[] newArray(int size) {
            return new MedsGroupTask[size];
        }
    };
}
