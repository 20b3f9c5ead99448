/*
 * Carries a task's completion state that Gson fills from server JSON through the serialized names;
 * no code here assigns the fields, so each keeps its JSON value or its Java default.
 */
package com.brivitra.patientengagement.todo.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TaskCompletionInfo {
    @SerializedName("EnteredDateISO")
    private Date enteredDate;

    @SerializedName("CanMarkAsComplete")
    private boolean canMarkAsComplete;

    @SerializedName("IsUpdatePending")
    private boolean isUpdatePending;

    @SerializedName("EarliestCompletionDateISO")
    private Date earliestCompletionDate;

    TaskCompletionInfo(){}

    public boolean canMarkAsCompleteValue(){
        return canMarkAsComplete;
    }

    /**
     * Null when the JSON lacked the EnteredDateISO key.
     */
    @Nullable
    public Date getEnteredDate(){
        return enteredDate;
    }

    public boolean isUpdatePendingValue(){
        return isUpdatePending;
    }

}
