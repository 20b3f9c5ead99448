/*
 * Shows the patient's upcoming tasks inside the to-do host screen, switching between a list
 * container and an empty placeholder. The adapter is stored by setAdapter, copied into use in
 * onAttach and dropped in onDetach, so it must be supplied before the fragment is attached.
 * onAttach finds the host fragment by tag, and the visible task instances are passed to the host
 * whenever scrolling settles or the container is first laid out after being tagged LOG_TASK.
 * refreshView raises pendingRefresh and redraws, while showLoading and onViewCreated clear it.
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

public class FutureTaskFragment extends Fragment {

    /**
     * Found in onAttach; receives the visible task instances and gets its accessibility importance
     * restored in onStop.
     */
    private ToDoHostFragment hostFragment;
    private ConstraintLayout emptyView;
    private ToDoRecycleAdapter adapter;
    /**
     * Adapter handed in by setAdapter; kept across detach so each onAttach can put it back into
     * adapter.
     */
    private ToDoRecycleAdapter pendingAdapter;

    private View loadingView;
    private View futureContainer;
    private GrowableRecyclerView recyclerView;

    /**
     * Set only by refreshView; updateViewIfPending redraws only while it is true.
     */
    private boolean pendingRefresh = false;

    private View currentView;
    private View errorView;

    public static FutureTaskFragment newInstance(PatientContext pat) {
        FutureTaskFragment retval = new FutureTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoFutureTaskFragment_PatientContext", pat);
        retval.setArguments(args);
        return retval;
    }

    private void notifyVisibleTasks(){
        markVisibleViewed(recyclerView);
    }

    /**
     * Wrapper for the main fragment to accept and mark a collection of tasks as viewed online
     * @param view The list whose visible task instances are marked
     */
    private void markVisibleViewed(RecyclerView view){
        // Nothing is sent to the host when the helper returns null or an empty list.
        List<TaskInstance> list = ToDoUtils.getVisibleTaskInstances(view);
        if(list != null && list.size() > 0) hostFragment.updateTaskInstances(list);
    }

    /**
     * Hides all four panels, then shows exactly one of them: the list container when the adapter
     * exists and has items, otherwise the empty view. The loading view always ends up hidden. The
     * title is set only while an activity is present.
     */
    private void updateView(){
        if(getActivity()!= null)
            getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
        // clear all views
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // A null adapter (before attach or after detach) is treated the same as an empty one.
        if(adapter != null && !adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
            currentView = futureContainer;
            // this will be filled and visible, everything else will be empty and gone
            futureContainer.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void updateViewIfPending(){
        if(pendingRefresh) updateView();
    }

    /**
     * pendingRefresh is cleared before updateViewIfPending, so that call does not redraw and the
     * loading view stays visible until refreshView is called.
     */
    public void showLoading(){
        pendingRefresh = false;
        loadingView.setVisibility(View.VISIBLE);
        futureContainer.setVisibility(View.GONE);
        updateViewIfPending();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must already be registered under this tag in the same fragment manager; a
        // missing host or one of another type throws, so the fragment cannot run without it.
        Fragment parent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (parent != null && parent instanceof ToDoHostFragment) {
            hostFragment = (ToDoHostFragment) parent;
        } else {
            throw new IllegalArgumentException(toString() + " is missing " + ToDoHostFragment.class.getName());
        }
        // Restores the adapter that onDetach cleared, or the one given by setAdapter before the
        // first attach.
        this.adapter = this.pendingAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms the one-shot layout listener so the tasks shown after the configuration change
        // are reported once more.
        futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = baseView.findViewById(R.id.wp_error_view);
        baseView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
        // Required for onPrepareOptionsMenu to be called, which then empties the menu.
        setHasOptionsMenu(true);
        return baseView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the active reference is dropped; pendingAdapter is kept for the next attach.
        adapter = null;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();// remove all options
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        hostFragment.setAccessibilityImportant(true);
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext())); // reset the title
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.wp_todo_empty_view);
        TextView emptyAllSetTextView = view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView emptyCreateTaskTextView = view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView emptyNoTaskTextView = view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView emptyWandIconView = view.findViewById(R.id.wp_todo_empty_wand_icon);

        int colorToSet = ToDoThemeUtil.getHeaderTextColor(getContext(), ToDoThemeUtil.getTimeOfDay());
        emptyAllSetTextView.setTextColor(colorToSet);
        // The future list has no create-task prompt, so that text and the wand icon are hidden.
        emptyCreateTaskTextView.setVisibility(View.GONE);
        emptyNoTaskTextView.setTextColor(colorToSet);
        emptyWandIconView.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        futureContainer = view.findViewById(R.id.wp_future_container);
        futureContainer.bringToFront();
        recyclerView = view.findViewById(R.id.wp_todo_future_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This is null if setAdapter was not called before attach.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reporting only on the idle state sends one batch each time a scroll settles
                // instead of one per scroll frame.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        notifyVisibleTasks();
                        break;
                }
            }
        });

        futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        futureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every layout pass, and the LOG_TASK tag acts as a one-shot
                // flag. The first pass after tagging reports the tasks only if the container is
                // visible, then replaces the tag with EMPTY, so later passes do nothing until the
                // tag is set again.
                if (futureContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (futureContainer.getVisibility() == View.VISIBLE) {
                        notifyVisibleTasks();
                    }
                    futureContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        });

        // With the flag cleared, updateViewIfPending is a no-op; refreshView then sets it and
        // draws the state of the current adapter.
        pendingRefresh = false;
        updateViewIfPending();
        // refresh the fragment to the old state.
        refreshView();
    }

    public void setAdapter(ToDoRecycleAdapter adapter){
        // Only stored here; it takes effect on the next onAttach, so a call made while attached
        // does not change the list shown.
        this.pendingAdapter = adapter;
    }

    public void refreshView(){
        pendingRefresh = true;
        updateView();
    }
}
