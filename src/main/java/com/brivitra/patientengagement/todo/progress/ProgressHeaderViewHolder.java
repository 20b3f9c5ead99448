/*
 * Drives the progress page header: a segmented control for choosing among the three ranges and an
 * arc showing overall completion as a percentage. Colors come from the theme for the current time
 * of day. bindProgress reacts only to OVERALL entries and passes them to applyArcProgress. Segment
 * taps go to the handler supplied through setSelectionHandler. setSelectedRange uses the range's
 * value as the segment index, so the segment order in setUpSegments must match those values.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

import java.util.ArrayList;

/**
 * View holder for the header of the progress page.
 */
public class ProgressHeaderViewHolder extends ProgressViewHolder<TaskTypeProgress> {

    private SegmentedControl segmentedControl;
    private ArcProgress arcProgress;
    /**
     * Latest overall entry shown on the arc.
     */
    private TaskTypeProgress overallProgress;

    public ProgressHeaderViewHolder(View headerView, Context context, ViewGroup parent) {
        super(headerView);

        segmentedControl = headerView.findViewById(R.id.wp_header_segmented_control_id);
        // setUpSegments reads colors through itemView, which super(headerView) has just set.
        setUpSegments(context);
        arcProgress = headerView.findViewById(R.id.wp_todo_progress_header_arc);

        arcProgress.setTextColor(ToDoThemeUtil.getHeaderTextColor(headerView.getContext(),
          ToDoThemeUtil.getTimeOfDay()));
        arcProgress.setFinishedStrokeColor(ToDoThemeUtil.getHeaderTextColor(headerView.getContext(),
          ToDoThemeUtil.getTimeOfDay()));
        arcProgress.setUnfinishedStrokeColor(ToDoThemeUtil.getHeaderDividerColor(headerView.getContext(),
          ToDoThemeUtil.getTimeOfDay()));
        arcProgress.setBottomText(headerView.getContext().getString(R.string.wp_todo_complete));
    }

    /**
     * The three segments are added in the order week, month, three months; their index positions
     * are what setSelection and the handler use.
     */
    private void setUpSegments(Context context) {
        segmentedControl.setTintColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(),
          ToDoThemeUtil.getTimeOfDay()));
        segmentedControl.setOffColor(ToDoThemeUtil.getBackgroundColor(itemView.getContext(),
          ToDoThemeUtil.getTimeOfDay()));
        ArrayList<String> segments = new ArrayList<>();
        segments.add(context.getString(R.string.wp_todo_progress_range_last_week));
        segments.add(context.getString(R.string.wp_todo_progress_range_last_month));
        segments.add(context.getString(R.string.wp_todo_progress_range_last_three_months));

        segmentedControl.setSegments(segments);
    }

    /**
     * getProgress is scaled by 100 and rounded to a whole percent, so 0.456 becomes 45.6 and then
     * 46. The same number feeds the accessibility text.
     */
    private void applyArcProgress(TaskTypeProgress taskTypeProgress) {
        if (taskTypeProgress.getContentType() == Task.TaskDocType.OVERALL) {
            overallProgress = taskTypeProgress;
            int progress = Math.round(overallProgress.getProgress() * 100.0f);
            arcProgress.setProgress(progress);

            String accessibilityLabel = itemView.getContext()
                    .getString(R.string.wp_todo_progressArc_accessibilityText,
                            String.valueOf(progress));
            arcProgress.setContentDescription(accessibilityLabel);
        } else {
            // For any non-OVERALL entry the arc is reset to the progress of a freshly constructed
            // OVERALL entry, truncated to int.
            overallProgress = new TaskTypeProgress(Task.TaskDocType.OVERALL);
            arcProgress.setProgress((int) overallProgress.getProgress());
        }
    }

    @Override
    public void bindProgress(TaskTypeProgress contentObject) {
        // Entries of other doc types are ignored, and the arc keeps its previous value.
        if (contentObject.getContentType() == Task.TaskDocType.OVERALL) {
            overallProgress = null;
            overallProgress = contentObject;
            applyArcProgress(contentObject);
        }
    }

    /**
     * Lets the caller block segment changes, for example while data for a range is not yet
     * available.
     */
    public void setSegmentTouchEnabled(boolean enabled) {
        if (enabled) {
            segmentedControl.enableTouch();
        } else {
            segmentedControl.disableTouch();
        }
    }

    public void setSelectionHandler(SegmentedControl.SegmentListener handler) {
        segmentedControl.setHandler(handler);
    }

    public void setSelectedRange(ToDoProgressDisplayFragment.ProgressRange range) {
        segmentedControl.setSelection(range.getValue());
    }
}
