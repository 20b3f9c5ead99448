/*
 * A fragment that lists overdue tasks or shows an empty state. Its adapter is handed in through
 * setPendingAdapter before attach, copied into place in onAttach, and attached to the recycler in
 * onViewCreated. Whenever the list settles after a scroll or its first layout, the fragment passes
 * the task instances visible on screen to the host fragment. The host is looked up by tag when the
 * fragment attaches, and is asked to refresh its data when this fragment stops.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * Overdue Tasks fragment.
 */
public class OverdueTasksFragment extends Fragment {
    /**
     * Set in onAttach from the fragment registered under the host tag. onStop and task reporting
     * rely on it being non-null.
     */
    private ToDoHostFragment hostFragment;
    private View errorView;
    private View loadingView;
    private View overdueContainer;
    private View fallbackView; // A view to be made visible when showing tasks list.
    private ConstraintLayout emptyView;
    private GrowableRecyclerView overdueRecyclerView;
    /**
     * Copied from pendingAdapter in onAttach and cleared in onDetach. It is null, and the empty
     * view shows, if setPendingAdapter was not called before attach.
     */
    private ToDoRecycleAdapter adapter;
    /**
     * Kept across detach, so a re-attached fragment gets the same adapter back.
     */
    private ToDoRecycleAdapter pendingAdapter;
    /**
     * Gates applyPendingUpdate. It only becomes true in showOverdueTasks.
     */
    private boolean pendingUpdate = false;

    public static OverdueTasksFragment newInstance(PatientContext patientContext)
    {
        OverdueTasksFragment myFragment = new OverdueTasksFragment();

        Bundle args = new Bundle();
        // The patient context travels in the arguments bundle, so it survives fragment
        // re-creation.
        args.putParcelable("ToDoOverdueTaskFragment_PatientContext", patientContext);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = fragmentView.findViewById(R.id.wp_error_view);
        fragmentView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
        //Allow onOptionsItemSelected to be called in this fragment
        setHasOptionsMenu(true);
        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Report tasks visibility
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every menu item so no options show while this screen is up.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the user leaves this list, the host reloads its data and the activity title goes
        // back to the general to-do title.
        hostFragment.refreshData();
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.wp_todo_empty_view);
        TextView emptyAllSetTextView = view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView emptyViewCreateTaskTextView = view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView emptyViewNoTasksTextView = view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView wandIcon = view.findViewById(R.id.wp_todo_empty_wand_icon);
        ToDoThemeUtil.TimeOfDay timeOfDay = ToDoThemeUtil.getTimeOfDay();
        int primaryColor = ToDoThemeUtil.getHeaderTextColor(getContext(), timeOfDay);
        emptyAllSetTextView.setTextColor(primaryColor);
        emptyViewNoTasksTextView.setTextColor(primaryColor);
        emptyViewCreateTaskTextView.setVisibility(View.GONE);
        wandIcon.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);
        // Assigned the overdue container the first time updateVisibility finds a non-empty
        // adapter.
        fallbackView = null;
        overdueContainer.bringToFront();
        overdueRecyclerView = view.findViewById(R.id.wp_todo_overdue_recycler_view);
        overdueRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The adapter is already set here because onAttach runs before onViewCreated.
        overdueRecyclerView.setAdapter(adapter);
        overdueRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Reports only once scrolling has stopped, not on every scroll frame.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                reportVisibleTasks();
            }
        });
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        // The view tag acts as a one-shot flag. The first layout with tag LOG_TASK reports the
        // visible tasks, but only if the container is shown, then sets the tag to EMPTY. Later
        // layouts do nothing until the tag is reset to LOG_TASK.
        overdueContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (overdueContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (overdueContainer.getVisibility() == View.VISIBLE) {
                        reportVisibleTasks();
                    }
                    overdueContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        });

        // With the flag false, applyPendingUpdate returns at once. showOverdueTasks then sets the
        // flag and refreshes the views, so visibility is updated once per view creation.
        pendingUpdate = false;
        applyPendingUpdate();
        showOverdueTasks();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (null != parent && parent instanceof ToDoHostFragment) {
            hostFragment = (ToDoHostFragment) parent;
        } else {
            throw new IllegalArgumentException(this.toString() + " is missing " + ToDoHostFragment.class.getName());
        }
        this.adapter = this.pendingAdapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.adapter = null;
    }

    private void reportVisibleTasks() {
        reportOverdueTasks(overdueRecyclerView);
    }

    private void reportOverdueTasks(RecyclerView recyclerView) {
        List<TaskInstance> tasks = ToDoUtils.getVisibleTaskInstances(recyclerView);
        // An empty or null list sends nothing to the host.
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        hostFragment.updateTaskInstances(tasks);
    }

    public void setPendingAdapter(ToDoRecycleAdapter pendingAdapter) {
        this.pendingAdapter = pendingAdapter;
    }

    /**
     * Must run only after onViewCreated has bound the views. It hides all four views, then shows
     * either the task container or the empty view, never both.
     */
    private void updateVisibility() {
        if (getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
        }

        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Refreshes the rows before the container is shown, so stale items are not displayed.
        if (adapter != null && !adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
            if (fallbackView == null) {
                fallbackView = overdueContainer;
            }
            fallbackView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void applyPendingUpdate() {
        if (!pendingUpdate) {
            return;
        }
        updateVisibility();
    }

    /**
     * Sets the flag false before calling applyPendingUpdate, so that call returns at once. The
     * loading view stays up until showOverdueTasks runs.
     */
    public void showLoadingState() {
        pendingUpdate = false;
        loadingView.setVisibility(View.VISIBLE);
        overdueContainer.setVisibility(View.GONE);
        applyPendingUpdate();
    }

    public void showOverdueTasks() {
        pendingUpdate = true;
        updateVisibility();
    }
}
