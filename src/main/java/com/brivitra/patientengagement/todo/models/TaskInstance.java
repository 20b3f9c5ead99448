package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The TaskInstance class is the model object for task data.
 */
public class TaskInstance implements TaskMatchable, Parcelable {
    /**
     * Not serialized by Gson and not written to the parcel, so it is null after deserialization
     * until setPatientContext is called.
     */
    private PatientContext patientContext;

    @SerializedName("DueTime")
    private Date dueTime;

    @SerializedName("TaskInstant")
    private String taskInstant;

    @SerializedName("GroupID")
    private String groupId;

    @SerializedName("IsActionable")
    private boolean actionable;

    private boolean highlighted;

    @SerializedName("Bucket")
    private NotificationGroup bucket;

    @SerializedName("TaskStatus")
    private Category taskStatus;

    @SerializedName("ProgressValue")
    private String progressValue;

    @SerializedName("AppointmentCSN")
    private String appointmentCsn;

    @SerializedName("AssignedQnrID")
    private String assignedQnrId;

    @SerializedName("HasPastInstructions")
    private boolean pastInstructions;

    /**
     * Both schedule bounds default to the current zoned time and are also absent from the parcel,
     * so a parceled copy gets fresh values.
     */
    private TimeZoneInfo scheduleStart = ToDoUtils.currentZonedTime();
    private TimeZoneInfo scheduleEnd = ToDoUtils.currentZonedTime();

    /**
     * Indicates if the task was marked as viewed by the user.
     */
    private boolean viewed;
    private TaskInfo taskInfo;

    /**
     * Gets the document type for this task instance.
     * @return The document type.
     */
    @NonNull
    public Task.TaskDocType getTaskDocType() {
        return taskInfo.getDocType();
    }

    /**
     * Gets the taskInfo associated with this task instance.
     * @return The taskInfo associated with this task instance.
     */
    @NonNull
    public TaskInfo getTaskInfo(){
        return taskInfo;
    }

    /**
     * Gets the task's unique id.
     * @return The task's unique identifier.
     */
    @NonNull
    public String getTaskInstant(){
        return taskInstant;
    }

    /**
     * Gets the status of the task instance.
     * @return The status of the task instance.
     */
    @NonNull
    public Task.TaskStatus getTaskStatus(){
        // Throws if taskStatus was never set by Gson, setTaskStatus or the parcel constructor,
        // since the Category is dereferenced directly.
        return Task.TaskStatus.fromLongValue(taskStatus.getValueInt());
    }

    /**
     * Gets task's schedule.
     * @return The task instance's schedule.
     */
    @NonNull
    public TimeZoneSettings getSchedule() {
        return new TimeZoneSettings(scheduleStart, scheduleEnd);
    }

    /**
     * Gets description text that is shown in the task view.
     * @param context The context to get resource strings from.
     * @return The description text to be shown to the user for this task instance.
     */
    @Nullable
    public String getDisplayText(@NonNull Context context) {
        if(getTaskDocType() == Task.TaskDocType.EDUCATION && getTaskStatus() == Task.TaskStatus.COMPLETED){
            // Completed education tasks describe how the patient rated their understanding
            String description = null;
            // Any other education status leaves description null, so a completed education task
            // can return null even though it has a description.
            if (getEducationStatus() == EducationPoint.EducationPointStatus.QUESTIONS) {
                description = context.getString(R.string.wp_todo_education_status_questions);
            } else if (getEducationStatus() == EducationPoint.EducationPointStatus.UNDERSTAND) {
                description = context.getString(R.string.wp_todo_education_status_understanding);
            }
            return description;
        }
        return taskInfo.getDescription();
    }

    /**
     * Gets description text that will be used to describe the task for accessibility purposes.
     *
     * @param context The context to get resource strings from.
     * @return Always null.
     */
    @Nullable
    public String getContentDescription(@NonNull Context context) {
        return null;
    }

    /**
     * Gets the subtitle text that describes the task.
     * @param context The context to get resource strings from.
     * @return Always null.
     */
    @Nullable
    public String getSubtitle(@NonNull Context context) {
        return null;
    }

    /**
     * Gets the key of the questionnaire for this task instance.
     * @return The questionnaire key, or an empty string if there is no questionnaire series.
     */
    @NonNull
    public String getQuestionnaireKey() {
        QuestionnaireSeries questionnaireSeries = taskInfo.getQuestionnaireSeries();
        if (questionnaireSeries != null) {
            // The assigned questionnaire id joined with the series answer id, for example "A1" and
            // "9" give "A1_9", is used only when both are present.
            if (!StringUtils.isBlank(assignedQnrId) && questionnaireSeries.getSeriesAnswerId() != null) {
                return assignedQnrId + '_' + questionnaireSeries.getSeriesAnswerId();
            }
            // Falls back to the series choosing an id from the task id and instant when there is
            // no assigned id or no answer id.
            return questionnaireSeries.pickQuestionnaireId(taskInfo.getTaskId(), taskInstant);
        }
        return "";
    }

