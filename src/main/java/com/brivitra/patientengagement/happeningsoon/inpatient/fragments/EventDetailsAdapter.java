/*
 * Shows a task's details as a list of rows: a single header row before details arrive, then up to
 * three optional rows (frequency, description, status) once they do. getItemCount and
 * getItemViewType walk the same conditions in the same order, so a position always maps to the row
 * that exists at that index. setDetails swaps the data and forces a full redraw.
 * onCreateViewHolder turns each type number into its holder, and onBindViewHolder hands each
 * holder the event, details, encounter, theme or action listener it needs.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.TaskListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InpatientTaskDetailsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InpatientTaskStatusViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

class EventDetailsAdapter extends RecyclerView.Adapter {

    private EncounterContext encounterContext;
    private Context context;
    private InpatientEvent event;
    /**
     * Stays null until setDetails is called; whether it is null decides between header-only mode
     * and the detail rows.
     */
    private InpatientTaskEventDetails details;
    /**
     * Passed only to the status row, which reports actions on a provider back through it.
     */
    private EventActionListener listener;

    EventDetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, EventActionListener listener) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each row is painted white here, whatever background the parent view has.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof EventDetailsHeaderViewHolder) {
            ((EventDetailsHeaderViewHolder) holder).bind(event);
        }
        // These checks have no else, so a holder matching several of them receives each matching
        // bind call in turn.
        if (holder instanceof TaskListener) {
            ((TaskListener) holder).onTaskEvent(details, encounterContext);
        }
        if (holder instanceof InpatientTaskDetailsViewHolder) {
            IPETheme ipeTheme = null;

            // Both levels are checked because either can be missing; the theme then stays null and
            // the holder is bound with null.
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                ipeTheme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
            }
            ((InpatientTaskDetailsViewHolder) holder).bind(event, details, ipeTheme);
        }
        if (holder instanceof InpatientTaskStatusViewHolder) {
            ((InpatientTaskStatusViewHolder) holder).bind(details, encounterContext, listener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rowView;
        // These numbers must match those returned by getItemViewType; any value other than 0 to 3
        // ends in IllegalArgumentException.
        if (viewType == 0) {
            rowView = layoutInflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(rowView);
        } else if (viewType == 1) {
            rowView = layoutInflater.inflate(R.layout.event_details_task_description, parent, false);
            return new TaskViewHolder(rowView);
        } else if (viewType == 2) {
            rowView = layoutInflater.inflate(R.layout.event_details_task_status, parent, false);
            return new InpatientTaskStatusViewHolder(rowView);
        } else if (viewType == 3) {
            rowView = layoutInflater.inflate(R.layout.event_details_task_frequency, parent, false);
            return new InpatientTaskDetailsViewHolder(rowView);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    /**
     * Replaces the details and redraws every row; passing null returns the list to the single
     * header row.
     */
    void setDetails(InpatientTaskEventDetails newDetails) {
        details = newDetails;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Only the header row is shown until details are loaded
        if (details == null) {
            return 1;
        }

        // Each present row adds one, and the header is not counted once details exist. Example:
        // frequency text present, comments blank, task not completable but completed by a provider
        // gives 2.
        int currentItemCount = 0;

        // If the task frequency is not blank, add row
        if (!StringUtils.isBlank(details.getFrequencyText(context))) {
            currentItemCount++;
        }

        // If the task description is not blank, add row
        if (!StringUtils.isBlank(details.getComments())) {
            currentItemCount++;
        }

        // If the task has a status to show, add row
        if (details.isCompletable() || (details.getCompletedByProvider() != null)) {
            currentItemCount++;
        }

        return currentItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        /*
        0. Header (no details loaded)
        1. Task description
        2. Task status
        3. Task frequency
        */
        // Default viewType for header of the recycler view.
        int viewType = 0;
        // currentItem counts only the rows that exist, in the fixed order frequency, description,
        // status. Example: blank frequency, non-blank comments, completable task: position 0
        // returns 1 (description) and position 1 returns 2 (status).
        int currentItem = 0;

        if (details != null) {
            if (!StringUtils.isBlank(details.getFrequencyText(context))) {
                if (currentItem == position) {
                    return 3;
                }
                currentItem++;
            }

            if (!StringUtils.isBlank(details.getComments())) {
                if (currentItem == position) {
                    return 1;
                }
                currentItem++;
            }

            // This mirrors the status condition in getItemCount; the two methods must agree or the
            // row count and the row types drift apart.
            if (details.isCompletable()) {
                if (currentItem == position) {
                    return 2;
                }
            } else if (details.getCompletedByProvider() != null && currentItem == position) {
                return 2;
            }
            // Reached only when details exist but the position matches none of the present rows.
            viewType = -1;
        }

        return viewType;
    }
}
