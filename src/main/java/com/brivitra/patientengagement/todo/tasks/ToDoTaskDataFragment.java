package com.brivitra.patientengagement.todo.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.QuestionnaireTaskCollection;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoSummaryResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Headless data holder for the to-do screens: it fetches the summary, changes and task items,
 * keeps the results across configuration changes, and pushes them to the parent fragment through
 * the listener interfaces.
 */
public class ToDoTaskDataFragment extends Fragment {

    /**
     * Null until a background load finishes, and reset to null by reloadAll so callers can tell a
     * reload is in flight.
     */
    private CellConfig taskList = null;
    private ToDoSummaryResponse taskResponse;
    /**
     * Null means no changes request has finished yet; an empty response means the request ran and
     * failed.
     */
    private ToDoChangesResponse changes;
    private boolean refreshing;
    /**
     * Starts true and is overwritten from the summary response's notification flag on every load.
     */
    private boolean hasMore = true;
    private final QuestionnaireTaskCollection taskItems = new QuestionnaireTaskCollection();
    /**
     * Instances already logged as viewed during this fragment's life, so each one is sent to the
     * server at most once.
     */
    private HashSet<TaskInstance> viewedInstances = new HashSet<>();

    private AsyncTask<ToDoSummaryResponse, Void, CellConfig> loadTask;

    /*
     * Callback interface, used to communicate with the UI on loading events.
     */
    interface TaskHostListener {
        void onTasksLoaded(CellConfig config, TimeZoneSettings tzSettings);
        void onTasksChanged();
        void onLoadCleared();
    }

    /**
     * Returns takes a list of tasks from the web server and returns
     * a populated configuration to be used to display into cells.
     */
    private static class TaskLoadTask extends AsyncTask<ToDoSummaryResponse, Void, CellConfig> {

        interface TaskLoadCallback {
            void onLoadFailed();
            void onLoadSucceeded(CellConfig config);
        }

        private PatientContext patientContext;
        private TaskLoadCallback callback;

        public TaskLoadTask(PatientContext patientContext, TaskLoadCallback callback) {
            this.patientContext = patientContext;
            this.callback = callback;
        }

        @Override
        protected CellConfig doInBackground(ToDoSummaryResponse... params) {
            // Only the first argument is read; the task is always started with exactly one
            // response.
            ToDoSummaryResponse taskResponse = params[0];

            CellConfig cell = new CellConfig();

            cell.populate(patientContext, taskResponse.getAppointments(), taskResponse.getHealthAdvisories(),
                    taskResponse.getExtraItems(), taskResponse.getTasks(), null, null, taskResponse.getAdditionalTimeZoneSettings());

            // Overdue and future links are both stamped with the current date so they sit under
            // today's section.
            if( cell.getOverdueCount() > 0 && cell.shouldShowLinks() ){
                cell.addLinkItem(new Date(), new CellConfig.TaskLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE));
            }

