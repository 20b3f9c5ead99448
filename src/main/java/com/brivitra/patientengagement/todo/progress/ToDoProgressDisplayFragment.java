/*
 * Shows task-completion progress for a chosen time range as a themed list, with header animation
 * and footer art picked by time of day. Data comes from the parent fragment, which must implement
 * ProgressDataSource. Range changes arrive through onSegmentSelected, and load results through
 * onDataLoaded or onLoadFailed. Each of these updates the rows only when its range matches the one
 * shown. The fragment is also the adapter's TaskCountProvider and, through SegmentListener, the
 * header's selection handler.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.response.TaskProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

public class ToDoProgressDisplayFragment extends Fragment implements SegmentedControl.SegmentListener, ToDoProgressAdapter.TaskCountProvider {

    /**
     * Off by default; setShowToasts controls whether load failures and empty results show toasts.
     */
    private boolean showToasts = false;

    public enum ProgressRange {
        UNKNOWN(-1), LAST_WEEK(0), LAST_MONTH(1), LAST_THREE_MONTHS(2);

        private final int value;

        ProgressRange(int value) {
            this.value = value;
        }

        /**
         * Each span is one less than its nominal length: LAST_WEEK gives 6, LAST_MONTH 29 and
         * LAST_THREE_MONTHS 89; UNKNOWN gives 0.
         */
        public int getDaysForProgressRange(){
            int days = 0;
            switch (this){
                case LAST_WEEK:
                    days = 6;
                    break;
                case LAST_MONTH:
                    days = 29;
                    break;
                case LAST_THREE_MONTHS:
                    days = 89;
                    break;
            }

            return days;
        }

        /**
         * Maps a segment index to a range. For example, 1 gives LAST_MONTH and -1 gives UNKNOWN,
         * while an unmatched value such as 5 falls back to LAST_WEEK.
         */
        public static ProgressRange fromInt(int intVersion) {
            for (ProgressRange range : ProgressRange.values()) {
                if (range.getValue() == intVersion) {
                    return range;
                }
            }

            return LAST_WEEK;
        }

        /**
         * Inverse of getDaysForProgressRange: 29 gives LAST_MONTH, 0 gives UNKNOWN because
         * UNKNOWN's span is 0, and 30 matches nothing and also gives UNKNOWN.
         */
        public static ProgressRange fromNumDays(int numDays) {
            for (ProgressRange range : ProgressRange.values()) {
               if (range.getDaysForProgressRange() == numDays) {
                    return range;
                }
            }

            return UNKNOWN;
        }

        public int getValue(){ return value; }
    }

    /**
     * The range currently shown; load callbacks for other ranges leave the rows untouched.
     */
    private ProgressRange progressRange;
    /**
     * The parent fragment, cast and stored in onAttach.
     */
    private ProgressDataSource dataSource;


    private ToDoProgressAdapter progressAdapter;
    private GifView headerAnimation;







    /**
     * The range goes into a field, not the arguments bundle, so the bundle carries only the
     * patient context; onCreateView falls back to LAST_WEEK when the field is null.
     */
    public static ToDoProgressDisplayFragment newInstance(PatientContext patientContext)
    {
        ToDoProgressDisplayFragment newFragment = new ToDoProgressDisplayFragment();
        newFragment.progressRange = ProgressRange.LAST_WEEK;

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        newFragment.setArguments(args);

        return newFragment;
    }


    public interface ProgressDataSource{
        TaskProgressResponse getProgressResponse(ToDoProgressDisplayFragment.ProgressRange range);
        void loadData();
        int getTaskCountForType(Task.TaskDocType taskDocType);

        /** gets the message to inform the patient about when changing to the specified progress range
         * (may return null) */
        String getProgressMessage(ToDoProgressDisplayFragment.ProgressRange range);

        /**
         * onResume checks this after loadData to decide whether to show cached data at once or
         * mark the header as refreshing.
         */
        boolean isDataReady();
    }


    @Override
    public void onSegmentSelected(int index) {
        // For example, index 2 selects LAST_THREE_MONTHS; the selection changes which range later
        // load callbacks are allowed to update.
        progressRange = ProgressRange.fromInt(index);

        TaskProgressResponse newProgress = dataSource.getProgressResponse(progressRange);

        // A missing cached response or progress list shows empty defaults instead of leaving the
        // previous range's rows on screen.
        if (newProgress == null || newProgress.getProgressList() == null){
            progressAdapter.populateDefaults();
        } else {
            progressAdapter.updateProgress(newProgress);
        }

        String rangeMessage = dataSource.getProgressMessage(progressRange);
        if (rangeMessage != null){
            ToastUtil.makeToast(getContext(), rangeMessage, 3).show();
        }
    }

    @Override
    public int getTaskCount(Task.TaskDocType taskDocType) {
        if (taskDocType == Task.TaskDocType.GENERIC) {
            // Tasks from Task and Link Doc Types are combined here in order to show tasks from both doc types in the same cell (General category)
            return (dataSource.getTaskCountForType(Task.TaskDocType.GENERIC)
                    + dataSource.getTaskCountForType(Task.TaskDocType.LINK));
        }
        return dataSource.getTaskCountForType(taskDocType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerAnimation = view.findViewById(R.id.headerProgressBaseAnimation);
        // Preloads the time-of-day animation before playing it, using the same resource for both
        // calls.
        headerAnimation.preload(new int[] { ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay())});
        headerAnimation.play(ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay()), -1);

        ImageView footer = view.findViewById(R.id.footerProgressImage);
        // The footer drawable is set only when the theme returns a nonzero resource id for the
        // current time of day.
        if (ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getTimeOfDay()) != 0)
            footer.setImageDrawable(getContext().getDrawable(ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getTimeOfDay())));

        RecyclerView mainRecycler = view.findViewById(R.id.wp_todo_progress_recycler_view);
        mainRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Lets the recycled pool keep up to 10 spare cell holders.
        mainRecycler.getRecycledViewPool().setMaxRecycledViews(ToDoProgressAdapter.ToDoProgressViewType.TO_DO_PROGRESS_CELL.getValue(), 10);
        // Attached here because onCreateView, which runs first, creates the adapter.
        mainRecycler.setAdapter(progressAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parent = getParentFragment();

        // Fails fast with IllegalArgumentException unless the parent fragment implements
        // ProgressDataSource.
        if (!(parent instanceof ProgressDataSource)){
            throw new IllegalArgumentException(parent.toString() + " must implement " + ProgressDataSource.class.getName());
        }

        dataSource = (ProgressDataSource)parent;

        System.runFinalization();
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_progress_fragment, container, false);
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));

        // A fresh adapter is created each time the view is built, so header and row state start
        // over with the view.
        progressAdapter = new ToDoProgressAdapter();

        if (progressRange == null){
            progressRange = ProgressRange.LAST_WEEK;
        }

        // Shows cached data for the current range if the source already has it; otherwise shows
        // empty defaults.
        if (dataSource != null && dataSource.getProgressResponse(progressRange) != null) {
            progressAdapter.updateProgress(dataSource.getProgressResponse(progressRange));
        } else {
            progressAdapter.populateDefaults();
        }

        // Set before the view is returned, so the provider is in place before onViewCreated
        // attaches the adapter and cells bind.
        progressAdapter.setTaskCountProvider(this);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerAnimation != null) {
            // Releases the header animation together with the view that hosts it.
            headerAnimation.release();
        }

        System.runFinalization();
        System.gc();
    }

    /**
     * Notifies the Progress data source to reload data to determine if there are changes since we last had focus.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The range is pushed to the header only once a header holder exists to receive it.
        if (progressAdapter != null && progressAdapter.hasHeader()) {
            progressAdapter.setRange(progressRange);
        }
        // Asks for a reload on every resume; results arrive later through onDataLoaded or
        // onLoadFailed.
        dataSource.loadData();

        if (dataSource.isDataReady()) {
            progressAdapter.updateProgress(dataSource.getProgressResponse(progressRange));
            // Passes false after updating from ready data, as onLoadFailed and onDataLoaded do
            // once a refresh round is done, so the range selector takes touches again.
            progressAdapter.setRefreshing(false);
        } else {
            if (progressAdapter != null) {
                // Marking the adapter as refreshing locks the range selector until a load callback
                // releases it.
                progressAdapter.setRefreshing(true);
            }
        }
    }

    public void onLoadFailed (boolean isRefresh, ToDoProgressDisplayFragment.ProgressRange range){
        // Falls back to defaults only when the failure is for the range being shown.
        if (range == this.progressRange){
            // fall back to the default items.
            progressAdapter.populateDefaults();

            if(showToasts) {
                ToastUtil.makeToast(getContext(), getString(R.string.wp_todo_progress_error_loading_task_data),
                        3).show();
            }
        }

        // Touches are re-enabled after any failed refresh, whichever range it was for.
        if (isRefresh) {
            progressAdapter.setRefreshing(false);
        }
    }

    public void onDataLoaded (boolean isRefresh, ProgressRange range){

        // Results for a range other than the current one do not update the rows.
        if (progressRange == range) {

            TaskProgressResponse taskProgressResponse = dataSource.getProgressResponse(range);

            if (taskProgressResponse.getProgressList().isEmpty()) {
                // In this case we have no data about the specified task types. The best thing that we
                // can do in this case will be to fall back and display dummy data, at least then
                // we have the expected items.
                progressAdapter.populateDefaults();

                if(showToasts) {
                    ToastUtil.makeToast(getContext(), getString(R.string.wp_todo_progress_no_task_data_found),
                            3).show();
                }
                return;
            } else {
                progressAdapter.updateProgress(taskProgressResponse);
            }
        }

        // Ends a refresh round by re-enabling the header's segment touches.
        if (isRefresh) {
            progressAdapter.setRefreshing(false);
        }
    }

    /**
     * Configure whether or not the fragment should show error toasts when it fails to load data.
     * @param shouldShow
     */
    public void setShowToasts(boolean shouldShow){
        showToasts = shouldShow;
    }
}
