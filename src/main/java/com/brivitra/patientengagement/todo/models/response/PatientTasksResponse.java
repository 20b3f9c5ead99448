/*
 * Wraps a server reply listing patient-created tasks under the "Tasks" key.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatientTasksResponse {


    @SerializedName("Tasks")
    private List<PatientCreatedTask> tasks = new ArrayList<>();

    /**
     * Returns the stored list, which is empty when the key is absent.
     */
    public List<PatientCreatedTask> getTasks() { return tasks; }
}
