/*
 * Hosts the to-do screen. A headless data fragment loads tasks and changes, and this fragment
 * passes its callbacks on to the task list, the changes list and the optional progress children. A
 * bottom navigation bar switches between those children, and its "more" tab opens a bottom sheet
 * of actions. Loaded task configuration goes through setPendingChange into applyPendingChange,
 * which waits until onResume if the state is already saved; that step also runs the one-time
 * timezone check and the deep-link filter. Drill-down screens opened through the attached
 * IComponentHost report back via onHostResult, activities report back via onActivityResult, and
 * both trigger reloads.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.bottomsheet.ToDoBottomSheetController;
import com.brivitra.patientengagement.todo.bottomsheet.ToDoBottomSheetItem;
import com.brivitra.patientengagement.todo.changes.ToDoChangeFragment;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.QuestionnaireTaskCollection;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoValueCache;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.models.response.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.progress.ToDoProgressDisplayFragment;
import com.brivitra.patientengagement.todo.questionnaires.QuestionnaireListFragment;
import com.brivitra.patientengagement.todo.ptcreatedtasks.PatientCreatedTaskFragment;
import com.brivitra.patientengagement.todo.ptcreatedtasks.PatientCreatedTasksFragment;
import com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.reminders.ReminderDetailFragment;
import com.brivitra.patientengagement.todo.shared.BottomNavigationView;
import com.brivitra.patientengagement.todo.shared.IntValueListener;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for loading and working with to-do tasks.
 */