    /**
     * Indicates whether the current patient is allowed to act on the task instance.
     * @return True if the task can be acted on by the patient.
     */
    public boolean isActionableForPatient(){
        // The task needs to be tagged as actionable by the server, and the patient needs to be
        // allowed to perform actions on the task.
        return actionable && ToDoUtils.canPerformTaskAction(taskInfo, patientContext);
    }

    /**
     * Indicates whether the task is highlighted or not.
     * @return True if this task should be drawn with highlighting.
     */
    public boolean isHighlighted(){
        return highlighted;
    }

    /**
     * Indicates if the task instance is in a completed or skipped state.
     * @return True if the task is completed or skipped.
     */
    public boolean isFinished() {
        return isSkipped() || getTaskStatus() == Task.TaskStatus.COMPLETED;
    }

    /**
     * Indicates if the task instance's due time is after the current moment.
     * @return True if the due time is after the current time.
     */
    public boolean isDueInFuture(){
        Date dueDate = getDueTime();
        // Not being in the past is treated as in the future, so the result depends on how DateUtil
        // treats the exact current moment.
        return !DateUtil.isInPast(dueDate);
    }

    /**
     * Indicates if the task instance is due on the same day as the current date.
     * @return True if the task instance is due on the current day.
     */
    public boolean isDueToday(){
        // Uses the effective time converted to local time, so "today" follows the device's day
        // boundary and not the server's.
        Date dueDate = DateUtil.toLocalDate(getEffectiveDateTime());
        return DateUtil.isToday(dueDate);
    }

    /**
     * Indicates if the task instance was marked as skipped by the user.
     * @return True if the task instance was marked as skipped.
     */
    public boolean isSkipped(){
        return getTaskStatus() == Task.TaskStatus.SKIPPED;
    }

    /**
     * Indicates if the current user has viewed this task instance.
     * @return True if the task instance has been viewed by the user.
     */
    public boolean isViewed() {
        return viewed;
    }

    /**
     * Indicates whether the medication's instructions changed since this instance was scheduled,
     * so the instructions shown are the earlier ones.
     * @return True if the instance was scheduled under earlier instructions.
     */
    public boolean hasPastInstructions() {
        return pastInstructions;
    }

    /**
     * A single instance belongs to one notification group only; groups of instances with
     * different notification groups are {@link MedsGroupTask}s.
     * @return Always false for a single instance.
     */
    public boolean isMixedGroup() {
        return false;
    }

    /**
     * Sets the actionable flag.
     * @param actionable The actionable flag to set.
     */
    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    /**
     * Sets the due time of the task instance.
     * @param dueTime The due time of the task instance.
     */
    public void setDueTime(@Nullable Date dueTime){
        this.dueTime = dueTime;
    }

    /**
     * Gets the appointment's contact serial number.
     * @return The appointment's contact serial number.
     */
    @Nullable
    public String getAppointmentCsn(){
        return appointmentCsn;
    }

    /**
     * Sets the highlighted flag.
     * @param highlighted The highlighted flag.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Gets the notification group bucket for this task instance
     * @return The notification group.
     */
    @Nullable
    public NotificationGroup getBucket() {
        return bucket;
    }

