/*
 * Shows one medication bucket for a single day: a header with the period and date, a RecyclerView
 * of the bucket's tasks, and a "mark all" button. The parent fragment must implement
 * MedsBucketTaskHost. onAttach captures it, and onCreateView reads the bucket task and cell config
 * from it before building the header and list. Adapter data changes come back through
 * onDataChanged, which asks the host to publish its result and refreshes the button. Visible tasks
 * are reported to the host when scrolling settles and when the list first becomes visible, through
 * a global layout listener that onDestroyView removes.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * Hosts a list of tasks for a single bucket and single day.
 */
public class MedsBucketTaskFragment extends Fragment implements ToDoRecycleAdapter.ToDoDataChangeListener {

    /**
     * Created in setupRecyclerView with the host's CellConfig as its task model; it reports
     * changes back through onDataChanged.
     */
    private ToDoRecycleAdapter adapter;
    /**
     * Set in onAttach from the parent fragment; it stays null before that.
     */
    private MedsBucketTaskHost host;
    private RecyclerView recyclerView;
    private BottomButton markAllButton;
    /**
     * Kept in a field so onDestroyView can unregister the same instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Hands the whole action to the adapter; updateMarkAllButton decides whether the button is
     * visible and which count it shows.
     */
    private View.OnClickListener markAllClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            adapter.completeMarTasks();
        }
    };

    /**
     * The framework recreates fragments through this no-argument constructor, so callers use
     * newInstance to supply the arguments bundle.
     */
    public MedsBucketTaskFragment() {

    }

    /**
     * Returns null when there are no arguments or the key is absent; the key is the one written by
     * newInstance.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * The title is built from the label of the bucket's notification group, and the subtitle from
     * its date in short month-date-year form. Both are colored by time of day. It needs a host
     * with a bucket task, which onCreateView checks first.
     */
    private void bindHeader(View rootView) {
        TextView bucketName = rootView.findViewById(R.id.wp_meds_bucket_name);
        TextView bucketDetail = rootView.findViewById(R.id.wp_meds_bucket_date);

        String medPeriod = ToDoUtils.getNotificationGroupLabel(host.getMedsBucketTask().getNotificationGroup(), getContext());
        String headerTitle = getString(R.string.wp_todo_medscoach_medication_title, medPeriod);

        String dateDescription = DateUtil.formatDate(host.getMedsBucketTask().getDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR);
        String headerDetail = getString(R.string.wp_todo_medscoach_medication_subtitle_date, dateDescription);

        bucketName.setText(headerTitle);
        bucketDetail.setText(headerDetail);

        bucketName.setTextColor(ToDoThemeUtil.getHeaderTextColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
        bucketDetail.setTextColor(ToDoThemeUtil.getHeaderTextColor(getContext(), ToDoThemeUtil.getTimeOfDay()));

    }


    /**
     * Creates a task type specific instance of the bucket fragment
     *
     * @param patientContext     patient context
     * @param showFutureTasks    whether or not to show future tasks
     * @return Configured fragment
     */
    public static MedsBucketTaskFragment newInstance(PatientContext patientContext, boolean showFutureTasks) {
        // Values go into the arguments bundle rather than fields so they survive the framework
        // recreating the fragment.
        MedsBucketTaskFragment fragment = new MedsBucketTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture", showFutureTasks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Report the tasks in the RecyclerView that are visible on the screen to the host
     */
    private void reportVisibleTasks(RecyclerView recyclerView) {
        List<TaskInstance> visibleTasks = ToDoUtils.getVisibleTaskInstances(recyclerView);
        // A null or empty result is not forwarded, so the host is only called with at least one
        // task.
        if (visibleTasks != null && visibleTasks.size() > 0) {
            host.onTasksViewed(visibleTasks);
        }
    }

    /**
     * Hides the button when the patient context does not allow acting on assigned tasks, or when
     * there is no host or bucket task, nothing open, the bucket is finished, or no open incomplete
     * task remains. Otherwise the label shows countIncomplete(true); for example, a result of 3 is
     * formatted into the string as "3".
     */
    private void updateMarkAllButton() {
        if (!ToDoUtils.canPerformAssignedTasksAction(getPatientContext())) {
            markAllButton.setVisibility(View.GONE);
            return;
        }

        if (host == null || host.getMedsBucketTask() == null || !host.getMedsBucketTask().hasOpen() || host.getMedsBucketTask().isFinished() ||
                host.getMedsBucketTask().countOpenIncomplete() <= 0) {
            markAllButton.setVisibility(View.GONE);
            return;
        }

        // This count can differ from countOpenIncomplete, which is used only as the gate above.
        int unsnoozedOpenActions = host.getMedsBucketTask().countIncomplete(true);

        markAllButton.setText(getString(R.string.wp_todo_medscoach_marknumtaken_button, String.valueOf(unsnoozedOpenActions)));

        markAllButton.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView(View rootView) {
        // Setup, assign, and style RecyclerView to display tasks
        recyclerView = rootView.findViewById(R.id.wp_meds_bucket_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Defaults to false when the fragment has no arguments.
        boolean showFutureTasks = getArguments() != null ?
                getArguments().getBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture") : false;

        // Pass ToDoRecycleAdapter model to adapt for RecyclerView
        adapter = new ToDoRecycleAdapter(null, this, getPatientContext(), true, host.getMedsBucketTask().isToday(), showFutureTasks, false, false);
        adapter.setChangeListener(this);
        // The adapter's rows come from the host's CellConfig, so the host must already hold it;
        // onCreateView checks this before calling here.
        adapter.setTaskModel(host.getTaskBucket());

        recyclerView.setAdapter(adapter);

        // Set a listener on the mark all button to call an adapter method to set progress on all the tasks.
        markAllButton = rootView.findViewById(R.id.wp_meds_bucket_markallastaken_button);
        markAllButton.setOnClickListener(markAllClickListener);

        markAllButton.setRecyclerView(recyclerView);
        // Only the IDLE state triggers a report, so tasks are reported once scrolling stops, not
        // on every scrolled frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        reportVisibleTasks(MedsBucketTaskFragment.this.recyclerView);
                        break;
                }
            }
        });

        // Starting the tag as INVISIBLE makes the first layout count as a change to visible.
        recyclerView.setTag(View.INVISIBLE);
        // The tag holds the visibility seen at the previous layout. Starting from INVISIBLE, the
        // first layout with the list VISIBLE reports and sets the tag to VISIBLE. Later layouts
        // report nothing until the list is hidden and shown again.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The cast to Integer holds because the tag is only ever set to a visibility
                // constant.
                if (recyclerView.getVisibility() == View.VISIBLE && (Integer) recyclerView.getTag() != View.VISIBLE) {
                    reportVisibleTasks(MedsBucketTaskFragment.this.recyclerView);
                }
                recyclerView.setTag(recyclerView.getVisibility());
            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Making the list visible lets the layout listener report the first screen of tasks.
        recyclerView.setVisibility(View.VISIBLE);
        // Runs after the adapter and button are wired, so the first label reflects the loaded
        // bucket.
        updateMarkAllButton();
    }

    // ToDoRecycleAdapter.ToDoDataChangeListener
    @Override
    public void onDataChanged() {
        // The result is published only when a bucket task exists, but the button is refreshed
        // either way.
        if (host.getMedsBucketTask() != null) {
            host.publishResult();
        }
        updateMarkAllButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be the parent fragment, not the activity. Any other parent fails
        // attachment with a ClassCastException.
        Fragment parent = getParentFragment();
        if (parent instanceof MedsBucketTaskHost) {
            host = (MedsBucketTaskHost) parent;
        } else {
            throw new ClassCastException(parent.toString() + " must implement " + MedsBucketTaskHost.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_medsbuckettask_fragment, container, false);
        rootView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
        // Returns no view when the host lacks its data, so neither the header nor the list is set
        // up.
        if (host == null || host.getMedsBucketTask() == null || host.getTaskBucket() == null) {
            return null;
        }
        bindHeader(rootView);
        setupRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Calling a ViewTreeObserver that is no longer alive throws IllegalStateException, hence
        // the isAlive check before removal.
        if (recyclerView != null && layoutListener != null) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        // Cleared so a later view builds and registers a fresh listener.
        layoutListener = null;
        super.onDestroyView();
    }

    /**
     * The host uses this tag to find an existing instance before creating a new one.
     */
    public static String getFragmentTag() {
        return "ToDo.tasks.MedsBucketTaskFragment";
    }

    /**
     * Provides a protocol for the containing fragment/activity to satisfy functions required by {@link MedsBucketTaskFragment}
     */
    @SuppressWarnings("WeakerAccess")
    interface MedsBucketTaskHost {

        /**
         * Stores the current task as the host's result
         */
        void publishResult();

        /**
         * Supplies the cell configuration that the child passes to its adapter as the task model.
         */
        CellConfig getTaskBucket();

        /**
         * Get the MedsBucketTask for this bucket
         *
         * @return the meds bucket task
         */
        MedsBucketTask getMedsBucketTask();

        /**
         * Called with the tasks that are currently visible on the screen.
         *
         * @param openViewableTasks all tasks that are currently viewable
         */
        void onTasksViewed(List<TaskInstance> openViewableTasks);
    }
}
