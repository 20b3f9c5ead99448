/*
 * Holds the fields that all instances of one task share, filled through setters (Task.getTaskInfo
 * copies them from its task) and read through getters, and carries them through a Parcel. The two
 * enum fields travel as their long codes and are decoded again with the lookup methods on Task's
 * enums. The two Boolean flags travel as one two-element array in which null is written as false.
 * writeToParcel and the Parcel constructor must keep the same field order, which differs from
 * Task's own order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Root information needed to display a 'TaskInstance'
 * as each task instance varies only by date group, this is a holding data model for general
 * information about TaskInstances
 */
public class TaskInfo implements Parcelable {
    private String taskId;
    private Task.TaskDocType docType;
    private String title;
    private String description;
    private String frequencyId;
    private String frequencyDescription;
    private Medication medication;
    private EducationPoint educationPoint;
    private QuestionnaireSeries questionnaireSeries;
    /**
     * May hold null when set that way; isFlowsheetThreshold reads null as false, and a parcel
     * round trip turns null into false.
     */
    private Boolean flowsheetThreshold;
    private List<FlowsheetRow> flowsheetRows = new ArrayList<>();
    private Date startTime;
    private int occurrences;
    private String episodeId;
    /**
     * getPatientCreated returns this as stored, so callers can get null unless the info came from
     * a parcel.
     */
    private Boolean patientCreated;
    private Task.ApptModality apptModality;
    private String reasonForVisitId;
    private String visitCsn;


    /**
     * A null parcel gets nothing written; otherwise null flags are sent as false.
     */
    private void writeBooleanFlags(Parcel parcel) {
        if (parcel == null) {
            return;
        }
        boolean[] flags = new boolean[2];
        flags[0] = (flowsheetThreshold == null ? false : flowsheetThreshold);
        flags[1] = (patientCreated == null ? false : patientCreated);
        parcel.writeBooleanArray(flags);
    }

    private void readBooleanFlags(Parcel parcel) {
        // The null check follows the allocation, so a null parcel leaves both flags untouched; the
        // length must stay 2 to match writeBooleanFlags.
        boolean[] flags = new boolean[2];
        if (parcel == null) {
            return;
        }
        parcel.readBooleanArray(flags);
        flowsheetThreshold = flags[0];
        patientCreated = flags[1];
    }

    public TaskInfo() {
    }

    public void setFlowsheetRows(List<FlowsheetRow> rows) {
        // Keeps the given list without copying; from Task.getTaskInfo this is the task's own list,
        // so both objects see the same rows.
        this.flowsheetRows = rows;
    }

    public void setFrequencyDescription(String frequencyDescription) {
        this.frequencyDescription = frequencyDescription;
    }

    public void setFrequencyId(String frequencyId) {
        this.frequencyId = frequencyId;
    }

    public void setFlowsheetThreshold(Boolean threshold) {
        this.flowsheetThreshold = threshold;
    }

    public void setPatientCreated(Boolean pc) {
        this.patientCreated = pc;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public void setQuestionnaireSeries(QuestionnaireSeries questionnaireSeries) {
        this.questionnaireSeries = questionnaireSeries;
    }

    public void setReasonForVisitId(String reasonForVisitId) {
        this.reasonForVisitId = reasonForVisitId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setDocType(Task.TaskDocType docType) {
        this.docType = docType;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Task.ApptModality getApptModality() {
        return apptModality;
    }

    public String getDescription() {
        return description;
    }

    public Task.TaskDocType getDocType() {
        return docType;
    }

    public EducationPoint getEducationPoint() {
        return educationPoint;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public List<FlowsheetRow> getFlowsheetRows() {
        return flowsheetRows;
    }

    public String getFrequencyId() {
        return frequencyId;
    }

    public Boolean isFlowsheetThreshold() {
        return (flowsheetThreshold == null ? false : flowsheetThreshold);
    }

    /**
     * @return the flowsheet row id of the first flowsheet row, or null when there are no rows.
     */
    public String getFlowsheetId() {
        // Only the first row is consulted; a null list, which setFlowsheetRows allows, is treated
        // like an empty one.
        return (flowsheetRows == null || flowsheetRows.isEmpty()) ? null : flowsheetRows.get(0).getFlowsheetId();
    }

    /**
     * @return the key of the education point assignment, or null for tasks without one.
     */
    public String getEducationKey() {
        return educationPoint == null ? null : educationPoint.getEducationPointInstant();
    }

    public String getVisitCsn() {
        return visitCsn;
    }

    public void setVisitCsn(String visitCsn) {
        this.visitCsn = visitCsn;
    }

    public Medication getMedication() {
        return medication;
    }

    public QuestionnaireSeries getQuestionnaireSeries() {
        return questionnaireSeries;
    }

    public String getReasonForVisitId() {
        return reasonForVisitId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getPatientCreated() {
        return patientCreated;
    }

    public void setApptModality(final Task.ApptModality modality) {
        this.apptModality = modality;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        // docType and apptModality are written through getLongValue, so both must be non-null;
        // Task.getTaskInfo sets them from getters that never return null. Unlike in Task, the
        // flowsheet rows come before the Boolean flags, and the Parcel constructor must read them
        // in that same order.
        dest.writeLong(docType.getLongValue());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frequencyId);
        dest.writeString(frequencyDescription);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaireSeries, flags);
        dest.writeTypedList(flowsheetRows);
        writeBooleanFlags(dest);
        ToDoUtils.writeDate(dest, startTime);
        dest.writeInt(occurrences);
        dest.writeString(episodeId);
        dest.writeLong(apptModality.getLongValue());
        dest.writeString(reasonForVisitId);
        dest.writeString(visitCsn);
    }

    public void setEducationPoint(EducationPoint educationPoint) {
        this.educationPoint = educationPoint;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * Reads in writeToParcel's order and decodes the long codes again, e.g. 6 gives EDUCATION and
     * -1 gives OVERALL, while a modality code of -1 gives UNKNOWN. The rows go into the list made
     * by the field initializer.
     */
    public TaskInfo(Parcel parcel) {
        this.taskId = parcel.readString();
        this.docType = Task.TaskDocType.fromCategoryValue(parcel.readLong());
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.frequencyId = parcel.readString();
        this.frequencyDescription = parcel.readString();
        this.medication = parcel.readParcelable(Medication.class.getClassLoader());
        this.educationPoint = parcel.readParcelable(EducationPoint.class.getClassLoader());
        this.questionnaireSeries = parcel.readParcelable(QuestionnaireSeries.class.getClassLoader());
        parcel.readTypedList(this.flowsheetRows, FlowsheetRow.CREATOR);
        this.readBooleanFlags(parcel);
        this.startTime = ToDoUtils.readDate(parcel);
        this.occurrences = parcel.readInt();
        this.episodeId = parcel.readString();
        this.apptModality = Task.ApptModality.fromCategoryValue(parcel.readLong());
        this.reasonForVisitId = parcel.readString();
        this.visitCsn = parcel.readString();
    }

    /**
     * Required by the Parcelable contract; Task and TaskGroup reach it through readParcelable with
     * TaskInfo's class loader.
     */
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {

        @Override
        public TaskInfo createFromParcel(Parcel parcel) {
            return new TaskInfo(parcel);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
}
