/*
 * Records that tasks were added by a to-do change, carrying the added tasks and the action type it
 * inherits. It writes the type's integer value and then the task list to a parcel, and the parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TasksAddedChangeAction extends ToDoChangeAction implements Parcelable {
    private List<Task> tasks;

    /**
     * Gets the list of tasks that have been added as part of this action.
     * @return The list of tasks that have been added as part of this action.
     */
    @Nullable
    public List<Task> getTasks() {
        return tasks;
    }

    public TasksAddedChangeAction(ChangeActionType changeActionType, List<Task> tasks) {
        super(changeActionType);
        this.tasks = tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeActionType.getValue());
        dest.writeTypedList(tasks);
    }

    public TasksAddedChangeAction(Parcel src) {
        // fromInt maps an unrecognized value to Unknown rather than failing.
        changeActionType = ChangeActionType.fromInt(src.readInt());
        // The list is created before reading because readTypedList fills an existing list.
        tasks = new ArrayList<>();
        src.readTypedList(tasks, Task.CREATOR);
    }

    public TasksAddedChangeAction() { }

    public static final Parcelable.Creator<TasksAddedChangeAction> CREATOR = new Parcelable.Creator<TasksAddedChangeAction>() {
        public TasksAddedChangeAction createFromParcel(Parcel in) {
            return new TasksAddedChangeAction(in);
        }

        public TasksAddedChangeAction[] newArray(int size) {
            return new TasksAddedChangeAction[size];
        }
    };
}
