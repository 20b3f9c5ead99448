package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The main ToDo fragment, displays all tasks for all days.
 */
public class ToDoTaskFragment extends Fragment implements ToDoRecycleAdapter.ToDoDataChangeListener, ToDoRecycleAdapter.ToDoNavigationCallbacks {

    /**
     * Tag kept on recyclerContainer. LOG_TASK asks the global layout listener to log visible tasks
     * on the next layout pass, and the listener resets the tag to EMPTY once it has handled it.
     */
    public enum ViewTag {
        EMPTY(0),
        LOG_TASK(1);

        private final int value;

        private ViewTag(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    /**
     * Adapter bound to the recycler view. It is created in onAttach and set back to null in
     * onDetach.
     */
    private ToDoRecycleAdapter taskAdapter;
    private GrowableRecyclerView recyclerView;

    /* Local Views */
    private View errorView;
    private Button reloadButton;
    private View loadingView;
    private View recyclerContainer;
    private ConstraintLayout emptyView;

    private View futureContainer;
    private View overdueContainer;

    private GifView headerBaseAnimation;
    private GifView headerFeatureAnimation;
    private GifView footerFeatureAnimation;
    private ImageView footerImage;

    /**
     * The overlay fragments stay null until scrollToOverdue or scrollToFuture creates them;
     * onTasksLoaded refreshes them or pops them while they are added.
     */
    private OverdueTasksFragment overdueFragment;
    private FutureTaskFragment futureFragment;

    /**
     * The parent fragment, resolved in onAttach; attaching under any other parent throws.
     */
    private ToDoHostFragment hostFragment;

    /**
     * Both adapters share the now adapter's task model and are handed to the overlay fragments.
     */
    private ToDoRecycleAdapter overdueAdapter;
    private ToDoRecycleAdapter futureAdapter;

    /**
     * Activity host held weakly so the fragment does not keep it alive; get() can return null.
     */
    private WeakReference<IComponentHost> hostRef;

    /**
     * Set by onTasksLoaded and cleared by showLoadingState and onViewCreated; refreshIfNeeded only
     * redraws while it is true.
     */
    private boolean hasPendingUpdate = false;
    /**
     * True between onViewCreated and onDestroyView. onTasksLoaded and setAnimationsVisible do
     * nothing while it is false, because the views they touch are not cached yet.
     */
    private boolean viewReady = false;

    /**
     * Reads the context that newInstance stored under the same key, so the two key strings must
     * match. Returns null when there are no arguments or the key is absent.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDoFragment_PatientContext")) {
            return getArguments().getParcelable("ToDoFragment_PatientContext");
        }
        return null;
    }

    /**
     * The Android fragment manager recreates fragments through a public no-argument constructor,
     * so state must travel in the arguments bundle instead.
     */
    public ToDoTaskFragment() {
    }

    /**
     * Creates a new instance of the To Do Task Fragment
     */
    public static ToDoTaskFragment newInstance(PatientContext context) {
        ToDoTaskFragment fragment = new ToDoTaskFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDoFragment_PatientContext", context);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reached both from the scroll listener once the list is idle and from the global layout
     * listener.
     */
    private void onRecyclerScrolledIdle() {
        logVisibleTasks(this.recyclerView);
    }

    /**
     * Takes the Recycler view and identifies the visible tasks and passes them to the parent fragment for reporting.
     */
    private void logVisibleTasks(RecyclerView recyclerView) {
        // Only a non-empty list is forwarded, so the host never receives an empty update.
        List<TaskInstance> visibleTaskList  = ToDoUtils.getVisibleTaskInstances(recyclerView);

        if (visibleTaskList.size() > 0) {
            hostFragment.updateTaskInstances(visibleTaskList);
        }
    }

    /**
     * Refreshes content shown in the fragment.
     */
    private void refreshViews() {
        /**
         * Update the title if we are the top fragment.
         */
        if (hostFragment.getFragmentManager() != null) {
            // The title is only set when the host is last in its manager's fragment list. For
            // example, with [host, overdueOverlay], index 0 is not size - 1 = 1, so the overlay
            // keeps its own title.
            List<Fragment> fragments = hostFragment.getFragmentManager().getFragments();
            if (fragments.indexOf(hostFragment) == fragments.size() - 1 ) {
                getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
            }
        }

        /**
         * Update the view.
         */
        loadingView.setVisibility(View.GONE);
        // Every state view is hidden first, so exactly one of the empty view or the list is shown
        // below. The reload button is also disabled so a hidden button cannot start a reload.
        errorView.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        reloadButton.setEnabled(false);
        recyclerContainer.setVisibility(View.GONE);

        // The overdue and future containers stay hidden in both branches; those tasks are reached
        // through the overlay fragments.
        overdueContainer.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);

        emptyView.setVisibility(View.GONE);

        // Only the now adapter decides between the empty view and the list.
        if (taskAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            /**
             * Refresh all are the adapters to ensure all views are shown
             */
            taskAdapter.notifyDataSetChanged();
            // All three adapters share the model set in onTasksLoaded, so every one of them must
            // rebind.
            overdueAdapter.notifyDataSetChanged();
            futureAdapter.notifyDataSetChanged();

            recyclerContainer.setVisibility(View.VISIBLE);
        }

        // getActivity() is null when the fragment is detached. invalidateOptionsMenu rebuilds the
        // menu for the new data.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        /* Notify fragment that the dataset has been updated */
        onDataChanged();

            /* Ensure we have a valid set of updated tasks before tracking whatever is currently being viewed. */
        hostFragment.updateChangesState();
    }

    /**
     * Colours are swapped against the screen theme for the current time of day: the button fill
     * uses the header text colour and its text uses the background colour.
     */
    private void applyReloadButtonStyle() {
        reloadButton.setVisibility(View.VISIBLE);
        reloadButton.setEnabled(true);
        reloadButton.setBackgroundColor(ToDoThemeUtil.getHeaderTextColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
        reloadButton.setTextColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));
    }

