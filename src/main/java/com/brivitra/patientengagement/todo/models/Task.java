/*
 * Holds one task as received in JSON, where Gson maps each annotated field from its server key,
 * and carries it between Android components as a Parcelable. The category-valued doc type and
 * appointment modality become enum values only when read, through the nested enums' lookup
 * methods, which fall back to a default for null or unmatched values. getTaskInfo copies the
 * fields shared by the task's instances into one TaskInfo and caches it. writeToParcel and the
 * Parcel constructor must keep the same field order, and the two Boolean fields travel together as
 * one two-element array.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Returned as a json object - a Task is information needed for tasks of the same type.
 * <p>
 * Each task belongs to a task type - this is referred to as a docType (ie: Meds, Education,
 * Flowsheets, ..). Use getDocType() to determine what kind of task something is.
 */

public class Task implements Parcelable {
    @SerializedName("TaskID")
    private String taskId;
    @SerializedName("DocType")
    private Category docType;
    @SerializedName("Title")
    private String title;
    @SerializedName("TaskDescription")
    private String description;
    @SerializedName("FrequencyID")
    private String frequencyId;
    @SerializedName("FrequencyDescription")
    private String frequencyDescription;
    @SerializedName("Medication")
    private Medication medication;
    @SerializedName("EducationPoint")
    private EducationPoint educationPoint;
    @SerializedName("QuestionnaireSeries")
    private QuestionnaireSeries questionnaireSeries;
    @SerializedName("IsFlowsheetThresholdTask")
    private Boolean flowsheetThreshold = Boolean.FALSE;
    @SerializedName("FlowsheetRows")
    private List<FlowsheetRow> flowsheetRows = new ArrayList<>();
    @SerializedName("TaskInstances")
    private List<TaskInstance> taskInstances = new ArrayList<>();
    @SerializedName("StartInstant")
    private Date startTime;
    @SerializedName("Occurrences")
    private int occurrences = 0;
    @SerializedName("EpisodeID")
    private String episodeId;
    @SerializedName("IsPatientCreated")
    protected Boolean patientCreated = Boolean.FALSE;
    @SerializedName("AppointmentModality")
    private Category appointmentModality;
    @SerializedName("ReasonForVisitID")
    private String reasonForVisitId;

    @SerializedName("VisitCSN")
    private String visitCsn;

    /**
     * Built by getTaskInfo or restored from a parcel; it is written to the parcel even while still
     * null, in which case the rebuilt task builds it on demand.
     */
    private TaskInfo taskInfo;

    /**
     * Always use this method when reading and writing boolean fields in and out of a parcel
     */
    private void readBooleanFlags(Parcel parcel) {
        // Index 0 is the flowsheet-threshold flag and index 1 the patient-created flag; the array
        // must stay sized 2, because readBooleanArray rejects a length different from the one
        // written.
        boolean[] flags = new boolean[2];
        parcel.readBooleanArray(flags);
        flowsheetThreshold = flags[0];
        patientCreated = flags[1];
    }

    /**
     * Always use this method when reading and writing boolean fields in and out of a parcel
     */
    private void writeBooleanFlags(Parcel parcel) {
        // Both Boolean fields are unboxed here, so they must be non-null when the task is
        // parcelled; the indices must match readBooleanFlags.
        boolean[] flags = new boolean[2];
        flags[0] = flowsheetThreshold;
        flags[1] = patientCreated;
        parcel.writeBooleanArray(flags);
    }

    public Task() {
    }

    public ApptModality getApptModality() {
        // A null modality gives UNKNOWN; otherwise the category's int value is looked up, e.g. 1
        // gives VIDEO_VISIT and 4 falls back to UNKNOWN, so the result is never null.
        return appointmentModality == null ? ApptModality.UNKNOWN : ApptModality.fromCategoryValue(appointmentModality.getValueInt());
    }

    public String getDescription() {
        return description;
    }

    public TaskDocType getDocType() {
        // A null docType gives GENERIC; otherwise e.g. 22 gives QUESTIONNAIRE and an unlisted 99
        // also falls back to GENERIC, so callers never get null.
        return docType == null ? TaskDocType.GENERIC : TaskDocType.fromCategoryValue(docType.getValueInt());
    }