            if( cell.getFutureCount() > 0 && cell.shouldShowLinks() ){
                cell.addLinkItem(new Date(), new CellConfig.TaskLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE));
            }
            return cell;
        }

        @Override
        protected void onPostExecute(CellConfig cell) {
            // doInBackground never returns null here, so the failure branch runs only if populate
            // is changed to yield none.
            if (cell == null) {
                callback.onLoadFailed();
            } else {
                callback.onLoadSucceeded(cell);
            }
        }
    }

    private TaskHostListener hostListener;
    private TaskChangeListener changeListener;
    private TaskListListener taskListener;

    /**
     * A companion push throws away everything cached and fetches both the summary and the changes
     * again.
     */
    private BroadcastReceiver companionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAll(); // trigger a complete refresh
            reloadChanges();
        }
    };

    /**
     * Call the load listener and updates the cached tasks list
     * @param taskList The cell configuration
     */
    private void updateTaskList(CellConfig taskList){
        // A null configuration is ignored so the last good list stays on screen.
        if (taskList != null){
            this.taskList = taskList;
            if (hostListener != null) {
                hostListener.onTasksLoaded(this.taskList, getTaskConfig());
            }
        }
    }

    private boolean isTaskFeatureEnabled() {
        return ToDoUtils.canShowPersistentQuestionnaires(getPatientContext());
    }

    /**
     * Starts the task loading off of the main thread
     * @param taskResponse The raw response from the server
     */
    private void startTaskLoad(ToDoSummaryResponse taskResponse){
        // Without a patient in the arguments there is nothing to load, and no task is created.
        if (getPatientContext() == null) {
            // short exit
            return;
        }

        loadTask = new TaskLoadTask(getPatientContext(), new TaskLoadTask.TaskLoadCallback() {
            @Override
            public void onLoadFailed() {
                if (hostListener != null) {
                    hostListener.onLoadCleared();
                    notifyHostChanged();
                }
            }

            @Override
            public void onLoadSucceeded(CellConfig config) {
                updateTaskList(config);
                notifyHostChanged();
            }
        });

        // Set before the load starts, so isHasMore reflects the newest response even while the
        // cells are still being built.
        hasMore = taskResponse.isNotifOn();

        // The thread pool executor lets this load overlap other AsyncTasks instead of waiting
        // behind them in the serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskResponse);
    }

    private void fetchTaskSummary(){
       if( getPatientContext() == null || getPatientContext().getPatient() == null ) {
           return;
       }
       List<String> types = new ArrayList<>();
       // Appointments and health reminders are requested here only when the home page cannot show
       // them itself; otherwise they would appear in both places.
       if(ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class).
               checkHomePageProxyAccess(getPatientContext()) != ComponentAccessResult.ACCESS_ALLOWED){
           // include these types here when the home page doesn't have access to them
           if(ToDoUtils.canViewAppointmentReview(getPatientContext())){
               types.add(Integer.toString(ToDoShared.ToDoEventType.APPOINTMENT.getIntegerValue()));
           }
           if(ToDoUtils.canViewHealthReminders(getPatientContext())){
               types.add(Integer.toString(ToDoShared.ToDoEventType.HEALTHADVISORY.getIntegerValue()));
           }
       }
       if(ToDoUtils.canViewUpcomingOrders(getPatientContext())){
           types.add(Integer.toString(ToDoShared.ToDoEventType.UPCOMINGORDERS.getIntegerValue()));
       }
       if (ToDoUtils.canViewAssignedTaskList(getPatientContext()) ||
               ToDoUtils.canCreatePatientCreatedTask(getPatientContext())) {
           types.add(Integer.toString(ToDoShared.ToDoEventType.TASKS.getIntegerValue()));
       }

       // An empty type list is still sent; the request itself is not skipped.
       TodoWebServiceProvider.getInstance().getToDos(getPatientContext(), types).setCompleteListener(new OnWebServiceCompleteListener<ToDoSummaryResponse>() {
            @Override
            public void onWebServiceComplete(ToDoSummaryResponse response) {
                // Kept so reloadTaskSummary, applyChange and getTaskConfig can work without
                // another round trip.
                ToDoTaskDataFragment.this.taskResponse = response; // cache the response for loading later for config stuff
                startTaskLoad(response);
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // The host gets the first chance to handle the failure, for example an expired
                // session, before a general toast is shown.
                if(getContext() instanceof IComponentHost) {
                    IComponentHost componentHost = (IComponentHost) getContext();
                    boolean sessionExpired = componentHost.handleWebServiceFailure(ex);
                    if(!sessionExpired){
                        // Only show a general server connection error if the host didn't handle the failure
                        ToDoUtils.showServerErrorToast(getActivity());
                    }
                } else {
                    ToDoUtils.showServerErrorToast(getActivity());
                }
                if (hostListener != null) {
                    hostListener.onLoadCleared();
                }
            }
        }).run();
    }

    public static ToDoTaskDataFragment newInstance(PatientContext patientContext) {
        final ToDoTaskDataFragment retval = new ToDoTaskDataFragment();
        Bundle args = new Bundle();
        // The key must match the one getPatientContext reads.
        args.putParcelable("ToDo_PatientContext", patientContext);
        retval.setArguments(args);
        return retval;
    }

    /**
     * Call the Web Service to fetch the list of task items for the patient and update local caches.
     */
    private void fetchTaskList() {
        PatientContext patientContext = getPatientContext();
        if (patientContext != null && patientContext.getPatient() != null) {
            TodoWebServiceProvider.getInstance()
                    .getPersistentTasks(patientContext)
                    .setCompleteListener(response -> {
                            // A null item list is treated as empty, so listeners always receive a
                            // collection.
                            List items;
                            if (response.getTasks() != null) {
                                items = response.getTasks();
                            } else {
                                items = new ArrayList<>();
                            }

                            taskItems.setTasks(items);
                            if (taskListener != null) {
                                taskListener.onTaskItemsChanged(taskItems);
                            }
                    })
                    .run();
        }
    }

    private void fetchChanges(){
        if( getPatientContext() == null || getPatientContext().getPatient() == null ) {
            return;
        }
        // The two numbers are passed to the changes service as given.
        TodoWebServiceProvider.getInstance().getToDoChanges(getPatientContext(), 5, 6).setCompleteListener(new OnWebServiceCompleteListener<ToDoChangesResponse>() {
            @Override
            public void onWebServiceComplete(ToDoChangesResponse response) {
                // The actions are built once per change before anyone is notified, so listeners
                // see complete changes.
                for(ToDoChange change: response.getToDoChanges()){
                    // build the actions post login
                    change.buildActions();
                }
                changes = response;
                if(changeListener != null) changeListener.onChangesLoaded(changes); // notify the change listener
                notifyHostChanged(); // rebuild the adapter with the changes.
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Storing an empty response instead of null tells callers that the request was
                // made, even though it failed.
                changes = new ToDoChangesResponse(); // so we know that server call had been made before.
                if(changeListener != null) changeListener.onChangesFailed(ex); // notify the change listener
                notifyHostChanged(); // so that the fragment knows that changes have been populated with what ever callback
            }
        }).run();
    }

    public void reloadChanges(){
        if( hasChangesAccess() ){
            // Cleared first so getChanges returns null while the new request is pending.
            changes = null;
            fetchChanges();
        }
    }

    public void reloadAll(){
        taskList = null;
        // Cancel the task load just in case
        if( loadTask != null ) loadTask.cancel(true);
        fetchTaskSummary(); // kick off the load
    }


    public void reloadTaskSummary() {
        // Rebuilds the cells from the cached response; the cached response must be non-null,
        // because startTaskLoad reads from it.
        startTaskLoad(taskResponse);
    }

    /**
     * Adds the given timezone to the cached summary response
     * @param tz The timezone to add
     */
    public void applyChange(TimeZoneInfo tz){
        // Requires a summary response to have been cached; before the first successful fetch the
        // response is null.
        taskResponse.addTimeZone(tz);
    }

    public void setRefreshing(boolean isRefreshing){
        refreshing = isRefreshing;
    }

    /**
     * Returns true if there is access to view the assigned task list
     */
    protected boolean hasChangesAccess() {
        return getPatientContext() != null && ToDoUtils.canViewAssignedTaskList(getPatientContext());
    }

    /**
     * Marks a change as read
     * @param changeDate The date of the changed localItemId
     * @param changeId The id of the localItemId
     */
    public void markChangeRead(String changeDate, String changeId){
        if(changes != null) {
            // Blank ids match nothing, but the host is still notified below.
            if(!StringUtils.isBlank(changeDate) && !StringUtils.isBlank(changeId)) {
                for (int i = 0; i < changes.getToDoChanges().size(); i++) {
                    // Every entry with the same date and id is marked, not just the first one.
                    if (changes.getToDoChanges().get(i).getChangeDate().equals(changeDate) &&
                            changes.getToDoChanges().get(i).getChangeId().equals(changeId)) {
                        changes.getToDoChanges().get(i).setViewedByUser(true);
                    }
                }
            }
        }
        // notifies the host that we've had a change
        notifyHostChanged();
    }

    /**
     * Returns the list of cached task items
     */
    public QuestionnaireTaskCollection getTaskItems() {
        return taskItems;
    }

    /**
     * Hits the Web Service to register which task instances were shown on the screen.
     * Instances already logged by this fragment are skipped.
     */
    public void markInstancesViewed(List<TaskInstance> instances) {
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            List<TaskInstanceLogInfo> instanceLogInfos = new ArrayList<>();
            // An instance already in the set is skipped, and an instance not yet seen is recorded
            // before the request goes out, so a failed request is never retried for it.
            for (TaskInstance instance : instances) {
                if(!viewedInstances.contains(instance)) {
                    viewedInstances.add(instance);
                    instanceLogInfos.add(new TaskInstanceLogInfo(instance,
                            TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
                }
            }
            if (instanceLogInfos.size() < 1) {
                return;  // Nothing left to log.
            }
            TodoWebServiceProvider.getInstance()
                    .logTaskInstances(getPatientContext(), instanceLogInfos)
                    .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                        // Logging views is best-effort, so both success and failure are ignored.
                        @Override
                        public void onWebServiceComplete(SuccessResponse response) {
                            // the response is ignored
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            // errors are ignored
                        }
                    })
                    .run();
        }
    }

    /**
     * Returns the patient context of this data patient from the fragment's argument bundle.
     * @return The patient context
     */
    protected PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")){
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Utility to chart the totals of bindings together by their type.
     * @return Chart containing the count of each type of item.
     */
    public Hashtable<Task.TaskDocType, Integer> getTaskCountsByType(){
        // Returns a fresh empty table before any load, never null.
        if(taskList != null) return taskList.getTaskCountsByType();
        //otherwise the taskList is empty
        return new Hashtable<Task.TaskDocType, Integer>();
    }




    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        // The parent must implement all three listener interfaces; a missing one fails fast when
        // attaching. A null parent throws a NullPointerException while the message is being built.
        Fragment fragment = getParentFragment();
        if(!(fragment instanceof TaskHostListener)){
            throw new IllegalArgumentException(fragment.toString() + " must implement " + TaskHostListener.class.getName());
        } else {
            hostListener = ((TaskHostListener)fragment);
        }
        if(!(fragment instanceof TaskChangeListener)){
            throw new IllegalArgumentException(fragment.toString() + " must implement " + TaskChangeListener.class.getName());
        } else {
            changeListener = ((TaskChangeListener)fragment);
        }

        if(!(fragment instanceof TaskListListener)){
            throw new IllegalArgumentException(fragment.toString() + " must implement " + TaskListListener.class.getName());
        } else {
            taskListener = ((TaskListListener) fragment);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // retained so that the activity doesn't *always* perform a reload
        setRetainInstance(true);

        fetchTaskSummary(); // kick off the load
        if(hasChangesAccess()){
            fetchChanges();
        }
        if (isTaskFeatureEnabled()) {
            fetchTaskList();
        }

        // Register for companion push notifications
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(companionReceiver, new IntentFilter("CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION"));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancel the task load just in case
        if( loadTask != null ) loadTask.cancel(true);

        // and stop listening for notifications
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(companionReceiver);
    }

    @Override
    public void onDetach(){
        super.onDetach();

        // All listeners are cleared; onAttach sets them again from the new parent.
        hostListener = null;
        changeListener = null;
        taskListener = null;
    }

    public boolean isHasMore(){
        return hasMore;
    }

    public CellConfig getTaskList() {
        return taskList;
    }

    public TimeZoneSettings getTaskConfig() {
        if(taskResponse!= null)
            return taskResponse.getAdditionalTimeZoneSettings();
        else
            return new TimeZoneSettings();
    }

    /**
     * Shows that there was a change to the tasks in this object
     */
    public void notifyHostChanged() {
        if (hostListener != null) {
            hostListener.onTasksChanged();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public ToDoChangesResponse getChanges() {
        return changes;
    }

    /**
     * Simple check of the loadtaskstatus if it's been created
     * @return Whether or not the load task is considered running
     */
    public boolean isTaskLoading() {
        // True from creation until the task finishes, including while it is cancelled but not yet
        // finished.
        return loadTask == null ? false : (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * Listens for changes to the task collection at the adapter level.
     */
    public interface TaskListListener {
        void onTaskItemsChanged(QuestionnaireTaskCollection collection);
    }

    /**
     * An interface to listen for changes for data loaded in the sub fragment.
     */
    public interface TaskChangeListener {
        void onChangesLoaded(ToDoChangesResponse changes);
        void onChangesFailed(WebServiceFailedException ex);
    }
}
