package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HealthAdvisory implements Comparable<HealthAdvisory>, TaskMatchable {
    /**
     * PENDING has no status code of its own; getStatus assigns it only from updateInformation.
     * UNKNOWN covers any code not listed in getStatus.
     */
    public enum Status {
        UNKNOWN,
        OVERDUE,
        DUE,
        DUE_SOON,
        POSTPONED,
        NOT_DUE,
        ADDRESSED,
        COMPLETED,
        AGED_OUT,
        EXCLUDED,
        PENDING
    }

    @SerializedName("TopicId")
    private String topicId;

    @SerializedName("Name")
    private String name;

    @SerializedName("StatusText")
    private String statusText;

    @SerializedName("LastDoneDate")
    private Date lastDoneDate;

    @SerializedName("PostponedDate")
    private Date postponedDate;

    @SerializedName("DueDate")
    private Date dueDate;

    @SerializedName("DueDateOverride")
    private String dueDateOverride;

    @SerializedName("UpdateInformation")
    private HealthAdvisoryUpdate updateInformation;

    @SerializedName("HasScheduledOrder")
    private Boolean hasScheduledOrder;

    @SerializedName("PriorityKey")
    private int priorityKey;

    @SerializedName("Status")
    private String statusCode;

    @SerializedName("SchedReasonForVisitId")
    private String schedReasonForVisitId;

    @SerializedName("SchedAppointmentDate")
    private Date schedAppointmentDate;

    /**
     * Filled lazily by getStatus from statusCode.
     */
    private Status status;

    public boolean canSchedule(PatientContext patientContext) {
        if (isScheduled()) {
            return false;
        } else if (getStatus() == Status.PENDING) {
            return false;
        } else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        return ToDoUtils.canViewHealthReminderSchedule(patientContext);
    }

    /**
     * Uses the same first three checks as canSchedule. The patient must then be able to make
     * appointments, and the advisory must carry a non-blank reason-for-visit id.
     */
    public boolean canReschedule(PatientContext patientContext) {
        if (isScheduled()) {
            return false;
        } else if (getStatus() == Status.PENDING) {
            return false;
        } else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.HM_SCHEDULING)) {
            return false;
        } else if (!ToDoUtils.canMakeAppointment(patientContext)) {
            return false;
        }

        // getReasonForVisitId returns "" for a null or blank id, so isEmpty here never meets null.
        return !getReasonForVisitId().isEmpty();
    }

    @Override
    public int compareTo(HealthAdvisory other) {
        return this.priorityKey - other.priorityKey;
    }

    /**
     * Always reports no match, so an advisory is never treated as the same task as another
     * TaskMatchable.
     */
    @Override
    public boolean isSameAs(TaskMatchable other) {
        return false;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }

    /**
     * A postponed date, when present, takes the place of the due date.
     */
    public Date getPostponedOrDueDate() {
        return postponedDate == null ? dueDate : postponedDate;
    }

    public Date getLastDoneDate() {
        return lastDoneDate;
    }

    public String getName() {
        return name;
    }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public String getReasonForVisitId() {
        return StringUtils.isBlank(schedReasonForVisitId) ? "" : schedReasonForVisitId;
    }

    public Date getSchedAppointmentDate() {
        return schedAppointmentDate;
    }

    /**
     * A pending update is checked on every call and sets PENDING before the cache check, so it
     * wins over statusCode. Otherwise the first call maps the code, for example "300_DUESOON" to
     * DUE_SOON, and later calls return the cached value.
     */
    public Status getStatus() {
        if (updateInformation != null && updateInformation.isPending()) {
            status = Status.PENDING;
        }

        if (status == null) {
            switch (statusCode) {
                case "100_OVERDUE":
                    status = Status.OVERDUE;
                    break;
                case "200_DUE":
                    status = Status.DUE;
                    break;
                case "300_DUESOON":
                    status = Status.DUE_SOON;
                    break;
                case "400_POSTPONED":
                    status = Status.POSTPONED;
                    break;
                case "500_NOTDUE":
                    status = Status.NOT_DUE;
                    break;
                case "600_ADDRESSED":
                    status = Status.ADDRESSED;
                    break;
                case "700_SATISFIED":
                    status = Status.COMPLETED;
                    break;
                case "800_AGED_OUT":
                    status = Status.AGED_OUT;
                    break;
                case "900_EXCLUDED":
                    status = Status.EXCLUDED;
                    break;
                default:
                    status = Status.UNKNOWN;
                    break;
            }
        }

        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTopicId() {
        return topicId;
    }

    public HealthAdvisoryUpdate getUpdateInformation() {
        return updateInformation;
    }

    /**
     * The Boolean may be absent from JSON; null is reported as false.
     */
    public boolean hasScheduledOrder() {
        return hasScheduledOrder == null ? false : hasScheduledOrder;
    }


    /**
     * Only OVERDUE, DUE and DUE_SOON count as actionable; PENDING and every other status return
     * false.
     */
    public boolean isStatusActionable() {
        switch (getStatus()) {
            case OVERDUE:
            case DUE:
            case DUE_SOON:
                return true;
            default:
                return false;
        }
    }

    /**
     * Scheduled means a scheduled appointment date is present, whatever the status.
     */
    public boolean isScheduled() {
        return schedAppointmentDate != null;
    }
}
