/*
 * Fills one list row with a patient-created task's title, due time, repetition text, next due date
 * and description. It turns taps on the row's edit icon, its delete icon or the row itself into
 * edit or delete requests that carry the row's adapter position. Rows are reused, so bind writes
 * every text view in every branch and no value from an earlier task is left behind.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public class PatientCreatedTaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Receives the row actions. Positions come from getAdapterPosition at tap time, which
     * RecyclerView reports as NO_POSITION (-1) while a row is being removed or is not yet laid
     * out.
     */
    interface TaskRowActionListener {
        void onEditRequested(int position);
        void onDeleteRequested(int position);
    }

    private final TextView titleView;
    private final TextView timeView;
    private final TextView dateView;
    private final TextView descriptionView;
    private final TextView repetitionView;

    private final TaskRowActionListener listener;
    /**
     * The root view's id is read once, so onClick can tell a tap on the whole row from a tap on
     * one of the icons.
     */
    private final int itemViewId;

    PatientCreatedTaskViewHolder(View itemView, TaskRowActionListener listener) {
        super(itemView);

        this.listener = listener;
        itemViewId = itemView.getId();

        titleView = itemView.findViewById(R.id.pctTitle);
        timeView = itemView.findViewById(R.id.pctTime);
        repetitionView = itemView.findViewById(R.id.pctRepetition);
        dateView = itemView.findViewById(R.id.pctDate);
        descriptionView = itemView.findViewById(R.id.pctDescription);
        // The edit and delete icons are kept only as locals, because after their click listeners
        // are set the holder needs nothing else from them.
        ImageView editView = itemView.findViewById(R.id.pctEdit);
        ImageView deleteView = itemView.findViewById(R.id.pctDelete);

        editView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        // The row and both icons share this holder as their listener, and onClick tells them apart
        // by view id.
        itemView.setOnClickListener(this);
    }

    public void bind(PatientCreatedTask task) {

        titleView.setText(task.getTitle());

        // Without frequency info the time and repetition views are cleared so a recycled row does
        // not keep what it showed before.
        if (task.getFrequencyInfo() != null) {
            timeView.setText(DateUtil.formatDate(ToDoUtils.dateFromSecondsOfDay(task.getFrequencyInfo().getDueTimeInSeconds()), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));

            // A task that occurs only once shows no repetition text.
            if (task.isSingleOccurrence()) {
                repetitionView.setText("");
            } else {
                // The repetition text is built from the whole task and needs the row's context to
                // read resources.
                repetitionView.setText(ToDoUtils.getRecurrenceDescription(itemView.getContext(), task));
            }
        } else {
            timeView.setText("");
            repetitionView.setText("");
        }

        // Empty date means task will not be repeated again
        if (task.getNextDueInstance() != null) {
            // The next due instance is formatted as month, day and year, then inserted into a
            // string resource template.
            dateView.setText(itemView.getContext().getString(R.string.wp_todo_patientcreatedtask_nextduedate, DateUtil.formatDate(task.getNextDueInstance(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        } else {
            // This overload takes the resource id directly, so the finished label is shown without
            // a due date.
            dateView.setText(R.string.wp_todo_patientcreatedtask_done);
        }

        descriptionView.setText(task.getDescription());
    }

    @Override
    public void onClick(View v) {

        // Delete button
        if (v.getId() == R.id.pctDelete) {
            if (listener != null) {
                listener.onDeleteRequested(getAdapterPosition());
            }
        }

        // Editing happens if they click the edit button or the actual cell
        else if (v.getId() == R.id.pctEdit || v.getId() == itemViewId) {
            if (listener != null) {
                // The edit icon and a tap on the cell both go through the same edit path.
                listener.onEditRequested(getAdapterPosition());
            }
        }
    }
}
