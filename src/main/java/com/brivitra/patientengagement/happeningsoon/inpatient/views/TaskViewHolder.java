/*
 * Fills a task row's label with the task's comments when the TaskListener callback onTaskEvent
 * fires.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.TaskListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

public class TaskViewHolder extends RecyclerView.ViewHolder implements TaskListener
{
    private TextView labelView;
    private View rootView;

    public TaskViewHolder(View v)
    {
        super(v);

        this.rootView = v;

        this.findViews();
    }

    private void findViews()
    {
        this.labelView = this.rootView.findViewById(R.id.event_details_task_label);
    }

    /**
     * task must be non-null, since getComments is called on it directly. A null comments value
     * shows as empty text, because TextView.setText treats null as empty.
     */
    @Override
    public void onTaskEvent(InpatientTaskEventDetails task, EncounterContext encounterContext)
    {
        this.labelView.setText(task.getComments());
    }
}
