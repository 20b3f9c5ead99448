/*
 * Feeds a RecyclerView with progress rows in a fixed order: OVERALL, drawn as a header, then
 * GENERIC, EDUCATION, MAR, QUESTIONNAIRE, FLOWSHEET and APPOINTMENT cells. Rows come from a
 * TaskProgressResponse or from empty defaults when none is available. A TaskCountProvider supplies
 * each cell's due-today count. If that provider also implements SegmentedControl.SegmentListener,
 * it receives the header's range selections. The bound header holder is remembered so refresh
 * state and range can be pushed to it later.
 */
package com.brivitra.patientengagement.todo.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.models.response.TaskProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

public class ToDoProgressAdapter extends RecyclerView.Adapter<ProgressViewHolder> {


    /**
     * Position 0 holds OVERALL, which getItemViewType maps to the header view type.
     */
    private List<TaskTypeProgress> progressItems;
    /**
     * Must be set before the first cell binds, because onBindViewHolder queries it for every cell
     * row.
     */
    private TaskCountProvider listener;
    /**
     * Set only once a header holder has been bound; it stays null until then.
     */
    private ProgressHeaderViewHolder header;

    /**
     * Filling the defaults here gives the list its seven rows before any data arrives.
     */
    public ToDoProgressAdapter(){
        super();
        progressItems = new ArrayList<>();
        populateDefaults();
    }

    public boolean hasHeader(){
        return header != null;
    }

    public interface TaskCountProvider{
        int getTaskCount(Task.TaskDocType taskDocType);
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        TaskTypeProgress item = progressItems.get(position);

        holder.bindProgress(item);

        // Only cell rows get a title, watermark and due-today count; the header row receives
        // progress alone.
        if (holder instanceof ProgressCellViewHolder) {
            ((ProgressCellViewHolder) holder).bindTitle(item);
            ((ProgressCellViewHolder) holder).setWatermark(TaskInstance.getWatermark(item.getContentType()));
            ((ProgressCellViewHolder) holder).setTasksDueToday(listener.getTaskCount(item.getContentType()));
        } else if (holder instanceof ProgressHeaderViewHolder){
            // Captured here so setRefreshing and setRange can reach the header after binding.
            header = (ProgressHeaderViewHolder)holder;
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only HEADER and TO_DO_PROGRESS_CELL create a holder in the switch below.
        ToDoProgressViewType headerViewType = ToDoProgressViewType.fromInt(viewType);
        ProgressViewHolder progressViewHolder = null;
        switch (headerViewType) {
            case HEADER:

                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_header_view, parent, false);

                ProgressHeaderViewHolder headerViewHolder = new ProgressHeaderViewHolder(header, parent.getContext(), parent);
                // The provider doubles as the header's segment handler only if it implements
                // SegmentListener.
                if (listener instanceof SegmentedControl.SegmentListener) {
                    headerViewHolder.setSelectionHandler((SegmentedControl.SegmentListener) listener);
                }
                progressViewHolder = headerViewHolder;
                break;
            case TO_DO_PROGRESS_CELL:

                View summaryCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_cell_view, parent, false);
                progressViewHolder = new ProgressCellViewHolder(summaryCell);
                break;
        }

        return progressViewHolder;
    }

    /**
     * Rebuilds the rows in the same order as populateDefaults using getProgressFor, which yields
     * an empty progress item for any type the response lacks. A null response or list leaves the
     * current rows as they are but still redraws.
     */
    public void updateProgress (TaskProgressResponse response){
        // have our adapter update its current items

        if (response != null && response.getProgressList() != null){

            progressItems.clear();

            progressItems.add(response.getProgressFor(Task.TaskDocType.OVERALL));
            progressItems.add(response.getProgressFor(Task.TaskDocType.GENERIC));
            progressItems.add(response.getProgressFor(Task.TaskDocType.EDUCATION));
            progressItems.add(response.getProgressFor(Task.TaskDocType.MAR));
            progressItems.add(response.getProgressFor(Task.TaskDocType.QUESTIONNAIRE));
            progressItems.add(response.getProgressFor(Task.TaskDocType.FLOWSHEET));
            progressItems.add(response.getProgressFor(Task.TaskDocType.APPOINTMENT));
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces every row with an empty TaskTypeProgress for its type, keeping the same order and
     * count as updateProgress.
     */
    public void populateDefaults(){
        progressItems.clear();

        progressItems.add(new TaskTypeProgress(Task.TaskDocType.OVERALL));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.GENERIC));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.EDUCATION));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.MAR));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.QUESTIONNAIRE));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.FLOWSHEET));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.APPOINTMENT));

        notifyDataSetChanged();
    }

    /**
     * Disables the header's segment touches while refreshing and enables them otherwise; does
     * nothing before a header is bound.
     */
    public void setRefreshing(boolean isRefreshing){
        if (header != null) {
            header.setSegmentTouchEnabled(!isRefreshing);
        }
    }

    public void setTaskCountProvider(TaskCountProvider listener) {
        this.listener = listener;
    }

    /**
     * The fragment calls this only after hasHeader returns true.
     */
    public void setRange(ToDoProgressDisplayFragment.ProgressRange range) {
        header.setSelectedRange(range);
    }


    @Override
    public int getItemCount() {
        return progressItems.size();
    }

    /**
     * Integer codes handed through RecyclerView view types; fromInt maps them back, returning
     * UNKNOWN for any code not listed.
     */
    public enum ToDoProgressViewType {
        UNKNOWN(0), HEADER(1), TO_DO_PROGRESS_CELL(2);

        private final int value;

        ToDoProgressViewType(int value){
            this.value = value;
        }

        public static ToDoProgressViewType fromInt(int formatAsInt){
            for (ToDoProgressViewType vt: ToDoProgressViewType.values()){
                if (vt.getValue() == formatAsInt){
                    return vt;
                }
            }

            return UNKNOWN;
        }

        public int getValue(){
            return value;
        }
    }

    @Override
    public int getItemViewType(int position) {

        switch (progressItems.get(position).getContentType()) {
            case OVERALL:
                return ToDoProgressViewType.HEADER.getValue();
            case GENERIC:
            case MAR:
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
            case APPOINTMENT:
                return ToDoProgressViewType.TO_DO_PROGRESS_CELL.getValue();
            default:
                return ToDoProgressViewType.UNKNOWN.getValue();
        }
    }
}
