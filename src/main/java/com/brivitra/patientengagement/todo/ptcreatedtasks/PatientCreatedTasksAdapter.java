/*
 * Supplies patient-created tasks to a RecyclerView. It inflates one cell per holder and passes
 * itself as that holder's row listener. It binds tasks by position and forwards each edit or
 * delete request to the screen-level listener as onTaskSelected or onTaskDeleteRequested. The list
 * is null until setTasks is called, and getItemCount reports 0 until then. setTasks replaces the
 * whole list and redraws everything, while removeTask drops one entry in place and animates only
 * that removal.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

public class PatientCreatedTasksAdapter extends RecyclerView.Adapter<PatientCreatedTaskViewHolder> implements PatientCreatedTaskViewHolder.TaskRowActionListener {

    // Callback interface for receiving task row events
    interface PatientCreatedTaskActionListener {
        void onTaskSelected(int position);
        void onTaskDeleteRequested(int position);
    }

    /**
     * This stays null until the first setTasks, which lets hasTasks tell "not loaded yet" from
     * "loaded but empty". The list is held by reference, so removeTask edits the caller's list.
     */
    private List<PatientCreatedTask> tasks;
    private final PatientCreatedTaskActionListener listener;

    PatientCreatedTasksAdapter(PatientCreatedTaskActionListener listener) {
        this.listener = listener;
    }

    /**
     * Expects a list to be set and the position to be in range. It removes the entry from the list
     * first and then notifies, so only that row animates out.
     */
    public void removeTask(int position) {
        tasks.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A position outside the list, such as -1 or size(), gives null instead of throwing.
     */
    public PatientCreatedTask getTask(int position) {

        if (position < 0 || position >= tasks.size()) {
            return null;
        }

        return tasks.get(position);
    }

    /**
     * True once any list has been set, even an empty one.
     */
    public boolean hasTasks() {
        return tasks != null;
    }

    @Override
    public void onBindViewHolder(PatientCreatedTaskViewHolder holder, int position) {

        // Skips binding when no list is set or the position is outside the current list.
        if (tasks == null || position < 0 || position >= tasks.size()) {
            return;
        }

        PatientCreatedTask task = tasks.get(position);
        holder.bind(task);
    }

    @Override
    public PatientCreatedTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_pct_cell, parent, false);
        return new PatientCreatedTaskViewHolder(cell, this);
    }

    @Override
    public int getItemCount() {

        if (tasks != null) {
            return tasks.size();
        }

        return 0;
    }

    public void setTasks(List<PatientCreatedTask> tasksIn) {
        tasks = tasksIn;
        notifyDataSetChanged();
    }

    /**
     * An edit request from the row, whether from the edit icon or a tap on the cell, is reported
     * to the screen as a selection.
     */
    @Override
    public void onEditRequested(int position) {
        if (listener != null) {
            listener.onTaskSelected(position);
        }
    }

    @Override
    public void onDeleteRequested(int position) {
        if (listener != null) {
            listener.onTaskDeleteRequested(position);
        }
    }
}
