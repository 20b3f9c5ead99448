/*
 * Fills one change action row that sums up every tasks added action of a change together. It uses
 * the general task icon, a fixed title, and a detail text with one formatted line per added task.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;

import java.util.List;

/**
 * Class for displaying the tasks added actions of a ToDo change.
 */
public class TasksAddedChangeView extends ChangeActionView<List<TasksAddedChangeAction>> {

    public TasksAddedChangeView(@NonNull Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(@NonNull Context context, List<TasksAddedChangeAction> changeAction) {
        return context.getDrawable(R.drawable.wp_icon_general_task);
    }

    @Override
    public String getTitle(@NonNull Context context, List<TasksAddedChangeAction> changeAction) {
        return context.getResources().getString(R.string.wp_todo_change_task_added_title);
    }

    @Override
    public String getDetailText(@NonNull Context context, List<TasksAddedChangeAction> changeActions) {
        StringBuilder toR = new StringBuilder();
        // Walks each action and then each of its tasks, so tasks from all actions are flattened
        // into one text in list order.
        for (int i = 0; i < changeActions.size(); i++) {
            for (int j = 0; j < changeActions.get(i).getTasks().size(); j++) {
                // A newline goes before every line but the first. For example, two actions holding
                // one and two tasks yield three lines with no trailing newline.
                if (toR.length() > 0) {
                    toR.append("\n");
                }
                String taskName = changeActions.get(i).getTasks().get(j).getTitle();
                toR.append(context.getResources().getString(R.string.wp_todo_change_task_added_detail, taskName));
            }
        }
        // With no tasks at all, the result is an empty string rather than null.
        return toR.toString();
    }
}
