/*
 * Holds the task being edited and a submitted flag for PatientCreatedTaskFragment, so both outlast
 * view recreation and onResume can close the screen after a deferred successful submit.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

public class PatientCreatedTaskViewModel extends ViewModel {
    private PatientCreatedTask task;
    private boolean submitted = false;

    public PatientCreatedTask getTask() {
        return task;
    }

    public void setTask(PatientCreatedTask task) {
        this.task = task;
    }

    public void setSubmitted(boolean submitted){
        this.submitted = submitted;
    }

    public boolean isSubmitted(){
        return submitted;
    }
}