    /**
     * Sets the patient context for this task instance.
     * @param patientContext The patient context for the task.
     */
    public void setPatientContext(@NonNull PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    /**
     * Gets the due time of the task instance.
     * @return The task's due time.
     */
    @NonNull
    public Date getDueTime(){
        // Computed from the raw due time, bucket and schedule bounds, so the result can differ
        // from the value passed to setDueTime.
        return ToDoUtils.computeReminderTime(dueTime, getBucket(), scheduleEnd, scheduleStart);
    }

    /**
     * hashCode is not overridden, so equal instances can still hash differently in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object obj) {
        // Any non-TaskMatchable argument, including null, is passed on as null and compares
        // unequal.
        TaskMatchable otherTi = obj instanceof TaskMatchable ? (TaskMatchable)obj : null;
        return isSameAs(otherTi);
    }

    @Override
    public boolean isSameAs(TaskMatchable o) {
        if (o instanceof TaskInstance) {
            TaskInstance otherInstance = (TaskInstance) o;
            // Matches on effective time, instant and task id, and throws if taskInstant is null on
            // this instance.
            return getEffectiveDateTime().equals(otherInstance.getEffectiveDateTime()) && taskInstant.equals(otherInstance.taskInstant) && taskInfo != null && otherInstance.taskInfo != null && taskInfo.getTaskId().equals(otherInstance.taskInfo.getTaskId());
        }
        return false;
    }

    /**
     * Gets the due time of the task instance.
     * @return The task's due time.
     */
    @NonNull
    public Date getEffectiveDateTime(){
        // Identical to getDueTime; the parcel stores this computed value rather than the raw due
        // time.
        return ToDoUtils.computeReminderTime(dueTime, getBucket(), scheduleEnd, scheduleStart);
    }

    /**
     * Gets the title used for the education point, if the task is not an education point task the title will return null;
     * @return The title for the education point.
     */
    @Nullable
    public String getEducationTitle(){
        if(taskInfo != null && taskInfo.getEducationPoint() != null){
            return taskInfo.getEducationPoint().getEducationPointId();
        }
        return null;
    }

    /**
     * Sets whether or not this task has been viewed by the user.
     * @param viewed True if the task has been viewed.
     */
    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Gets the education point status based on the current education point state, returns GENERIC if no education point is found.
     * @return The education point status.
     */
    @NonNull
    public EducationPoint.EducationPointStatus getEducationStatus(){
        if(taskInfo != null && taskInfo.getEducationPoint() != null){
            return taskInfo.getEducationPoint().getStatus();
        }
        else {
            return EducationPoint.EducationPointStatus.GENERIC;
        }
    }

    /**
     * Sets the task info for this task instance.
     * @param taskInfo The taskinfo for this task instance to be set to.
     */
    public void setTaskInfo(@NonNull TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /**
     * Sets the task status for the task instance.
     * @param status      The task status.
     */
    public void setTaskStatus(@Nullable Task.TaskStatus status){
        // A null status is stored as INCOMPLETE, so the status never stays null after this setter.
        if(status == null){
            taskStatus = new Category();
            taskStatus.setValue((int) Task.TaskStatus.INCOMPLETE.getLongValue());
        }
        else {
            taskStatus = new Category();
            taskStatus.setValue((int) status.getLongValue());
        }
    }

    /**
     * Sets the schedule associated with this task instance.
     * @param schedule The new task schedule.
     */
    public void setSchedule(@NonNull TimeZoneSettings schedule) {
        // The notification time zone becomes the start and the server time zone the end; this
        // order must match getSchedule.
        this.scheduleStart = schedule.getNotificationTimeZone();
        this.scheduleEnd = schedule.getServerTimeZone();
    }

    /**
     * Determines if task can be confirmed
     * @return {@code true} if task can be confirmed
     */
    public boolean canConfirm() {
        // Only GENERIC and MAR tasks can be confirmed, and only while actionable for the patient.
        if (!isActionableForPatient()) {
            return false;
        }
        return getTaskDocType() == Task.TaskDocType.GENERIC || getTaskDocType() == Task.TaskDocType.MAR;
    }

    /**
     * Determine if task permits the cancel (or undo) action
     * @return {@code true} if the task can be cancelled or undone
     */
    public boolean canShowCancel() {
        Task.TaskStatus taskStatus = getTaskStatus();
        // Undo of a finished task skips the actionable check and also allows LINK tasks, unlike
        // cancel on an open task.
        if (taskStatus == Task.TaskStatus.COMPLETED || taskStatus == Task.TaskStatus.SKIPPED) {
            // If the action has already been performed, then the task can only be undone
            // if it was a task type that allows actions
            Task.TaskDocType docType = getTaskDocType();
            return docType == Task.TaskDocType.GENERIC || docType == Task.TaskDocType.MAR
                    || docType == Task.TaskDocType.LINK;
        } else {
            // If the action has not been performed yet, then the task can only be cancelled
            // if it was a task with a type that allows actions and if the task is actionable
            return isActionableForPatient()
                    && (getTaskDocType() == Task.TaskDocType.GENERIC || getTaskDocType() == Task.TaskDocType.MAR);
        }
    }

    /**
     * Determine if the Task is in a resolved state. This means the task has
     * either been completed or skipped.
     * @return {@code true} if the task is completed or skipped. {@code false} otherwise
     */
    public boolean isResolved() {
        return getTaskStatus() == Task.TaskStatus.COMPLETED || getTaskStatus() == Task.TaskStatus.SKIPPED;
    }

    /**
     * Gets the group Id
     * @return The affiliated group Id to this task instance
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Gets the patients context for this task instance
     * @return The patient context for this task instance
     */
    @Nullable
    public PatientContext getPatientContext() {
        return patientContext;
    }

    /**
     * Retrieves the progress value of this task instance.
     * @return The updated progress value for the task instance.
     */
    @Nullable
    public String getProgressValue() {
        return progressValue;
    }

    /**
     * Helper Method to get the appropriate status icon depending on the type
     * and taskstatus of the TaskInstance.
     * @param docType The document type of the task (Questionnaire, Link, etc.).
     * @param taskStatus The TaskStatus of the task (completed or skipped or incomplete).
     * @param status The education point's status.
     * @return The resource of the status icon.
     */
    @DrawableRes
    public static int getStatusIconResource(@NonNull Task.TaskDocType docType, @NonNull Task.TaskStatus taskStatus, @Nullable EducationPoint.EducationPointStatus status){
        // 0 is returned for any doc type not listed, so callers must treat 0 as "no icon".
        int resId = 0;
        switch(docType){
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
            case MAR:
            case APPOINTMENT:
            case LINK:
            case GENERIC:
                if (taskStatus == Task.TaskStatus.COMPLETED) {
                    resId = R.drawable.wp_icon_completed_task;
                }
                else {
                    resId = R.drawable.wp_icon_not_done;
                }
                break;
        }
        return resId;
    }

    /**
     * Retrieves the tint color that should be used for the status icon.
     *
     * @param docType The doctype of the tak instance.
     * @param taskStatus The task's status.
     * @param status The optional education status (only used for Education Point tasks).
     * @return The color resource used to drawn above the status icon.
     */
    @ColorRes
    public static int getTintColor(@NonNull Task.TaskDocType docType, @NonNull Task.TaskStatus taskStatus, @Nullable EducationPoint.EducationPointStatus status) {
        switch(docType){
            case EDUCATION:
            case FLOWSHEET:
            case QUESTIONNAIRE:
            case MAR:
            case LINK:
            case GENERIC:
            case APPOINTMENT:
            default:
                return R.color.wp_Clear;
        }
    }

    /**
     * Helper Method to get the appropriate title which displays to the patient.
     * @param docType The document type of the task (Questionnaire, Link, etc.).
     * @param taskStatus The TaskStatus of the task (completed or skipped or incomplete).
     * @return Always null.
     */
    @Nullable
    public static String getDescriptionText(@NonNull Context context, @NonNull Task.TaskDocType docType, @NonNull Task.TaskStatus taskStatus){
        return null;
    }

    /**
     * Helper Method to get the appropriate status icon depending on the type
     * and taskstatus of the Task.
     * @param docType The document type of the task (Questionnaire, Link, etc.).
     * @param taskStatus The TaskStatus of the task (completed or skipped or incomplete).
     * @return The resource of the status icon.
     */
    @DrawableRes
    public static int getStatusIcon(@NonNull Task.TaskDocType docType, @NonNull Task.TaskStatus taskStatus){
        return getStatusIconResource(docType, taskStatus, null);
    }

    /**
     * returns a color resource containing the color of the status image for this task instance.
     * @param taskStatus the status of the Task.
     * @return the color of the status image.
     */
    @ColorRes
    public static int getStatusColor(@NonNull Task.TaskStatus taskStatus) {
        // INCOMPLETE and any unlisted status fall through and return 0.
        int resId = 0;
        switch(taskStatus){
            case COMPLETED:
                resId = R.color.wp_todo_completed_task_color;
                break;
            case SKIPPED:
                resId = R.color.wp_todo_skipped_task_color;
                break;
            case INCOMPLETE:
        }
        return resId;
    }

    /**
     * returns the color for the text of the description for this task instance.
     * @param taskStatus the status of the Task.
     * @return the color of the description text.
     */
    @ColorRes
    public static int getTextColor(@NonNull Task.TaskStatus taskStatus){
        int resId = 0;
        switch(taskStatus){
            case COMPLETED:
                resId = R.color.wp_todo_completed_task_text_color;
                break;
            case SKIPPED:
                resId = R.color.wp_todo_skipped_task_text_color;
                break;
            case INCOMPLETE:
        }
        return resId;
    }

    /**
     * returns the color for the undo icon of this task instance.
     * @param taskStatus the status of the Task.
     * @return the color of the undo icon.
     */
    @ColorRes
    public static int getUndoIconColor(@NonNull Task.TaskStatus taskStatus){
        // With no break after the finished cases, any future status added after SKIPPED would
        // still need its own case.
        int resId = 0;
        switch(taskStatus){
            case INCOMPLETE:
                resId = R.color.wp_button_negative;
                break;
            case COMPLETED:
            case SKIPPED:
                resId = R.color.wp_todo_undo_icon_color;
        }
        return resId;
    }

    /**
     * returns the resource for the action icon of this task instance.
     * @param isDisabled whether this EPTaskInstance is disabled or not.
     * @param taskStatus the state of the EPTaskInstance.
     * @param docType     The document type of the task (Questionnaire, Link, etc.).
     * @return the resource for the action icon.
     */
    @DrawableRes
    public static int getActionIcon(boolean isDisabled, @NonNull Task.TaskStatus taskStatus, @NonNull Task.TaskDocType docType){
        int resId = 0;
        // Open tasks get a cancel icon only when disabled and of type MAR or GENERIC; finished
        // LINK, MAR and GENERIC tasks get undo; everything else gets 0.
        if (taskStatus != Task.TaskStatus.COMPLETED && taskStatus != Task.TaskStatus.SKIPPED) {
            if(isDisabled){
                switch(docType){
                    case MAR:
                    case GENERIC:
                        resId = R.drawable.wp_icon_cancel;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch(docType){
                case LINK:
                case MAR:
                case GENERIC:
                    resId = R.drawable.wp_icon_undo;
                    break;
                default:
                    break;
            }
        }
        return resId;
    }

    /**
     * returns the resource for the checkmark icon for a confirmable EPTaskInstance.
     * @param docType The document type of the task (Questionnaire, Link, etc.).
     * @return the resource for the checkmark icon
     */
    @DrawableRes
    public static int getConfirmIcon(@NonNull Task.TaskDocType docType){
        if (docType != Task.TaskDocType.GENERIC && docType != Task.TaskDocType.MAR) {
            return 0;
        }
        return R.drawable.wp_icon_confirm;
    }

    /**
     * returns the color of the positive button, or 0 if the task is not incomplete.
     * @param taskStatus the status of the Task.
     * @return the color of the positive button.
     */
    @ColorRes
    public static int getPositiveButtonColor(@NonNull Task.TaskStatus taskStatus) {
        return taskStatus == Task.TaskStatus.INCOMPLETE ? R.color.wp_button_positive : 0;
    }

    /**
     * Returns the resource for the redundancy image.
     * @param docType The light gray docType image that accompanies every task.
     * @return The resource for the redundancy image.
     */
    @DrawableRes
    public static int getWatermark(Task.TaskDocType docType) {
        switch(docType) {
            case FLOWSHEET:
                return R.drawable.flowsheet_task_watermark;
            case EDUCATION:
                return R.drawable.education_task_watermark;
            case QUESTIONNAIRE:
                return R.drawable.questionnaire_task_watermark;
            case MAR:
                return R.drawable.medication_task_watermark;
            case APPOINTMENT:
                return R.drawable.appointment_task_watermark;
            default:
                return R.drawable.generic_task_watermark;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the parcel constructor exactly, field by field.
        dest.writeParcelable(taskInfo, flags);
        // The effective time is written, so the reader's setDueTime stores the already computed
        // time as the raw due time.
        ToDoUtils.writeDate(dest, getEffectiveDateTime());
        dest.writeString(taskInstant);
        dest.writeString(groupId);
        // Written as a two-element array; the reader must allocate exactly two elements.
        dest.writeBooleanArray(new boolean[]{actionable, highlighted});
        dest.writeParcelable(bucket, flags);
        // Throws if taskStatus is null, so a status must be set before parceling.
        dest.writeInt(taskStatus.getValueInt());
        dest.writeString(progressValue);
        dest.writeString(appointmentCsn);
        dest.writeString(assignedQnrId);
        dest.writeByte((byte) (pastInstructions ? 1 : 0));
    }

    /**
     * patientContext, viewed and the schedule are not restored, so they revert to their defaults.
     */
    public TaskInstance(Parcel src) {
        this.taskInfo = src.readParcelable(TaskInfo.class.getClassLoader());
        setDueTime(ToDoUtils.readDate(src));
        this.taskInstant = src.readString();
        this.groupId = src.readString();

        boolean[] boolArray = new boolean[2];
        src.readBooleanArray(boolArray);
        this.actionable = boolArray[0];
        this.highlighted = boolArray[1];
        this.bucket = src.readParcelable(NotificationGroup.class.getClassLoader());
        this.taskStatus = new Category();
        this.taskStatus.setValue(src.readInt());
        this.progressValue = src.readString();
        this.appointmentCsn = src.readString();
        this.assignedQnrId = src.readString();
        this.pastInstructions = src.readByte() != 0;
    }

    public TaskInstance() { }

    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        public TaskInstance createFromParcel(Parcel in) {
            return new TaskInstance(in);
        }

        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };
}
