/*
 * Wraps a "Tasks" array of Task models; the list stays empty when the key is missing.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.Task;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TasksResponse {


    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() { return tasks; }
}