    private void refreshIfNeeded() {
        if (this.hasPendingUpdate) {
            refreshViews();
        }
    }

    /**
     * Applies a newly loaded task model to the adapters and refreshes the views.
     */
    public void onTasksLoaded(CellConfig taskModel) {
        // A model that arrives before the view exists is dropped rather than stored, because
        // refreshViews dereferences cached views. onViewCreated asks the host for pending changes
        // to recover from this.
        if (taskModel == null || !viewReady) {
            return;
        }

        this.hasPendingUpdate = true;

        // All three adapters share the same model instance, so their counts stay consistent with
        // one another.
        this.taskAdapter.setTaskModel(taskModel);
        this.overdueAdapter.setTaskModel(taskModel);
        this.futureAdapter.setTaskModel(taskModel);

        // When an overlay is showing and its section has become empty, the top back-stack entry of
        // the parent's manager is popped at once, closing that overlay. Otherwise the overlay
        // redraws from the new model.
        if (futureFragment != null &&
                futureFragment.isAdded()) {
            if (taskModel.getFutureTaskCount() == 0) {
                getParentFragment().getFragmentManager().popBackStackImmediate();
            } else {
                futureFragment.refreshView();
            }
        }

        if (overdueFragment != null &&
                overdueFragment.isAdded()) {
            if (taskModel.getOverdueTaskCount() == 0) {
                getParentFragment().getFragmentManager().popBackStackImmediate();
            } else {
                this.overdueFragment.showOverdueTasks();
            }
        }

        // Meds-only models restrict the now adapter. The host's bottom sheet is enabled only in
        // the all-tasks branch and is left unchanged otherwise.
        if (!taskModel.isMedsOnly()) {
            taskAdapter.showAllTasks();
            this.hostFragment.setBottomSheetEnabled(true);
        } else {
            taskAdapter.showMedsOnly();
        }

        refreshViews();
    }

    /**
     * The overdue adapter's completed count is reported back to the adapters as the overdue link
     * index.
     */
    @Override
    public int getOverdueLinkIndex() {
        return overdueAdapter.getCompletedCount();
    }

    /**
     * Called by the adapters as their change listener and at the end of refreshViews. Tagging the
     * container makes the next layout pass log whatever tasks are then visible.
     */
    @Override
    public void onDataChanged() {
        // Notify the host fragment and sub fragments that the dataset has changed.
        if (taskAdapter != null) {
            taskAdapter.refreshTasks();
        }

        // Since the ToDo Recycler View may have changed, mark the view as requiring a ToDo log.
        recyclerContainer.setTag(ViewTag.LOG_TASK);
   }

    /**
     * The future adapter's overdue count is reported back as the current link index.
     */
    @Override
    public int getCurrentLinkIndex() {
        return futureAdapter.getOverdueCount();
    }

