package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ToDoChangesResponse {
    @SerializedName("ToDoChanges")
    private List<ToDoChange> toDoChanges;

    /**
     * Null rather than empty when the payload omits the key, so callers must check before
     * iterating.
     */
    public List<ToDoChange> getToDoChanges(){
        return toDoChanges;
    }
}
