package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model for what the patient can update on a health advisory (marking it done) and the
 * update they already sent that waits for review.
 */
public class HealthAdvisoryUpdate {

    /**
     * When the key is missing, Gson leaves this false, so the advisory counts as not updatable.
     */
    @SerializedName("CanUpdate")
    private boolean canUpdate;

    @SerializedName("IsPending")
    private boolean pending;

    /**
     * Stays null when the response omits the key; hasUpdate() depends on that null.
     */
    @SerializedName("UpdateDate")
    private Date updateDate;

    /**
     * Null until the patient has sent an update; isSubmitted() reads it.
     */
    @SerializedName("LastSubmittedDate")
    private Date lastSubmittedDate;

    /**
     * @return true if the patient may send an update (mark the advisory done).
     */
    public boolean canUpdate() {
        return canUpdate;
    }

    /**
     * @return true while a sent update waits for review.
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * @return true if an update date is known.
     */
    public boolean hasUpdate() {
        return updateDate != null;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * @return true if the patient has sent an update before.
     */
    public boolean isSubmitted() {
        return lastSubmittedDate != null;
    }

    public Date getLastSubmittedDate() {
        return lastSubmittedDate;
    }
}