    /**
     * Marks the host as not accessibility-important while the overlay covers it. A new overlay is
     * built on each call and given the overdue adapter, so it shows the same model.
     */
    @Override
    public void scrollToOverdue() {
        this.hostFragment.setAccessibilityImportant(false);
        overdueFragment = OverdueTasksFragment.newInstance(getPatientContext());
        overdueFragment.setPendingAdapter(overdueAdapter);

        /**
         * Push the fragment onto the fragment manager;
         */
        FragmentTransaction trans = getParentFragment().getFragmentManager().beginTransaction();
        // add rather than replace keeps the host underneath. The back-stack entry lets Back, or
        // the pop in onTasksLoaded, remove the overlay.
        trans.add(R.id.wp_component_frame, overdueFragment, "ToDo.tasks.ToDoFutureTaskFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Can run before or after the view exists, so every view and overlay is null-checked. Clearing
     * hasPendingUpdate means a later refreshIfNeeded waits for the next onTasksLoaded.
     */
    public void showLoadingState() {
        this.hasPendingUpdate = false;
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }
        if (this.futureFragment != null) {
            this.futureFragment.showLoading();
        }
        if (this.overdueFragment != null) {
            this.overdueFragment.showLoadingState();
        }

        refreshIfNeeded();
    }

    /**
     * Mirrors scrollToOverdue for the future overlay, passing the future adapter.
     */
    @Override
    public void scrollToFuture() {
        this.hostFragment.setAccessibilityImportant(false);
        futureFragment = FutureTaskFragment.newInstance(getPatientContext());
        futureFragment.setAdapter(futureAdapter);

        /**
         * Push the fragment onto the fragment manager;
         */
        FragmentTransaction trans = getParentFragment().getFragmentManager().beginTransaction();
        trans.add(R.id.wp_component_frame, futureFragment, "ToDo.tasks.ToDoFutureTaskFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Shows the overdue tasks if requested.
     */
    public void handleOverdueExpanded(Boolean showOverdue) {
        // showOverdue is unboxed, so null throws NullPointerException, while false does nothing.
        if (showOverdue) {
            scrollToOverdue();
        }
    }

    /**
     * Delegates to the now adapter to focus the task instance matching the category and filter.
     */
    public void applyFilter(String category, String filter) {
        taskAdapter.focusTaskInstance(category, filter);
    }

    /**
     * Get the number of tasks in the view, regardless of what is showing vs not.
     */
    public int getTaskCount() {
        // Returns the now adapter's future count, or 0 before onAttach and after onDetach.
        if (taskAdapter != null) {
            return taskAdapter.getFutureCount();
        }
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity must implement IComponentHost, otherwise attaching fails with
        // RuntimeException.
        if (context instanceof IComponentHost) {
            this.hostRef = new WeakReference<>((IComponentHost)context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }

        // The now adapter keeps its links enabled. The overdue and future adapters disable links
        // and use integer style ids. Each adapter reports changes and navigation back to this
        // fragment.
        this.taskAdapter = new ToDoRecycleAdapter(this.hostRef.get(), this, getPatientContext(),
                /* integerStyleIds */ false,
                /* isOverdueAdapter */ false,
                /* isFutureAdapter */ false,
                /* disableLinks */ false,
                /* isNowAdapter*/ true);
        this.taskAdapter.setChangeListener(this);
        this.taskAdapter.setLinkCallbacks(this);

        this.overdueAdapter = new ToDoRecycleAdapter(this.hostRef.get(), this, getPatientContext(),
                /* integerStyleIds */ true,
                /* isOverdueAdapter */ true,
                /* isFutureAdapter */ false,
                /* disableLinks */ true,
                /* isNowAdapter*/ false);
        this.overdueAdapter.setChangeListener(this);
        this.overdueAdapter.setLinkCallbacks(this);

        this.futureAdapter = new ToDoRecycleAdapter(this.hostRef.get(), this, getPatientContext(),
                /* integerStyleIds */ true,
                /* isOverdueAdapter */ false,
                /* isFutureAdapter */ true,
                /* disableLinks */ true,
                /* isNowAdapter*/ false);
        this.futureAdapter.setChangeListener(this);
        this.futureAdapter.setLinkCallbacks(this);

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ToDoHostFragment) {
            this.hostFragment = (ToDoHostFragment) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + ToDoHostFragment.class.getName());
        }

        // Both calls are requests to the runtime, which may ignore them.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can alter which rows fit on screen, so the next layout pass logs
        // them again.
        recyclerContainer.setTag(ViewTag.LOG_TASK);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the error view and reload button are cached here; the remaining views are looked up
        // in onViewCreated. The background follows the time-of-day theme.
        final View view = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);

        // Cache all views that may be referenced
        this.errorView = view.findViewById(R.id.wp_error_view);
        this.reloadButton = view.findViewById(R.id.wp_todo_reload_button);
        // The click is forwarded to onReloadClicked, which checks the view id.
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToDoTaskFragment.this.onReloadClicked(v);
            }
        });
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getTimeOfDay()));

        return view;
    }

    /**
     * The view is being destroyed. Don't keep a reference to it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared first, so later onTasksLoaded and setAnimationsVisible calls leave the released
        // views alone.
        this.viewReady = false;

        // Each GifView is released only if onViewCreated assigned it.
        if (this.headerBaseAnimation != null) {
            this.headerBaseAnimation.release();
        }

        if (this.headerFeatureAnimation != null) {
            this.headerFeatureAnimation.release();
        }

        if (this.footerFeatureAnimation != null) {
            this.footerFeatureAnimation.release();
        }

        System.runFinalization();
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callers such as hasActiveSelection, getTaskCount and onDataChanged check for null
        // adapters after this.
        this.taskAdapter = null;
        this.overdueAdapter = null;
        this.futureAdapter = null;
    }

    /**
     * The Fragment should be visible after onResume is called.  Ensure the proper title is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The title is set here unconditionally, unlike refreshViews, which only sets it when the
        // host is on top.
        setHasOptionsMenu(true);
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context baseContext = getContext();

        // The base header animation is started here. The feature animations below are only
        // preloaded and are played later by setAnimationsVisible.
        this.headerBaseAnimation = view.findViewById(R.id.headerBaseAnimation);
        headerBaseAnimation.preload(new int[]{ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay())});
        // Kick off the timer to ensure the header always loops.
        this.headerBaseAnimation.play(ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay()), -1);

        this.headerFeatureAnimation = view.findViewById(R.id.headerFeatureAnimation);
        headerFeatureAnimation.preload(new int[]{ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getTimeOfDay())});

        this.footerFeatureAnimation = view.findViewById(R.id.footerFeatureAnimation);
        footerFeatureAnimation.preload(new int[]{ToDoThemeUtil.getFooterAnimation(ToDoThemeUtil.getTimeOfDay())});
        footerFeatureAnimation.alignBottom = true;

        this.footerImage = view.findViewById(R.id.footerImage);
        // A footer image id of 0 means the theme has no footer image for this time of day, so the
        // view is left unset.
        if (baseContext != null && ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getTimeOfDay()) != 0) {
            this.footerImage.setImageDrawable(baseContext.getDrawable(ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getTimeOfDay())));
        }

        this.emptyView = view.findViewById(R.id.wp_todo_empty_view);
        // Apply theming
        TextView emptyAllSetTextView = view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView emptyCreateTaskTextView = view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView emptyNoTasksTextView = view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView emptyStarWandIcon = view.findViewById(R.id.wp_todo_empty_wand_icon);
        int headerTextColor = ToDoThemeUtil.getHeaderTextColor(getContext(), ToDoThemeUtil.getTimeOfDay());
        emptyAllSetTextView.setTextColor(headerTextColor);
        emptyNoTasksTextView.setTextColor(headerTextColor);

        // The create-task hint and the tinted star-wand icon appear in the empty view only when
        // the patient context allows outpatient tasks to be created.
        if (ToDoUtils.canCreateOutpatientTask(getPatientContext())) {
            emptyCreateTaskTextView.setTextColor(headerTextColor);

            if (baseContext != null) {
                Drawable drawable = baseContext.getDrawable(R.drawable.wp_icon_starwand);
                if (drawable != null) {
                    emptyStarWandIcon.setImageDrawable(ToDoUtils.DrawableTintUtils.tintDrawable(drawable, headerTextColor));
                }
            }
        } else {
            emptyCreateTaskTextView.setVisibility(View.GONE);
            emptyStarWandIcon.setVisibility(View.GONE);
        }

        this.loadingView = view.findViewById(R.id.wp_todo_loadingView);

        this.recyclerContainer = view.findViewById(R.id.wp_todo_recycler_container);
        // Raises the list container above its siblings in drawing order.
        recyclerContainer.bringToFront();

        this.futureContainer = view.findViewById(R.id.wp_future_container);
        this.overdueContainer = view.findViewById(R.id.wp_overdue_container);

        // Ensure the recycler gets a link to the adapter.
        this.recyclerView = view.findViewById(R.id.wp_todo_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // taskAdapter already exists here, because onAttach runs before the view is created.
        this.recyclerView.setAdapter(this.taskAdapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Don't process if the RecyclerView hasn't stopped scrolling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                onRecyclerScrolledIdle();
            }
        });

        // Wait until the view has drawn or is about to draw any visible content before fetching what information is visible to the user.
        this.recyclerContainer.setTag(ViewTag.LOG_TASK);
        // Fires on every layout pass but acts only while the tag is LOG_TASK, then resets it, so
        // each marking logs once. If the container is hidden at that moment, the tag is still
        // cleared and nothing is logged until the next scroll or marking.
        this.recyclerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerContainer.getTag() == ViewTag.LOG_TASK) {
                    if (recyclerContainer.getVisibility() == View.VISIBLE) {
                        // If the view is currently visible, handle logging tasks that previously could not be done.
                        onRecyclerScrolledIdle();
                    }
                    recyclerContainer.setTag(ViewTag.EMPTY);
                }
            }
        });

        // viewReady becomes true only after every view above is cached, so onTasksLoaded accepts
        // models from now on.
        this.hasPendingUpdate = false;
        this.viewReady = true;
        refreshIfNeeded();

        /* If a reload or data check occurred so early that none of this would work, re-apply whatever might be needed. */
        this.hostFragment.getPendingChangeOrReload();
    }

    /**
     * Shows the loading view and hides whichever content the now adapter would display: the empty
     * view when it has no tasks, otherwise the list.
     */
    public void showLoadingOverlay() {
        loadingView.setVisibility(View.VISIBLE);

        if (this.taskAdapter.isEmpty()) {
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.recyclerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setInMedsDrilldown(boolean b) {
        // The drill-down flag is passed straight through as the host's accessibility importance.
        this.hostFragment.setAccessibilityImportant(b);
    }

    /**
     * Reloads the local data from the server.
     *
     * @param view The reload button.
     */
    public void onReloadClicked(View view) {
        // The button is disabled before the host is asked to reload, so repeated taps do not start
        // several reloads; applyReloadButtonStyle enables it again when an error is shown. The
        // host calls run in a fixed order: reloadTasks, loadData, reloadDataFragment.
        if (view.getId() == R.id.wp_todo_reload_button) {
            // Disable the button (Also removes the ability to tap on it)
            this.reloadButton.setEnabled(false);

            // Inform the host fragment to reload.
            hostFragment.reloadTasks();
            hostFragment.loadData();
            hostFragment.reloadDataFragment();
        }
    }

    /**
     * Reports whether the now adapter's model is busy, or false once the adapter is gone.
     */
    public boolean hasActiveSelection() {
        if (this.taskAdapter == null) {
            return false;
        } else {
            return this.taskAdapter.isModelBusy();
        }
    }

    public void setShowCompleted(boolean showCompleted) {
        // The same flag is passed to setShowToday on all three adapters before the views redraw.
        this.taskAdapter.setShowToday(showCompleted);
        this.overdueAdapter.setShowToday(showCompleted);
        this.futureAdapter.setShowToday(showCompleted);
        refreshViews();
    }

    public void showErrorState() {
        // Tells the activity host about the failure, passing null for the exception, when the weak
        // reference still resolves.
        if (this.hostRef != null && this.hostRef.get() != null) {
            this.hostRef.get().handleWebServiceFailure(null);
        }

        // Each view is null-checked so the error state can be shown before the view is created.
        if (this.errorView != null) {
            this.errorView.setVisibility(View.VISIBLE);
        }

        if (this.reloadButton != null) {
            applyReloadButtonStyle();
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }

        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }
    }

    public void setAnimationsVisible(boolean isVisible) {
        // Leaves the GifViews alone while viewReady is false.
        if (!this.viewReady) {
            // Animations aren't created yet, don't call the GifView.
            return;
        }

        // Showing plays both feature animations with -1, the same argument used for the looping
        // header; hiding only sets their visibility to GONE.
        if (isVisible) {
            footerFeatureAnimation.setVisibility(View.VISIBLE);
            footerFeatureAnimation.play(ToDoThemeUtil.getFooterAnimation(ToDoThemeUtil.getTimeOfDay()), -1);

            headerFeatureAnimation.setVisibility(View.VISIBLE);
            headerFeatureAnimation.play(ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getTimeOfDay()), -1);
        } else {
            footerFeatureAnimation.setVisibility(View.GONE);
            headerFeatureAnimation.setVisibility(View.GONE);
        }
    }
}
