/*
 * Fills the shared change action row for one task. The icon is chosen from the task's document
 * type, the title is the task's own title and no detail text is given.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;

/**
 * Class for displaying the tasks on the ToDo Task Detail page.
 */

public class TaskChangeView extends ChangeActionView<Task> {

    public TaskChangeView(@NonNull Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(@NonNull Context context, Task task) {
        // Education, appointment, questionnaire, flowsheet and MAR tasks each get their own icon.
        // Every other document type gets the general task icon.
        switch (task.getDocType()) {
            case EDUCATION:
                return context.getDrawable(R.drawable.wp_icon_education_task);
            case APPOINTMENT:
                return context.getDrawable(R.drawable.wp_icon_appointment_task);
            case QUESTIONNAIRE:
                return context.getDrawable(R.drawable.wp_icon_questionnaire);
            case FLOWSHEET:
                return context.getDrawable(R.drawable.wp_icon_flowsheet_task);
            case MAR:
                return context.getDrawable(R.drawable.wp_icon_med_task);
            default:
                return context.getDrawable(R.drawable.wp_icon_general_task);
        }
    }

    @Override
    public String getTitle(@NonNull Context context, Task task) {
        return task.getTitle();
    }

    @Override
    public String getDetailText(@NonNull Context context, Task task) {
        // A task row carries only its icon and title, so there is no detail text.
        return null;
    }
}