    public int getOccurrences() {
        return occurrences;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * convenience method - lazily puts the data shared by this task's instances into an
     * information object for easier distribution and usage
     */
    public TaskInfo getTaskInfo() {
        // Built only on the first call and reused afterwards, so later calls to setTitle,
        // setDescription, setStartTime or setOccurrences do not reach an info already built. The
        // flowsheet row list is handed over by reference, so the task and its info share one list.
        if (taskInfo == null) {
            taskInfo = new TaskInfo();
            taskInfo.setTaskId(taskId);
            taskInfo.setDocType(getDocType());
            taskInfo.setTitle(title);
            taskInfo.setDescription(description);
            taskInfo.setFrequencyDescription(frequencyDescription);
            taskInfo.setQuestionnaireSeries(questionnaireSeries);
            taskInfo.setEducationPoint(educationPoint);
            taskInfo.setMedication(medication);
            taskInfo.setFrequencyId(frequencyId);
            taskInfo.setFlowsheetThreshold(flowsheetThreshold);
            taskInfo.setFlowsheetRows(flowsheetRows);
            taskInfo.setStartTime(startTime);
            taskInfo.setOccurrences(occurrences);
            taskInfo.setEpisodeId(episodeId);
            taskInfo.setPatientCreated(patientCreated);
            taskInfo.setApptModality(getApptModality());
            taskInfo.setReasonForVisitId(reasonForVisitId);
            taskInfo.setVisitCsn(visitCsn);
        }
        return taskInfo;
    }

    public List<TaskInstance> getTaskInstances() {
        return taskInstances;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Task types (docType)
    public enum TaskDocType {
        /**
         * Each code is distinct, so fromCategoryValue finds at most one match; 0 and -1 are real
         * codes, for GENERIC and OVERALL.
         */
        MAR(1L),
        FLOWSHEET(5L),
        EDUCATION(6L),
        QUESTIONNAIRE(22L),
        APPOINTMENT(23L),
        LINK(26L),
        GENERIC(0L),
        OVERALL(-1L);

        private final long _val; // unique value

        TaskDocType(final long value) {
            _val = value;
        }

        public static TaskDocType fromCategoryValue(long value) {
            // Linear scan over all constants that stops at the first match and keeps GENERIC when
            // nothing matches.
            TaskDocType toReturn = TaskDocType.GENERIC;
            for (TaskDocType dt : TaskDocType.values())
                if (dt.getLongValue() == value) {
                    toReturn = dt;
                    break;
                }
            return toReturn;
        }

        public long getLongValue() { return _val; }
    }

    /**
     * Only video visits are told apart; any other code, or a missing modality, ends up as UNKNOWN.
     */
    public enum ApptModality {
        VIDEO_VISIT(1L),
        UNKNOWN(-1L);

        private final long _val;

        ApptModality(final long value) {
            _val = value;
        }

        public static ApptModality fromCategoryValue(long value) {
            ApptModality toReturn = ApptModality.UNKNOWN;
            for (ApptModality mod : ApptModality.values()) {
                if (mod.getLongValue() == value) {
                    toReturn = mod;
                    break;
                }
            }
            return toReturn;
        }

        public long getLongValue() {
            return _val;
        }
    }

    /**
     * Status codes of a task instance; fromLongValue maps e.g. 5 to SKIPPED and an unlisted 2 to
     * UNKNOWN.
     */
    public enum TaskStatus {
        INCOMPLETE(0L),
        COMPLETED(1L),
        SKIPPED(5L),
        UNKNOWN(-1L);

        private final long _val;

        TaskStatus(final long value) {
            _val = value;
        }

        public static TaskStatus fromLongValue(long value) {
            TaskStatus toReturn = TaskStatus.UNKNOWN;
            for (TaskStatus status : TaskStatus.values())
                if (status.getLongValue() == value) {
                    toReturn = status;
                    break;
                }
            return toReturn;
        }

        public long getLongValue() {
            return _val;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeParcelable(docType, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frequencyId);
        dest.writeString(frequencyDescription);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaireSeries, flags);
        writeBooleanFlags(dest);
        dest.writeParcelable(taskInfo, flags);
        dest.writeTypedList(flowsheetRows);
        dest.writeTypedList(taskInstances);
        ToDoUtils.writeDate(dest, startTime);
        dest.writeInt(occurrences);
        dest.writeString(episodeId);
        dest.writeParcelable(appointmentModality, flags);
        dest.writeString(reasonForVisitId);
        dest.writeString(visitCsn);
    }

    public Task(Parcel parcel) {
        // Field initializers run before this body, so the two lists are already empty ArrayLists
        // when readTypedList fills them.
        this.taskId = parcel.readString();
        this.docType = parcel.readParcelable(Category.class.getClassLoader());
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.frequencyId = parcel.readString();
        this.frequencyDescription = parcel.readString();
        this.medication = parcel.readParcelable(Medication.class.getClassLoader());
        this.educationPoint = parcel.readParcelable(EducationPoint.class.getClassLoader());
        this.questionnaireSeries = parcel.readParcelable(QuestionnaireSeries.class.getClassLoader());
        this.readBooleanFlags(parcel);
        this.taskInfo = parcel.readParcelable(TaskInfo.class.getClassLoader());
        parcel.readTypedList(this.flowsheetRows, FlowsheetRow.CREATOR);
        parcel.readTypedList(this.taskInstances, TaskInstance.CREATOR);
        this.setStartTime(ToDoUtils.readDate(parcel));
        this.occurrences = parcel.readInt();
        this.episodeId = parcel.readString();
        this.appointmentModality = parcel.readParcelable(Category.class.getClassLoader());
        this.reasonForVisitId = parcel.readString();
        this.visitCsn = parcel.readString();
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild single tasks and task
     * arrays.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {

        @Override
        public Task createFromParcel(Parcel parcel) {
            return new Task(parcel);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
