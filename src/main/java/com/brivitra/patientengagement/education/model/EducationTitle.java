/*
 * Summary of an assigned title as Gson reads it: name, completion flag, assignment and completion
 * times, plus a local sort index.
 */
package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class EducationTitle {
    @SerializedName("ElementId")
    private String elementId = "";
    @SerializedName("DisplayName")
    private String displayName = "";
    @SerializedName("IsTitleComplete")
    private boolean titleComplete;
    @SerializedName("TitleAssignedAt")
    private Date assignedAt;
    @SerializedName("TitleCompletedAt")
    private Date completedAt;

    /**
     * Defaults to -1 until setSortIndex gives it a value.
     */
    private int sortIndex = -1;

    /**
     * Returns the display name of this title
     *
     * @return the display name of this title
     */
    public String getDisplayName() { return displayName; }

    /**
     * Returns the element id of this title
     *
     * @return the element id of this title
     */
    public String getElementId() { return elementId; }

    public int getSortIndex() {
        return sortIndex;
    }

    public Date getAssignedAt() {
        return assignedAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public Date getDisplayDate() {
        // A complete title shows its completion time when known; otherwise it shows the assignment
        // time, which may be null.
        if (isComplete() && getCompletedAt() != null) {
            return getCompletedAt();
        }

        return getAssignedAt();
    }

    public boolean isComplete() {
        return this.titleComplete;
    }

    public void setComplete(boolean complete) {
        this.titleComplete = complete;
        // Marking complete stamps the device's current time; clearing also clears that time, so
        // getDisplayDate then falls back to the assignment time.
        if (complete) {
            completedAt = Calendar.getInstance().getTime();
        } else {
            completedAt = null;
        }
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
