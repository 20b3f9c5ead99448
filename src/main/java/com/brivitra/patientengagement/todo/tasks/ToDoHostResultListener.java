/*
 * Callback that receives a host's result: its host type, result type and returned Intent data.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;

import com.brivitra.patientengagement.todo.models.ToDoShared;

public interface ToDoHostResultListener {
    void onHostResult(final ToDoShared.ToDoHostType hostType, final ToDoShared.ToDoHostResultType resultType, final Intent data);
}
