/*
 * Holds the server's reply to completing a task, read from JSON by Gson: a numeric status, a
 * success flag, the task's ID and instant strings, and an education point status code.
 */
package com.brivitra.patientengagement.todo.models;

public class TaskCompletionResult {

    @com.google.gson.annotations.SerializedName("Status")
    private long status;

    @com.google.gson.annotations.SerializedName("Success")
    private boolean success;

    @com.google.gson.annotations.SerializedName("TaskID")
    private String taskId;

    @com.google.gson.annotations.SerializedName("TaskInstant")
    private String taskInstant;

    @com.google.gson.annotations.SerializedName("EducationPointStatus")
    private int educationPointStatus;

    public long getStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskInstant() {
        return taskInstant;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Setters cover status, ID and instant only; success and the education status come solely from
     * JSON.
     */
    public void setStatus(long status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskInstant(String taskInstant) {
        this.taskInstant = taskInstant;
    }
}
