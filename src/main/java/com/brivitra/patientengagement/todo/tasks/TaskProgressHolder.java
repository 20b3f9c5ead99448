package com.brivitra.patientengagement.todo.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/**
 * Holds the views for the task progress bar and handles the progress state
 */
public class TaskProgressHolder extends ToDoCellViewHolder<TaskCountItem> {

    private ArcProgress progressArc;
    private TextView headerText;
    private TextView detailsText;
    private TextView noTasksText;
    private ImageView thumbsUp;

    private LinearLayout thumbContainer;
    private LinearLayout progressContainer;

    public TaskProgressHolder(View itemView) {
        super(itemView);

        thumbContainer = itemView.findViewById(R.id.thumbContainer);

        headerText = itemView.findViewById(R.id.wp_header_text);
        detailsText = itemView.findViewById(R.id.wp_details_text);
        noTasksText = itemView.findViewById(R.id.wp_no_tasks_text);

        thumbsUp = itemView.findViewById(R.id.wp_thumbs_up);

        // The progress container
        progressContainer = itemView.findViewById(R.id.progressContainer);

        TextView progressTitle = itemView.findViewById(R.id.progressTitle);
        progressTitle.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));

        progressArc = itemView.findViewById(R.id.progressArc);
        // Finished stroke and label share the header text colour, and the unfinished track uses
        // the divider colour.
        progressArc.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
        progressArc.setFinishedStrokeColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
        progressArc.setUnfinishedStrokeColor(ToDoThemeUtil.getHeaderDividerColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
        progressArc.setBottomText(itemView.getContext().getString(R.string.wp_todo_complete));
    }

    @Override
    public void bind(TaskCountItem item, final CellConfig config) {
        int totalCount = item.getTotalCount();

        int completedCount = item.getCompletedCount();

        int futureCount = item.getFutureCount();

        // A zero or negative total goes to the no-tasks branch below.
        if (totalCount > 0) {
            noTasksText.setVisibility(View.GONE);

            // Equality means nothing is left to do today, so the arc is replaced by the thumbs-up
            // messages.
            if (completedCount == totalCount) {
                progressContainer.setVisibility(View.GONE);
                thumbContainer.setVisibility(View.VISIBLE);

                thumbsUp.setVisibility(View.VISIBLE);

                headerText.setVisibility(View.VISIBLE);
                detailsText.setVisibility(View.VISIBLE);

                // Remaining future tasks choose the "nice work" wording; with none left, the
                // "thanks, no more tasks" wording is used.
                if (futureCount != 0) {
                    headerText.setText(R.string.wp_todo_nice_work);
                    detailsText.setText(R.string.wp_todo_tasks_completed);
                } else {
                    headerText.setText(R.string.wp_todo_thanks);
                    detailsText.setText(R.string.wp_todo_no_more_tasks);
                }
            } else {
                progressContainer.setVisibility(View.VISIBLE);
                // Rounded before the int cast, so 66.6 becomes 67 rather than being truncated to
                // 66. The same value feeds both the arc and its accessibility text.
                final float percent = Math.round(config.getProgressPercent());

                progressArc.setProgress((int) percent);
                thumbContainer.setVisibility(View.GONE);

                // Gives screen readers the percentage, for example "67", since the arc itself has
                // no readable text.
                final String desc = (itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf((int) percent)));
                progressArc.setContentDescription(desc);
            }
        } else {
            // Both containers are hidden, so only the no-tasks text is visible.
            progressContainer.setVisibility(View.GONE);
            thumbContainer.setVisibility(View.GONE);
            noTasksText.setVisibility(View.VISIBLE);
            noTasksText.setText(R.string.wp_todo_no_tasks_today);
        }
        // Colours are set on every bind because a recycled holder may be bound again after the
        // time of day changes.
        headerText.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
        detailsText.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
        noTasksText.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));

        // The thumb is tinted even when hidden, so it already has the right colour when a later
        // bind shows it.
        UiUtil.tintDrawable(thumbsUp.getDrawable(), ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
    }
}
