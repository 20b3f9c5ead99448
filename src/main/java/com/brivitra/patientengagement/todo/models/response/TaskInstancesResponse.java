/*
 * Wraps a task-completion reply, exposing its "TaskInstances" list of per-instance completion
 * results.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.TaskCompletionResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskInstancesResponse {
    @SerializedName("AllSuccess")
    private boolean allSuccess;
    @SerializedName("TaskInstances")
    private List<TaskCompletionResult> taskInstances;

    /**
     * The field has no initializer, so this is null when the payload has no "TaskInstances" key.
     */
    public List<TaskCompletionResult> getTaskInstances(){
            return taskInstances;
    }
}
