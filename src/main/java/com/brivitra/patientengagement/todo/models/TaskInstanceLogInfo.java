/*
 * Builds a log record of an action on a task instance, storing the task's id, the instance's key
 * and the action's integer code under the JSON names the serialized names give.
 */
package com.brivitra.patientengagement.todo.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Logging information for actions performed on Task Instances.
 */
public class TaskInstanceLogInfo {
    /**
     * The task actions.
     */
    public enum Action {
        TASK_INSTANCE_VIEWED(21);

        private final int _value;
        Action(int value) { _value = value; }

        public int getIntegerValue() {
            return _value;
        }
    }

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("TaskInstant")
    private String taskInstant;

    @SerializedName("Action")
    private int action;

    public TaskInstanceLogInfo(@NonNull TaskInstance ti, @NonNull TaskInstanceLogInfo.Action action) {
        // Reads through getTaskInfo, so the instance must already have its task info set.
        this.taskId = ti.getTaskInfo().getTaskId();
        this.taskInstant = ti.getTaskInstant();
        this.action = action.getIntegerValue();
    }
}
