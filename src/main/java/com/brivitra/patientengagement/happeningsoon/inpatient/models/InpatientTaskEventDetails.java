/*
 * Holds the details of an inpatient task event as Gson deserializes them, and turns them into
 * display data: a completion line, a frequency line and a status icon. Both the completion text
 * and the icon check isComplete first and status second. Completion times prefer the ISO string
 * over the Date instant.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientTaskEventDetails {

    @SerializedName("Comments")
    private String comments;

    @SerializedName("CompletedByProvider")
    private Provider2 completedByProvider;

    @SerializedName("CompletedInstant")
    private Date completedInstant;

    @SerializedName("CompletedInstantISO")
    private String completedInstantIso;

    @SerializedName("Frequency")
    private String frequency;

    @SerializedName("IsComplete")
    private Boolean isComplete;

    @SerializedName("Status")
    private Status status;

    /**
     * Task status codes from the JSON; here only CANCELED, SKIPPED and COMPLETED change the text
     * or the icon.
     */
    public enum Status {
        @SerializedName("0") INCOMPLETE,
        @SerializedName("1") COMPLETED,
        @SerializedName("2") CANCELED,
        @SerializedName("3") REMOVED,
        @SerializedName("4") FORWARDED,
        @SerializedName("5") SKIPPED
    }

    public String getComments() {
        return this.comments;
    }

    public Provider2 getCompletedByProvider() {
        return this.completedByProvider;
    }

    public String getCompletionText(Context context) {
        String completionText = "";
        // Nothing is shown until the task is flagged complete. After that, canceled and skipped
        // tasks get fixed texts, and other statuses get a completed-at time only when
        // completedInstant is set.
        if (this.isComplete) {
            if (this.status == Status.CANCELED) {
                completionText = context.getString(R.string.wp_happening_soon_task_details_canceled);
            } else if (this.status == Status.SKIPPED) {
                completionText = context.getString(R.string.wp_happening_soon_task_details_skipped);
            } else if (this.completedInstant != null) {
                // The ISO string is parsed first even though completedInstant guarded this branch;
                // the instant is used only when parsing returns null.
                Date completedDate = DateUtil.parseISODate(this.completedInstantIso);
                if (completedDate == null) {
                    completedDate = this.completedInstant;
                }
                completionText = context.getString(R.string.wp_happening_soon_task_details_completed,
                        DateUtil.formatDate(completedDate, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
            }
        }

        return completionText;
    }

    /**
     * Lowercases the frequency before inserting it into the localized format, so "Every 4 Hours"
     * becomes "every 4 hours"; a blank frequency gives an empty string.
     */
    public String getFrequencyText(Context context) {
        String frequencyText = "";
        if (!StringUtils.isBlank(this.frequency)) {
            frequencyText = context.getString(R.string.wp_happening_soon_task_details_frequency,
                    frequency.toLowerCase());
        }

        return frequencyText;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    /**
     * True when the task has been brought to an end (completed, canceled, skipped, ...), so there
     * is a status to show; a missing flag counts as not complete.
     */
    public boolean isCompletable() {
        return Boolean.TRUE.equals(isComplete);
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * -1 means no icon because the task is not complete. A complete task gets the completed icon
     * only for COMPLETED; canceled, skipped and other ended states get the incomplete icon.
     */
    public int getStatusIconId() {
        int result = -1;
        if (this.isComplete) {
            if (this.status == Status.COMPLETED) {
                result = R.drawable.complete_task_or_med;
            } else {
                result = R.drawable.incomplete_task_or_med;
            }
        }

        return result;
    }
}