public class ToDoHostFragment extends Fragment
        implements ToDoTaskDataFragment.TaskHostListener, IntValueListener, ToDoTaskDataFragment.TaskChangeListener,
        ToDoChangeFragment.ChangeListener, ProgressDataFragment.ProgressListener,ProgressDataFragment.TaskCountProvider,
        ToDoProgressDisplayFragment.ProgressDataSource, ToDoHostResultListener,
        ToDoBottomSheetController.ToDoBottomSheetListener, ToDoTaskDataFragment.TaskListListener,
        QuestionnaireListFragment.QuestionnaireHost {

    //region Tabs
    public enum TodoTabs {
        /**
         * Each value is also the item id given to BottomNavigationView and its badge calls, and
         * the int stored under ARG_KEY_TODO; UNKNOWN marks that no tab has been chosen yet.
         */
        UNKNOWN(0),
        TODO_ACTIVITY(1),
        TODO_CHANGES_ACTIVITY(2),
        TODO_PROGRESS_ACTIVITY(3),
        TODO_MORE_MENU(4);

        private final int value;
        TodoTabs(int value) {
            this.value = value;
        }
        /**
         * Scans every constant, so any int that matches none, such as 7, maps to UNKNOWN instead
         * of throwing.
         */
        public static TodoTabs fromInt(int num) {
            for (TodoTabs tab : TodoTabs.values()) {
                if (tab.getValue() == num) {
                    return tab;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Stays UNKNOWN until onCreateView reads the initial tab from the arguments; after that it
     * tracks the visible tab and is never set back to UNKNOWN.
     */
    private TodoTabs currentTab = TodoTabs.UNKNOWN;
    //endregion

    private static final String FRAGMENT_TAG_DATA = "ToDo.tasks.ToDoDataFragment";
    /**
     * Tags let setupFragments find children that already exist in the child manager, so a
     * recreated host reuses them instead of adding a second copy.
     */
    private static final String FRAGMENT_TAG = "ToDo.tasks.ToDoTaskFragment";
    private static final String ARG_KEY_PATIENT_CONTEXT = "ToDo_PatientContext";
    private static final String ARG_KEY_TODO = "ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey";
    /**
     * Keys for the three flags written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String ARG_KEY_BANNER_DISPLAYED = "ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner";
    private static final String ARG_KEY_TIMEZONE_CHECKED = "ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag";
    private static final String ARG_KEY_DEEPLINKED = "ToDo.tasks.ToDoComponentHostFragment.HasDeepLinkTriggered";
    /**
     * Deep-link keys, package-visible, read by applyPendingChange when the first task
     * configuration is applied.
     */
    static final String ARG_KEY_DEEP_LINK_TASK_ID = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID";
    static final String ARG_KEY_DEEP_LINK_TASK_INSTANT = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant";
    static final String ARG_KEY_DEEP_LINK_TASK_OVERDUE = "ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue";

    // data and refresh fragments
    private ToDoTaskDataFragment dataFragment;
    /**
     * Assigned in setupFragments from an existing tagged child or a new instance; most callbacks
     * below use them without a null check.
     */
    private ToDoTaskFragment taskFragment;
    private ToDoChangeFragment changeFragment;

    // progress view
    private ProgressDataFragment progressDataFragment;
    /**
     * Both stay null unless the organization supports the progress feature, so the progress
     * callbacks depend on that flag being on.
     */
    private ToDoProgressDisplayFragment progressFragment;

    /**
     * Held weakly, so code that reads them must check get() for null before use.
     */
    private WeakReference<AlertDialog> alertDialogRef;
    private WeakReference<IComponentHost> componentHostRef;

    // footer view
    private BottomNavigationView bottomNavigation;
    /**
     * Built in onCreate, bound to the view in onCreateView, and its listener is registered only
     * between onStart and onStop.
     */
    private ToDoBottomSheetController bottomSheet;
    private FrameLayout todoContainer;
    private FrameLayout changesContainer;
    private FrameLayout progressContainer;

    // broadcast receiver
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTabBadges();
        }
    };
    private static final String ACTION_PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";

    //private feature flags
    private boolean timezoneCustomized = false;
    /**
     * timezoneChecked, admissionBannerShown and deepLinkTriggered each make their action happen at
     * most once, and they survive recreation through the saved state.
     */
    private boolean timezoneChecked = false;
    private boolean admissionBannerShown = false;
    private boolean progressEnabled = false;
    private boolean deepLinkTriggered = false;
    /**
     * Set when a configuration arrives while the state is saved; onResume then applies it.
     */
    private boolean pendingRefresh = false;

    /**
     * The latest loaded configuration and its timezone settings, waiting for applyPendingChange,
     * which clears both to null when it finishes.
     */
    private CellConfig pendingChange = null;
    private TimeZoneSettings pendingChangeInfo = null;

    /**
     * Creates the fragment without a deep link.
     */
    public static Fragment newInstance(PatientContext patientContext, TodoTabs initialTab) {
        // Empty task id and instant count as blank in applyPendingChange, but the overdue key is
        // still stored as false, so the first applied configuration calls
        // handleOverdueExpanded(false) once.
        return newInstanceWithDeepLink(patientContext, initialTab, "", "", false);
    }

    /**
     * Creates the To-Do fragment and links to a specific task
     * @param context patient context
     * @param initialTab the default tab to go to
     * @param deepLinkTaskId the deep link for the task
     * @param deepLinkTaskInstant the deep link for the task instant
     * @param isOverdue whether to deep link to the overdue tasks
     * @return the fragment
     */
    public static Fragment newInstanceWithDeepLink(PatientContext context, TodoTabs initialTab, String deepLinkTaskId, String deepLinkTaskInstant, Boolean isOverdue) {
        // isOverdue is unboxed for putBoolean, so it must not be null.
        Fragment fragment = new ToDoHostFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_KEY_PATIENT_CONTEXT, context);
        arguments.putInt(ARG_KEY_TODO, initialTab.getValue());
        arguments.putString(ARG_KEY_DEEP_LINK_TASK_ID, deepLinkTaskId);
        arguments.putString(ARG_KEY_DEEP_LINK_TASK_INSTANT, deepLinkTaskInstant);
        arguments.putBoolean(ToDoHostFragment.ARG_KEY_DEEP_LINK_TASK_OVERDUE, isOverdue);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Opens the task tab with the overdue flag true; applyPendingChange then calls
     * handleOverdueExpanded(true) once, provided no task deep link is set.
     */
    public static Fragment newOverdueInstance(PatientContext patientContext) {
        return newInstanceWithDeepLink(patientContext, TodoTabs.TODO_ACTIVITY, "", "", true);
    }

    /**
     * Returns null when there are no arguments or the key is absent, so each caller checks the
     * result before using it.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(ARG_KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(ARG_KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IComponentHost, because every drill-down navigation
        // goes through it; any other context fails at attach.
        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
        componentHostRef = new WeakReference<>((IComponentHost) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check for org feature flag
        if (getPatientContext() !=null && getPatientContext().getOrganization() != null) {
            // Both flags stay false when the patient context or its organization is missing.
            boolean featureFlag = getPatientContext().getOrganization().supportsFeature(SupportedFeature.TO_DO_PROGRESS);
            progressEnabled = featureFlag;
            timezoneCustomized = getPatientContext().getOrganization().supportsFeature(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        }

        // only enable progress if feature flag is on!
        setupFragments();
        // The sheet is created here so it exists by the time onCreateView calls bind on it.
        buildBottomSheet();
    }

    private void setupFragments() {
        // Runs in two phases. First it removes stale future and overdue task fragments from the
        // parent manager and executes at once, so they are gone before any child is added. Then it
        // finds or creates each child in the child manager and adds only those not yet added.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // remove leftover future and overdue task fragments
            FragmentTransaction removeTransaction = fragmentManager.beginTransaction();
            Fragment futureFragment = fragmentManager.findFragmentByTag("ToDo.tasks.ToDoFutureTaskFragment");
            if (futureFragment != null) {
                removeTransaction.remove(futureFragment);
            }
            Fragment overdueFragment = fragmentManager.findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment");
            if (overdueFragment != null) {
                removeTransaction.remove(overdueFragment);
            }
            // Commits only if at least one stale fragment was found.
            if (!removeTransaction.isEmpty()) {
                removeTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
        }

        // All child additions share one transaction, so they attach together.
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        // After a configuration change the child manager still holds the previous children, and
        // reusing them keeps their loaded data; the data fragment is added without a container, so
        // it has no view of its own.
        dataFragment = (ToDoTaskDataFragment) childFragmentManager.findFragmentByTag(FRAGMENT_TAG_DATA);
        if (dataFragment == null) {
            dataFragment = ToDoTaskDataFragment.newInstance(getPatientContext());
        }
        if (!dataFragment.isAdded()) {
            transaction.add(dataFragment, FRAGMENT_TAG_DATA);
        }

        taskFragment = (ToDoTaskFragment) childFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (taskFragment == null) {
            taskFragment = ToDoTaskFragment.newInstance(getPatientContext());
        }
        if (!taskFragment.isAdded()) {
            transaction.add(R.id.wp_todo_fragment, taskFragment, FRAGMENT_TAG);
        }

        changeFragment = (ToDoChangeFragment) childFragmentManager.findFragmentByTag("ToDo.tasks.ToDoChangeFragment");
        if (changeFragment == null) {
            changeFragment = ToDoChangeFragment.newInstance(getPatientContext());
        }
        if (!changeFragment.isAdded()) {
            transaction.add(R.id.wp_todo_changes_fragment, changeFragment, "ToDo.tasks.ToDoChangeFragment");
        }

        // Reads the progress flag again so the decision below matches the current organization; a
        // missing organization keeps the value set in onCreate.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            progressEnabled = getPatientContext().getOrganization().supportsFeature(SupportedFeature.TO_DO_PROGRESS);
        }

        // The progress data and display fragments are added only while the feature is on;
        // otherwise both fields stay null.
        if (progressEnabled) {
            progressDataFragment = (ProgressDataFragment) childFragmentManager.findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
            if (progressDataFragment == null) {
                progressDataFragment = ProgressDataFragment.newInstance(getPatientContext());
            }
            if (!progressDataFragment.isAdded()) {
                transaction.add(progressDataFragment, "ToDo.progress.ToDoProgressDataFragment");
            }

            progressFragment = (ToDoProgressDisplayFragment) childFragmentManager.findFragmentByTag("ToDo.tasks.ToDoProgressFragment");
            if (progressFragment == null) {
                progressFragment = ToDoProgressDisplayFragment.newInstance(getPatientContext());
            }
            if (!progressFragment.isAdded()) {
                transaction.add(R.id.wp_todo_progress_fragment, progressFragment, "ToDo.tasks.ToDoProgressFragment");
            }
        }

        // commitNow runs synchronously, so dataFragment is added before onCreateView reads its
        // task list and config.
        if (!transaction.isEmpty()) {
            transaction.commitNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wp_todo_fragment, container, false);

        // Reads the initial tab only while none is set, so a view recreated from this instance
        // keeps the tab the user was on instead of the one in the arguments.
        if (currentTab == TodoTabs.UNKNOWN) {
            // get deep link info about which tab to show initially
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_KEY_TODO)) {
                int todoTabKey = args.getInt(ARG_KEY_TODO, TodoTabs.TODO_ACTIVITY.getValue());
                currentTab = TodoTabs.fromInt(todoTabKey);
            }
        }

        // get saved state
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_KEY_TIMEZONE_CHECKED)) {
            // Restores the one-shot flags, so a recreated fragment does not show the banner, the
            // timezone prompt or the deep link again.
            timezoneChecked = savedInstanceState.getBoolean(ARG_KEY_TIMEZONE_CHECKED, false);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_KEY_BANNER_DISPLAYED)) {
            admissionBannerShown = savedInstanceState.getBoolean(ARG_KEY_BANNER_DISPLAYED, false);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_KEY_DEEPLINKED)) {
            deepLinkTriggered = savedInstanceState.getBoolean(ARG_KEY_DEEPLINKED, false);
        }

        // initialize footer
        bottomNavigation = view.findViewById(R.id.wp_bottom_navigation);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            bottomNavigation.setTintColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            view.findViewById(R.id.wp_main).setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        todoContainer = view.findViewById(R.id.wp_todo_fragment);
        changesContainer = view.findViewById(R.id.wp_todo_changes_fragment);
        // progressContainer is looked up only when the feature is on; otherwise it stays null, and
        // every use below is guarded by the flag or reached only through the progress tab.
        if (this.progressEnabled) {
            progressContainer = view.findViewById(R.id.wp_todo_progress_fragment);
        }

        // show correct initial to-do tab view
        switch (currentTab) {
            // Shows one container and hides the others according to the initial tab.
            case TODO_CHANGES_ACTIVITY:
                if (this.progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                todoContainer.setVisibility(View.INVISIBLE);
                changesContainer.setVisibility(View.VISIBLE);
                break;
            case TODO_PROGRESS_ACTIVITY:
                if (this.progressEnabled) {
                    changesContainer.setVisibility(View.INVISIBLE);
                    todoContainer.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);
                    break;
                }
                // if the progress feature flag is not enabled and they are supposed to be
                // shown the progress tab, then this case will fall through to the default
            default:
                todoContainer.setVisibility(View.VISIBLE);
                if (this.progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                changesContainer.setVisibility(View.INVISIBLE);

                // make sure that if progress tab not enabled currentTab is not progress
                currentTab = TodoTabs.TODO_ACTIVITY;
                break;
        }

        //build bottom navigation
        List<BottomNavigationView.TabItem> items = new ArrayList<>();
        items.add(new BottomNavigationView.TabItem(TodoTabs.TODO_ACTIVITY.getValue(),
                getContext().getDrawable(R.drawable.wp_icon_general_task),
                getString(R.string.wp_todo_tasks_title),
                0));
        if (this.progressEnabled) {
            items.add(new BottomNavigationView.TabItem(TodoTabs.TODO_PROGRESS_ACTIVITY.getValue(),
                    getContext().getDrawable(R.drawable.wp_icon_progress_tab_bar),
                    getString(R.string.wp_todo_progress_title),
                    0));
        }
        items.add(new BottomNavigationView.TabItem(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(),
                getContext().getDrawable(R.drawable.wp_icon_changes_tab_bar),
                getString(R.string.wp_todo_changes_title),
                0));
        items.add(new BottomNavigationView.TabItem(TodoTabs.TODO_MORE_MENU.getValue(),
                getContext().getDrawable(R.drawable.wp_icon_more_horizontal),
                getString(R.string.wp_todo_more_tab_title),
                0));
        // Selects the item whose id equals currentTab, which the switch above has already made a
        // tab that exists.
        bottomNavigation.setItems(items, currentTab.getValue());

        // add broadcast receiver for changes to chart
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertReceiver,
                new IntentFilter(ACTION_PATIENT_ALERT_INVALIDATED));
        // Fills the badges at once instead of waiting for the first broadcast.
        updateTabBadges();

        // set bottom navigation listener
        bottomNavigation.setListener(this);

        // display banner
        showAdmissionBanner(view.findViewById(R.id.wp_todo_container));

        // Hands over whatever the data fragment already holds, so a recreated view shows tasks
        // without waiting for a new load; setPendingChange defers this if the state is saved.
        setPendingChange(dataFragment.getTaskList(), dataFragment.getTaskConfig());

        // attach bottom sheet to the view
        bottomSheet.bind(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onCreateView registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // First applies any configuration deferred by setPendingChange; badges are then refreshed
        // unless the data fragment is still loading.
        if (pendingRefresh) {
            applyPendingChange();
        }
        if (!this.dataFragment.isTaskLoading()) {
            onTasksChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView.
        outState.putBoolean(ARG_KEY_TIMEZONE_CHECKED, timezoneChecked);
        outState.putBoolean(ARG_KEY_BANNER_DISPLAYED, admissionBannerShown);
        outState.putBoolean(ARG_KEY_DEEPLINKED, deepLinkTriggered);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bottom sheet listens only while the fragment is started; onStop unregisters it.
        bottomSheet.registerListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        bottomSheet.unregisterListener();
    }

    // footer
    private void buildBottomSheet() {
        // "Show finished tasks" is always present. Create and manage-created items need outpatient
        // task creation, and manage reminders needs personalization. Questionnaire items are added
        // later, in onTaskItemsChanged. If there is no context, bottomSheet stays null.
        if (getContext() != null) {
            List<ToDoBottomSheetItem.Identifier> items = new ArrayList<>();
            items.add(ToDoBottomSheetItem.Identifier.SHOW_FINISHED_TASKS);
            if (ToDoUtils.canCreateOutpatientTask(getPatientContext())) {
                items.add(ToDoBottomSheetItem.Identifier.CREATE_TASK);
                items.add(ToDoBottomSheetItem.Identifier.MANAGE_CREATED_TASKS);
            }
            if (isPersonalizationEnabled()) {
                items.add(ToDoBottomSheetItem.Identifier.MANAGE_REMINDERS);
            }

            bottomSheet = new ToDoBottomSheetController(items, getContext(), getFragmentManager(), this);
            // Dismissing the sheet selects currentTab again, so the bar drops the "more" highlight
            // and returns to the visible tab.
            bottomSheet.setDismissListener(() -> ToDoHostFragment.this.bottomNavigation.onValueSelected(currentTab.getValue()));
        }
    }

    /** Banner for ED patients and Inpatients **/
    private void showBanner(String message) {
        // The flag makes the banner appear once per fragment instance, across recreation.
        if (admissionBannerShown) {
            return;
        }

        Context context = getContext();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.wp_generic_ok, null);
        // The dialog is kept weakly so onLoadCleared can dismiss it if it is still showing.
        alertDialogRef = new WeakReference<>(alertDialog.show());
        admissionBannerShown = true;
    }

    private void showAdmissionBanner(View view) {
        if (view == null) {
            return;
        }

        // The ED check comes first, so a patient who is both in the ED and admitted gets only the
        // ED message.
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isInED()) {
            showBanner(getContext().getString(R.string.wp_todo_ed_banner));
        } else if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isAdmitted()) {
            showBanner(getContext().getString(R.string.wp_todo_admission_banner));
        }
    }

    private void updateTabBadges() {
        // updates the numbers of the icon badges
        int taskCount = taskFragment != null ? taskFragment.getTaskCount() : 0;
        int changesCount = changeFragment != null ? changeFragment.getUncompletedCount() : 0;
        if (bottomNavigation != null) {
            bottomNavigation.setBadgeCount(TodoTabs.TODO_ACTIVITY.getValue(), taskCount);
            bottomNavigation.setBadgeCount(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(), changesCount);
        }
    }

    // data loading
    @Override
    public void loadData() {
        // Only progress data is refreshed here, and only when the feature created the progress
        // data fragment.
        if (progressDataFragment != null) {
            progressDataFragment.refresh();
        }
    }

    @Override
    public void onTaskItemsChanged(QuestionnaireTaskCollection taskCollection) {
        // update footer
        if (taskCollection.hasTasksOfType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.GENERAL)) {
            // Sheet items are only added here; this method does not remove them when a
            // questionnaire type later disappears.
            bottomSheet.addItem(ToDoBottomSheetItem.Identifier.ANSWER_QUESTIONNAIRE);
        }
        if (taskCollection.hasTasksOfType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.SYMPTOM_CHECK_IN)) {
            bottomSheet.addItem(ToDoBottomSheetItem.Identifier.RECORD_SYMPTOM);
        }
    }

    @Override
    public void onTasksChanged() {
        updateTabBadges();
    }

    @Override
    public void onTasksLoaded(CellConfig config, TimeZoneSettings tzInfo) {
        // Routes through setPendingChange so the configuration is applied at once or deferred
        // until onResume.
        setPendingChange(config, tzInfo);
    }

    @Override
    public void onChangesLoaded(ToDoChangesResponse changes) {
        // After the changes fragment has the new data, updateChangesState decides whether the task
        // list shows its animations.
        changeFragment.onChangesLoaded(changes);
        updateChangesState();
    }

    @Override
    public void onLoadCleared() {
        // Always shows the error state. If the patient may not view the assigned task list, it
        // first dismisses a banner that is still showing and then finishes the host activity.
        taskFragment.showErrorState();

        // if the patient's assigned task list can't be viewed, go back
        if (!ToDoUtils.canViewAssignedTaskList(getPatientContext())) {
            if (alertDialogRef != null && alertDialogRef.get() != null && alertDialogRef.get().isShowing()) {
                alertDialogRef.get().dismiss();
            }
            getActivity().finish();
        }
    }

    @Override
    public Hashtable<Task.TaskDocType, Integer> getTaskDocTypeCounts() {
        return dataFragment.getTaskCountsByType();
    }

    @Override
    public void openChangeDetails(String changeDate, String changeId) {
        // Marking a change read is left to the data fragment.
        dataFragment.markChangeRead(changeDate, changeId);
    }

    /**
     * Does nothing before setupFragments has assigned the data fragment.
     */
    public void reloadDataFragment() {
        if(dataFragment != null) {
            dataFragment.reloadAll();
        }
    }

    public boolean isTimezoneReady() {
        // With no data fragment this reports ready; otherwise it returns the data fragment's
        // isHasMore value, which gates personalization and the timezone dialog.
        if (dataFragment == null) {
            return true;
        }
        return dataFragment.isHasMore();
    }

    public void setAccessibilityImportant(boolean value) {
        // false hides the containers and the bar, with their descendants, from accessibility while
        // a drill-down screen covers them; onHostResult passes true again. Null views are skipped,
        // so the method can run before or after the view exists.
        if (value) {
            if (todoContainer != null) {
                todoContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (changesContainer != null) {
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (progressContainer != null) {
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }

            if (bottomNavigation != null) {
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if (todoContainer != null) {
                todoContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (changesContainer != null) {
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (progressContainer != null) {
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }

            if (bottomNavigation != null) {
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    public boolean isPersonalizationEnabled() {
        // All four conditions must hold; without a patient context the result is false.
        PatientContext patientContext = getPatientContext();
        if (patientContext != null) {
            IPEOrganization org = patientContext.getOrganization();
            return (org != null
                    && org.supportsFeature(SupportedFeature.MYC3_PERSONALIZATION)
                    && ToDoUtils.canPersonalizeAssignedTime(patientContext)
                    && isTimezoneReady());
        }
        return false;
    }

    //region Bottom Menu
    @Override
    public void onValueSelected(int tabId) {
        // Any id that is not a known tab becomes UNKNOWN, which matches no branch below except the
        // sheet collapse.
        final TodoTabs selectedEnum = TodoTabs.fromInt(tabId);

        // The more tab leaves currentTab unchanged, which is why dismissing the sheet can select
        // the previous tab again.
        if (selectedEnum == TodoTabs.TODO_MORE_MENU) {
            bottomSheet.expand();
            bottomSheet.announceAccessibilityFocus();
        } else {
            // Choosing any real tab closes an open sheet first.
            if (bottomSheet.isExpanded()) {
                bottomSheet.collapse();
            }

            // animate changes here
            if (currentTab != selectedEnum) {
                // Selecting the tab already shown skips the animation, so a repeated tap only
                // collapses the sheet.
                if (currentTab == TodoTabs.TODO_ACTIVITY) {
                    animateTabView(R.anim.wp_2do_fade_out, todoContainer, View.INVISIBLE);
                } else if (currentTab == TodoTabs.TODO_CHANGES_ACTIVITY) {
                    animateTabView(R.anim.wp_2do_fade_out, changesContainer, View.INVISIBLE);
                } else if (currentTab == TodoTabs.TODO_PROGRESS_ACTIVITY) {
                    animateTabView(R.anim.wp_2do_fade_out, progressContainer, View.INVISIBLE);
                    // Progress toasts are on only while the progress tab is visible.
                    progressFragment.setShowToasts(false);
                }

                if (selectedEnum == TodoTabs.TODO_ACTIVITY) {
                    // The incoming view is made visible before its fade-in starts; outgoing views
                    // turn INVISIBLE only when their fade-out ends, through the animation
                    // listener.
                    todoContainer.setVisibility(View.VISIBLE);
                    animateTabView(R.anim.wp_2do_fade_in, todoContainer, View.VISIBLE);
                } else if (selectedEnum == TodoTabs.TODO_CHANGES_ACTIVITY) {
                    changesContainer.setVisibility(View.VISIBLE);
                    animateTabView(R.anim.wp_2do_fade_in, changesContainer, View.VISIBLE);
                } else if (selectedEnum == TodoTabs.TODO_PROGRESS_ACTIVITY) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progressFragment.setShowToasts(true);
                    // Calling onResume directly makes the progress fragment refresh each time its
                    // tab is shown, since switching tabs changes only container visibility.
                    progressFragment.onResume();
                    animateTabView(R.anim.wp_2do_fade_in, progressContainer, View.VISIBLE);
                }
                // currentTab is updated only after both animations have started.
                this.currentTab = selectedEnum;
            }
        }
    }

    private void animateTabView(int animationResource, final View viewToAnimate, final int endVisibility) {
        // The final visibility is applied in onAnimationEnd instead of before, so the fade-out
        // stays visible while it plays.
        Animation animation = AnimationUtils.loadAnimation(getContext(), animationResource);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // intentionally left empty to provide a definition in the interface
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.setVisibility(endVisibility);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // intentionally left empty to provide a definition in the interface
            }
        });
        // Any animation still running on the view is cleared so only the new one drives it.
        viewToAnimate.clearAnimation();
        viewToAnimate.startAnimation(animation);
    }
    //endregion

    //region Progress
    @Override
    public boolean isDataReady() {
        // This method and the progress methods below call progressDataFragment without a null
        // check, so they rely on the progress feature having created it.
        return progressDataFragment.isLoaded();
    }

    @Override
    public TaskProgressResponse getProgressResponse(ToDoProgressDisplayFragment.ProgressRange range) {
        return progressDataFragment.getProgress(range);
    }

    @Override
    public String getProgressMessage(ToDoProgressDisplayFragment.ProgressRange range) {
        // Returns whatever progressDataFragment.takeError gives for the range.
        return progressDataFragment.takeError(range);
    }

    @Override
    public void onProgressLoaded(boolean hasNext, ToDoProgressDisplayFragment.ProgressRange range) {
        progressFragment.onDataLoaded(hasNext, range);
    }

    @Override
    public void onProgressError(boolean error, ToDoProgressDisplayFragment.ProgressRange range) {
        this.progressFragment.onLoadFailed(error, range);
    }

    @Override
    public int getTaskCountForType(Task.TaskDocType taskDocType) {
        return this.progressDataFragment.getTaskCount(taskDocType);
    }
    //endregion

    //region Refresh Fragment
    public void setBottomSheetEnabled(boolean checked) {
        // Keeps the sheet's "show finished" check in step with a change made elsewhere.
        bottomSheet.setFinishedTasksChecked(checked);
    }

    public void reloadTasks() {
        // Reloads only the change list through the data fragment, not the tasks.
        this.dataFragment.reloadChanges();
    }

    public void refreshData() {
        if (dataFragment != null && taskFragment != null) {
            dataFragment.reloadAll();
            taskFragment.showLoadingState();
        }
        ToDoUtils.openMyChartRef(getContext());
    }
    //endregion

    //region Task Fragment
    @Override
    public void onShowFinishedTasksChanged(boolean value) {
        // The data fragment's isRefreshing value holds the show-finished state, which
        // isShowFinishedTasks also reads; the change applies only when the requested value differs
        // from it, so a repeated value does nothing.
        if (
                dataFragment != null
                && dataFragment.isRefreshing() != value
        ) {
            taskFragment.setShowCompleted(value);
            dataFragment.setRefreshing(value);
        }
    }

    @Override
    public void onCreateTaskClicked() {
        PatientContext patientContext = getPatientContext();
        if ((componentHostRef != null && componentHostRef.get() != null) && (patientContext != null)) {
            // A new task starts with a default FrequencyInfo and one occurrence; setting this
            // fragment as target lets the new screen reach back to this host.
            PatientCreatedTask patientCreatedTask = new PatientCreatedTask(new FrequencyInfo());
            patientCreatedTask.setOccurrences(1);
            Fragment newFragment = PatientCreatedTaskFragment.newInstance(patientContext, patientCreatedTask);
            newFragment.setTargetFragment(this, 0);
            componentHostRef.get().navigateTo(newFragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void onTaskSelected(Task task) {
        String taskId = task.getTaskId();
        // The instant is always empty here; the same empty value goes to pickQuestionnaireId and
        // launchQuestionnaire.
        String taskInstant = "";
        String questionnaireId = task.getTaskInfo().getQuestionnaireSeries().pickQuestionnaireId(taskId, taskInstant);
        launchQuestionnaire(taskId,taskInstant,questionnaireId);
    }

    public void updateTaskInstances(List<TaskInstance> instances) {
        dataFragment.markInstancesViewed(instances);
    }

    public void updateChangesState() {
        if (taskFragment != null) {
            // The animations show only when the task list has an active selection and the changes
            // list is present and not empty.
            boolean showSection = taskFragment.hasActiveSelection() && changeFragment != null && !changeFragment.isEmpty();
            taskFragment.setAnimationsVisible(showSection);
        }
    }

    @Override
    public boolean isShowFinishedTasks() {
        return dataFragment != null && dataFragment.isRefreshing();
    }
    //endregion

    //region Changes Fragment
    public void saveChange(ToDoChange change) {
        // Nothing is sent without a patient.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {

            TodoWebServiceProvider.getInstance().putViewedToDoChange(getPatientContext(), change.getChangeId(), change.getChangeDate(), false).setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                @Override
                public void onWebServiceComplete(SuccessResponse result) {
                    if (result.isSuccess()) {
                        ToDoUtils.openMyChartRef(getContext());
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    // do nothing when changes fail to save
                }
            }).run();
        }
    }

    @Override
    public ToDoChangesResponse getChangeList() {
        return dataFragment.getChanges();
    }

    @Override
    public void onChangesFailed(WebServiceFailedException ex) {
        changeFragment.onChangesFailed(ex);
    }
    //endregion

    //region Host Result Listener
    @Override
    public void onHostResult(ToDoShared.ToDoHostType type, ToDoShared.ToDoHostResultType resultCode, Intent intent) {
        // Title and accessibility are restored for every result type before the null check below,
        // so returning from any drill-down unhides the containers.
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext())); // reset title
        setAccessibilityImportant(true);                              // reset accessibility

        // A missing task fragment means results are not processed.
        if (taskFragment == null) {
            return;
        }
        switch (type) {
            case PATIENT_CREATED_TASK:
            case MANAGE_REMINDER_HOST:
            case MANAGE_REMINDER_SCHEDULE_HOST:
                if (resultCode == ToDoShared.ToDoHostResultType.OK) {
                    // Marking progress not loaded makes isDataReady report false until progress
                    // data is fetched again.
                    this.refreshData();
                    if (progressDataFragment != null) {
                        progressDataFragment.setLoaded(false);
                    }
                }
                break;
            case MEDS_BUCKET_TASK_HOST:
                if (resultCode == ToDoShared.ToDoHostResultType.OK) {
                    // A changed medication bucket task replaces its entry in the loaded list and
                    // is redrawn without a network reload; a null task or list is skipped.
                    MedsBucketTask task = MedsBucketTaskHostFragment.getTaskFromIntent(intent);
                    if (task != null && dataFragment != null && dataFragment.getTaskList() != null) {
                        dataFragment.getTaskList().replaceTask(task);
                        taskFragment.onTasksLoaded(dataFragment.getTaskList());
                    }
                }
                break;
        }
    }
    //endregion

    //region Bottom Sheet
    @Override
    public void onQuestionnaireClicked(QuestionnaireSeries.PersistentQuestionnaireSeriesType seriesType) {
        // One matching questionnaire opens directly, several open a list, and zero does nothing.
        int count = dataFragment.getTaskItems().countTasksOfType(seriesType);
        if (count == 1) {
            Task task = dataFragment.getTaskItems().getTasksOfType(seriesType).get(0);
            onTaskSelected(task); // auto launch questionnaire
        } else if (count > 1) {
            openQuestionnaireList(seriesType); // launch list
        }
    }

    @Override
    public void onManageRemindersClicked() {
        PatientContext patientContext = getPatientContext();
        if ((componentHostRef != null && componentHostRef.get() != null) && (patientContext != null)) {
            IPEOrganization orgInfo = patientContext.getOrganization();
            IPEPerson person = patientContext.getPatient();
            // Reminders are opened only when both the organization and the patient are present.
            if (orgInfo != null && person != null) {
                // cache the task list and time zone
                String accountId = person.getIdentifier();
                // The task list and notification timezone are cached under the patient's
                // identifier before navigating, so the reminder screens can read them by these
                // keys.
                ToDoValueCache.putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS",
                        dataFragment.getTaskList(),
                        accountId);
                ToDoValueCache.putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE",
                        dataFragment.getTaskConfig().getNotificationTimeZone(),
                        accountId);

                // Containers stay hidden from accessibility until onHostResult restores them.
                setAccessibilityImportant(false);
                Fragment newFragment;
                // Organizations with notification settings get the reminder host screen; others go
                // straight to the reminder detail screen.
                if (orgInfo.supportsFeature(SupportedFeature.MYC3_NOTIFICATION_SETTINGS)) {
                    newFragment = ManageReminderHostFragment.getInstance(patientContext);
                } else {
                    newFragment = ReminderDetailFragment.getInstance(patientContext);
                }
                newFragment.setTargetFragment(this, 0);
                componentHostRef.get().navigateTo(newFragment, NavigationType.DRILLDOWN);
            }
        }

    }

    @Override
    public void onManageCreatedTasksClicked() {
        PatientContext patientContext = getPatientContext();
        if ((componentHostRef != null && componentHostRef.get() != null) && (patientContext != null)) {
            setAccessibilityImportant(false);
            Fragment newFragment = PatientCreatedTasksFragment.newInstance(patientContext);
            newFragment.setTargetFragment(this, 0);
            componentHostRef.get().navigateTo(newFragment, NavigationType.DRILLDOWN);
        }
    }
    //endregion

    // region Pending Change
    private void applyPendingChange() {
        // Cleared first, so the configuration is applied once whichever path called this method.
        this.pendingRefresh = false;
        if (pendingChange != null) {
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
            }

            // The configuration decides whether the timezone check runs, using the settings stored
            // alongside it.
            if (pendingChange.shouldCheckTimezone()) {
                // updates timezone info
                checkTimezoneDifference(pendingChangeInfo);
            }

            // The task fragment takes the configuration only while it is added.
            if (taskFragment != null && taskFragment.isAdded()) {
                taskFragment.onTasksLoaded(pendingChange);

                // A task deep link needs both id and instant to be non-blank. Otherwise the
                // overdue flag is used if its key exists. deepLinkTriggered makes either run once,
                // and because of the else-if a task deep link that has already fired also blocks
                // the overdue branch.
                if (
                        getArguments() != null &&
                        getArguments().containsKey(ARG_KEY_DEEP_LINK_TASK_ID) &&
                        !StringUtils.isBlank(getArguments().getString(ARG_KEY_DEEP_LINK_TASK_ID)) &&
                        getArguments().containsKey(ARG_KEY_DEEP_LINK_TASK_INSTANT) &&
                        !StringUtils.isBlank(getArguments().getString(ARG_KEY_DEEP_LINK_TASK_INSTANT))
                ) {
                    // Restored from saved state, so a recreated fragment does not filter again.
                    if (!deepLinkTriggered) {
                        taskFragment.applyFilter(getArguments().getString(ARG_KEY_DEEP_LINK_TASK_ID),
                                getArguments().getString(ARG_KEY_DEEP_LINK_TASK_INSTANT));
                        deepLinkTriggered = true;
                    }
                } else if (getArguments() != null && getArguments().containsKey(ARG_KEY_DEEP_LINK_TASK_OVERDUE) && !deepLinkTriggered) {
                    taskFragment.handleOverdueExpanded(getArguments().getBoolean(ARG_KEY_DEEP_LINK_TASK_OVERDUE));
                    deepLinkTriggered = true;
                }
            }
        } else {
            // With no configuration the bar is hidden; since the fields are cleared below, a
            // second call without a new setPendingChange also hides it.
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.GONE);
            }
        }

        // Both fields are cleared on every path, leaving nothing pending.
        pendingChange = null;
        pendingChangeInfo = null;
    }
    // endregion

    // region Timezones
    /** Timezone Difference Alert **/
    private void checkTimezoneDifference(TimeZoneSettings tzInfo) {
        // check for flag
        if (timezoneCustomized && !timezoneChecked) {
            // Runs only with timezone customization on and before the first completed check. If no
            // available zone matches the device, it returns before setting timezoneChecked, so the
            // next configuration tries again.
            TimeZoneInfo newTimezone = findTimezone(tzInfo.getAvailableTimeZones());
            TimeZoneInfo currentTimezone = tzInfo.getNotificationTimeZone();

            // Nothing is compared until a matching zone is found.
            if (newTimezone == null) {
                return;
            }

            // check for difference and customization
            if (tzInfo.isAlertWhenTimeZoneDiffers() && newTimezone.getUtcOffset() != currentTimezone.getUtcOffset()) {
                // With a dialog, the update button is offered. Without personalization, a toast
                // reports both zone names. When the viewed patient was changed, the message also
                // names the patient by nickname.
                if (isTimezoneReady() && ToDoUtils.canPersonalizeAssignedTime(getPatientContext())) {
                    if (!getPatientContext().isPatientChanged()) {
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff),
                                newTimezone.getLongName());
                        showTimezoneDialog(message, newTimezone, currentTimezone, false);
                    } else {
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_subject),
                                newTimezone.getLongName(),
                                getPatientContext().getPatient().getNickname());

                        showTimezoneDialog(message, newTimezone, currentTimezone, true);
                    }
                } else { // no customization, toast the alert
                    // Toast path for when the timezone isn't ready or the patient can't
                    // personalize the assigned time.
                    if (!getPatientContext().isPatientChanged()) {
                        String message = String.format(
                                getContext().getString(R.string.wp_todo_alert_timezone_diff_toast),
                                newTimezone.getLongName(),
                                currentTimezone.getLongName());
                        ToastUtil.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        String message = String.format(
                                getContext().getString(R.string.wp_todo_alert_timezone_diff_toast_subject),
                                newTimezone.getLongName(),
                                getPatientContext().getPatient().getNickname(),
                                currentTimezone.getLongName());
                        ToastUtil.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // mark flag value
            timezoneChecked = true;
        }
    }

    /**
     * When the patient was changed, the caller passes preferNegative true, so focus starts on
     * keeping the current zone instead of updating.
     */
    private void showTimezoneDialog(String message, final TimeZoneInfo newTimezone, TimeZoneInfo currentTimezone, boolean preferNegative) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.wp_todo_alert_timezone_diff_header);
        alertDialog.setMessage(message);

        // buttons
        String positive = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_update), newTimezone.getLongName());
        // Button labels insert the zone names, the new zone into the update label and the current
        // zone into the dismiss label.
        String negative = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_dismiss), currentTimezone.getLongName());
        // Update and dismiss are both offered only when the patient can personalize the assigned
        // time; the update button calls updateTimezone. Otherwise only a plain dismiss button is
        // shown.
        if (ToDoUtils.canPersonalizeAssignedTime(getPatientContext())) {
            alertDialog.setNegativeButton(negative, null);
            alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateTimezone(newTimezone);
                }
            });

            // focus the preferred button
            AlertDialog alert = alertDialog.show();
            // getButton returns the buttons only after show(), so styling and focus come after it.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

            // preferNegative chooses which button gets initial focus.
            if (!preferNegative) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            } else {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            }
            // Touching outside does not close the dialog, so the user must choose a button.
            alert.setCanceledOnTouchOutside(false);
        } else {
            // Plain dismiss label with no zone name.
            alertDialog.setNegativeButton(R.string.wp_todo_alert_timezone_diff_dismiss, null);
            AlertDialog alert = alertDialog.show();
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            alert.setCanceledOnTouchOutside(false);
        }
    }

    private TimeZoneInfo findTimezone(List<String> availableTimezones) {
        // A null list means no match.
        if (availableTimezones == null) {
            return null;
        }

        List<TimeZoneInfo> items = new ArrayList<>();
        for (String item : availableTimezones) {
            items.add(new TimeZoneInfo(item));
        }
        // Device zone that all three passes below compare against.
        TimeZoneInfo currentTime = ToDoUtils.currentZonedTime();

        // check zone object first
        for (TimeZoneInfo zone: items) {
            // Three passes in falling strictness: equality, then long name, then UTC offset.
            // Within a pass the first entry in list order wins, so if two entries share the
            // device's offset and neither matches by equality or name, the earlier one is
            // returned.
            if (zone.equals(currentTime)) {
                return zone;
            }
        }
        // check names second
        for (TimeZoneInfo zone : items) {
            // Name match for when no entry is equal to the device zone.
            if (zone.getLongName().equals(currentTime.getLongName())) {
                return zone;
            }
        }
        // check offsets
        for (TimeZoneInfo zone : items) {
            // Last resort: any zone with the same UTC offset.
            if (zone.getUtcOffset() == currentTime.getUtcOffset()) {
                return zone;
            }
        }

        // No available zone matches the device.
        return null;
    }

    private void updateTimezone(final TimeZoneInfo timezone) {
        // The overlay is shown before the patient check below.
        taskFragment.showLoadingOverlay();
        // The request sends the zone's title.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            TodoWebServiceProvider.getInstance().putNotificationTimeZoneSetting(getPatientContext(), timezone.getTitle()).setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                @Override
                public void onWebServiceComplete(SuccessResponse result) {
                    if (result.isSuccess()) {
                        // On success the zone is applied to the loaded data first, so the redraw
                        // and the summary reload that follow use it.
                        dataFragment.applyChange(timezone); // updates the loaded data
                        dataFragment.reloadTaskSummary();
                        taskFragment.onTasksLoaded(dataFragment.getTaskList());
                        String message = String.format(getContext().getString(R.string.wp_todo_service_puttimezone_notification_succeed), timezone.getLongName());
                        ToastUtil.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        // On a response without success, or on an error below, the task list is
                        // redrawn with the unchanged data and a failure toast shows.
                        taskFragment.onTasksLoaded(dataFragment.getTaskList());
                        ToastUtil.makeToast(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    // Error path, same redraw and failure toast as a response without success.
                    taskFragment.onTasksLoaded(dataFragment.getTaskList());
                    ToastUtil.makeToast(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                }
            }).run();
        }
    }

    private void setPendingChange(CellConfig cellConfig, TimeZoneSettings info) {
        // Only the newest configuration is kept; two loads while the state is saved apply just the
        // second.
        this.pendingChange = cellConfig;
        this.pendingChangeInfo = info;

        // Once onSaveInstanceState has run, applying is put off until onResume; otherwise it
        // happens at once.
        if (isStateSaved()) {
            // only refresh changes once state is no longer saved
            pendingRefresh = true;
        } else {
            pendingRefresh = false;
            applyPendingChange();
        }
    }

    public CellConfig getPendingChangeOrReload() {
        // When the data fragment is not loading, its current list and config are applied again
        // through onTasksLoaded before returning.
        if (dataFragment != null && !dataFragment.isTaskLoading()) {
            onTasksLoaded(dataFragment.getTaskList(), dataFragment.getTaskConfig());
        }

        // Returns the current task list, or null if there is no data fragment.
        return dataFragment != null ? dataFragment.getTaskList() : null;
    }
    // endregion

    //region Questionnaire
    public void openQuestionnaireList(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        // The list opens only when the host activity is still referenced.
        if ((componentHostRef != null && componentHostRef.get() != null)) {
            Fragment fragment = QuestionnaireListFragment.newInstance(this.getPatientContext(), type);
            fragment.setTargetFragment(this, 0);
            componentHostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public QuestionnaireTaskCollection getQuestionnaireTaskCollection() {
        return dataFragment.getTaskItems();
    }

    public void launchQuestionnaire(String taskId, String taskInstant, String questionnaireId) {
        // Nothing happens if the questionnaire component or its intent is unavailable.
        IQuestionnairesBridgingComponentAPI questionnairesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);
        if (questionnairesComponentAPI != null) {
            Intent questionnaireIntent = questionnairesComponentAPI.createQuestionnairesBridgingIntent(getPatientContext(), getContext(), questionnaireId, taskId, taskInstant);
            if (questionnaireIntent != null) {
                // Request code 1003 matches the onActivityResult case that schedules a delayed
                // reload and the submitted toast.
                startActivityForResult(questionnaireIntent, 1003);
            }
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // set back to do title value
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));

        // The title is reset even when the task fragment is missing and the result is ignored.
        if (taskFragment == null) {
            return;
        }
        // Each request code has its own rule for which results trigger a reload.
        switch (requestCode) {
            // Code 1 refreshes only on RESULT_OK.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.dataFragment != null) {
                        refreshData();
                    }
                }
                break;
            // Codes 2, 3, 1001 and 1002 refresh on any result except RESULT_CANCELED, including
            // custom result codes.
            case 2:
            case 3:
            case 1001:
            case 1002:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (this.dataFragment != null) {
                        this.refreshData();
                    }
                }
                break;
            // Code 1004 reloads tasks and changes whatever the result code.
            case 1004:
                if (this.dataFragment != null) {
                    this.dataFragment.reloadAll();
                    this.dataFragment.reloadChanges();
                    taskFragment.showLoadingState();
                    ToDoUtils.openMyChartRef(getContext());

                }
                break;
            // Code 1005 reloads tasks only, on any result except RESULT_CANCELED.
            case 1005:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (this.dataFragment != null) {
                        this.dataFragment.reloadAll();
                        taskFragment.showLoadingState();
                    }
                }
                break;
            // Code 1003 comes from launchQuestionnaire.
            case 1003:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (this.dataFragment != null) {
                        // The loading state shows at once, while the reload of tasks and changes
                        // runs 2000 ms later on the Timer's own thread; a new Timer is created for
                        // each result.
                        Timer timer = new Timer();
                        TimerTask refreshTime = new TimerTask() {
                            @Override
                            public void run() {
                                dataFragment.reloadAll();
                                dataFragment.reloadChanges();
                                ToDoUtils.openMyChartRef(getContext());
                            }
                        };
                        // The delay is in milliseconds, so the reload starts two seconds after
                        // this call.
                        timer.schedule(refreshTime, 2000);
                        taskFragment.showLoadingState();

                        // check activity for result data if finished or dismissed
                        if (data != null && data.getBooleanExtra("RESULT_EXTRA_IS_PERSISTENT_QUESTIONNAIRE", false)) {
                            // display the successful submit toast if the user has submitted the questionnaire
                            ToastUtil.makeToast(getContext(), R.string.wp_todo_questionnaire_submitted, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Any other request code is ignored apart from the title reset above.
            default:
                //Do nothing
                break;
        }
    }
}
