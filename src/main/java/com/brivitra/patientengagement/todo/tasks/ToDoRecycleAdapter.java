/*
 * Adapts a filtered to-do model to a RecyclerView and carries out what the user does with each
 * row. Rows, counts and positions all come from a CellConfig model queried with five show flags;
 * getItemViewType picks a cell kind per row, and onCreateViewHolder inflates the matching layout
 * and hands this adapter to the holder as its action listener. Taps come back through onItemClick
 * and the two action callbacks, which either open another component's screen or change task
 * statuses. A status change is applied to the model and the visible rows first, then sent to a web
 * service and rolled back if the call fails. Education and link screens report results through
 * local broadcasts to receivers registered just before navigating. Until setTaskModel supplies a
 * model, the list is empty.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.DatedItem;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskCompletionResult;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskMatchable;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.models.response.TaskInstancesResponse;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ToDoRecycleAdapter extends RecyclerView.Adapter<ToDoCellViewHolder> implements
        ToDoTaskViewHolder.ToDoActionListener{
    /**
     * Weak reference to the host fragment, found by tag. updateTaskInstance replaces it only when
     * the parent fragment and its fragment manager are present, and its success callback reads the
     * field later, so the callback uses whatever host the latest such call stored.
     */
    private WeakReference<Fragment> hostFragmentRef;

    /**
     * Held weakly, so get() can return null; it is read when opening education, link and meds
     * bucket screens.
     */
    private final WeakReference<IComponentHost> componentHostRef;
    private final PatientContext patientContext;
    /**
     * Supplies every row, count and position. Each query passes the five show flags below in the
     * same order, so the flags decide which rows exist. The field stays null until setTaskModel
     * supplies a model, and until then the public accessors report zero or empty.
     */
    private CellConfig taskModel;
    /**
     * Held directly. It provides the context for dialogs, toasts and component intents, and its
     * parent fragment both starts the activities and owns the fragment manager that is searched
     * for the host fragment.
     */
    private final Fragment fragment;
    /**
     * The five show flags choose which groups of rows the model returns. Every method that changes
     * them also invalidates the model and redraws all rows.
     */
    private boolean showToday;
    private boolean showOverdue;
    private boolean showFuture;
    private boolean showCompleted;
    private boolean showMeds;

    /**
     * Set through setLinkCallbacks. onItemClick uses it for link rows and meds buckets, and
     * onCreateViewHolder reads its indexes when it builds link cells.
     */
    private ToDoNavigationCallbacks linkCallbacks;
    /**
     * Told after updateTaskStatus has changed the model locally and after revertTaskInstance has
     * rolled a change back.
     */
    private ToDoDataChangeListener changeListener;

    /**
     * The model is not set here, so getItemCount returns 0 and no rows are bound until
     * setTaskModel is called.
     */
    public ToDoRecycleAdapter(IComponentHost componentHost, Fragment fragment, PatientContext patientContext,
                              boolean showToday, boolean showOverdue, boolean showFuture, boolean showCompleted, boolean showMeds) {
        this.componentHostRef = new WeakReference<>(componentHost);
        this.fragment = fragment;
        this.patientContext = patientContext;
        this.showToday = showToday;
        this.showOverdue = showOverdue;
        this.showFuture = showFuture;
        this.showCompleted = showCompleted;
        this.showMeds = showMeds;
    }

    /**
     * Implemented by the list's owner and set through setLinkCallbacks. The two index getters are
     * read when link cells are created, and the scroll methods run when a link row is tapped.
     */
    interface ToDoNavigationCallbacks {
        void scrollToOverdue();
        void scrollToFuture();
        int getOverdueLinkIndex();
        int getCurrentLinkIndex();
        void setInMedsDrilldown(boolean inMedsDrilldown);
    }

    /**
     * Lets the owner react to local status changes, for example by updating counts shown outside
     * the list.
     */
    interface ToDoDataChangeListener {
        void onDataChanged();
    }

    /**
     * Cell kinds passed to RecyclerView as plain integers: getItemViewType returns
     * getIntegerValue, and onCreateViewHolder maps the integer back with fromIntegerValue. The
     * link values start at 100, and all three link kinds share one layout.
     */
    public enum ToDoViewCellTypes {
        CELL_STATUS_COMPLETED(0),
        CELL_ACTION_ONE(1),
        CELL_ACTION_TWO(2),
        CELL_ACTION_NONE(3),
        CELL_FUTURE(4),
        CELL_HEADER(5),
        CELL_DAY_COMPLETE(6),
        CELL_MEDS_BUCKET(7),
        CELL_FOOTER(8),
        CELL_ACTION_PROGRESS(9),
        CELL_ACTION_PROGRESS_COMPLETED(10),
        CELL_LINK_OVERDUE(101),
        CELL_LINK_FUTURE(102),
        CELL_LINK_CURRENT(100),
        CELL_UNKNOWN(-1);

        private final int _value;
        ToDoViewCellTypes(int value) {
            _value = value;
        }

        /**
         * Linear search over values(). For example, 101 gives CELL_LINK_OVERDUE, while an integer
         * that no constant carries, such as 42, gives CELL_UNKNOWN, which onCreateViewHolder
         * rejects with an AssertionError.
         */
        public static ToDoViewCellTypes fromIntegerValue(int integerValue) {
            ToDoViewCellTypes result = CELL_UNKNOWN;
            for(ToDoViewCellTypes cellType : values()) {
                if(cellType.getIntegerValue() == integerValue) {
                    result = cellType;
                    break;
                }
            }
            return result;
        }
        public int getIntegerValue() {
            return _value;
        }
    }

    // Recomputes positions around a status change and notifies the adapter.
    private void updateTaskStatus(int position, Task.TaskStatus status) {
        // findPosition with a new TaskCountItem returns the row of the day-complete count cell, or
        // -1 when that row is absent. It is read here before the status changes so updatePositions
        // can compare it with the later value.
        TaskCountItem countItem = new TaskCountItem();
        int oldCount = taskModel.findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, countItem);
        // The task, its date and the row of that date are all read from the model as it stands
        // before the change, because afterwards the task may no longer sit at this position.
        TaskMatchable task = taskModel.getItemAt(showToday, showOverdue, showFuture, showCompleted, showMeds, position);
        final Date itemDate = taskModel.getDateOf(showToday, showOverdue, showFuture, showCompleted, showMeds, task);
        int itemCountPos = taskModel.getPositionOfDate(showToday, showOverdue, showFuture, showCompleted, showMeds, itemDate);
        // Sets the new status on the task, or on each instance of a group, before anything below
        // is read again.
        boolean shouldMove = taskModel.isStatusTransition(task, showToday, status);

        // Read again after the status change: when the date no longer has a row, the earlier
        // position is kept so that row can be removed; otherwise this is -1.
        int newCountPos = (taskModel.getPositionOfDate(showToday, showOverdue, showFuture, showCompleted, showMeds, itemDate) == -1) ? itemCountPos : -1;

        // Count row position after the change. Comparing it with oldCount tells updatePositions
        // whether that row appeared, vanished or stayed.
        int newCount = taskModel.findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, new TaskCountItem());
        // The listener is told before the adapter notifications, once the model already holds the
        // new status.
        if(changeListener != null) {
            changeListener.onDataChanged();
        }
        updatePositions(position, oldCount, newCount, shouldMove, newCountPos);
    }

    /**
     * Called by linkReceiver with the position carried in a broadcast. When the row at that
     * position is not a single task instance, nothing happens. Errors always show a toast.
     */
    private void setTaskStatusAt(Task.TaskStatus newStatus, int position) {
        Object item = getItem(position);
        if(item instanceof TaskInstance) {
            TaskInstance instance = (TaskInstance)item;
            updateTaskInstance(position, instance, newStatus, true);
        }
    }

    /**
     * Update a task instance
     *
     * @param position position of the task instance within the adapter
     * @param instance the task instance to update
     * @param newStatus the new task status
     * @param showError flag to indicate whether error appears when there's an error while updating the task
     */
    private void updateTaskInstance(final int position, final TaskInstance instance, final Task.TaskStatus newStatus, final boolean showError) {
        // Without a patient nothing is sent and the row is left unchanged.
        if(patientContext == null || patientContext.getPatient() == null) return;

        // Captured before updateTaskStatus sets the new status on the instance, so a failed
        // request can restore it.
        final Task.TaskStatus previousStatus = instance.getTaskStatus();
        // Optimistic update: the list changes at once and the request follows.
        updateTaskStatus(position, newStatus);
        // The host fragment is looked up by tag in the parent fragment's manager. When that
        // manager is absent, the reference stored by an earlier call is kept.
        if(fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            hostFragmentRef = new WeakReference<>(fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment"));
        }
        // Sends the task id, the instant and the numeric status value. The request starts only
        // when run() is called at the end of the chain, after both listeners are attached.
        TodoWebServiceProvider.getInstance().putTaskStatus(patientContext, instance.getTaskInfo().getTaskId(), instance.getTaskInstant(),
            (int)newStatus.getLongValue(), 0)
            .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                @Override
                public void onWebServiceComplete(SuccessResponse loadedObject) {
                // A response whose isSuccess is false is handled like a transport error and rolls
                // the change back.
                if(loadedObject.isSuccess()) {
                    // Refresh the host fragment and its progress data
                    if(hostFragmentRef != null && hostFragmentRef.get() != null) {
                        Fragment hostFragment = hostFragmentRef.get();
                        if(hostFragment != null && hostFragment instanceof ToDoHostFragment) {
                            ToDoUtils.openMyChartRef(hostFragment.getContext());
                            ((ToDoHostFragment)hostFragment).onTasksChanged();
                            // Besides the immediate onTasksChanged, a second reloadTasks call is
                            // scheduled on a java.util.Timer 2000 ms later. The TimerTask runs on
                            // the timer's own thread.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    ((ToDoHostFragment)hostFragment).reloadTasks();
                                }
                            }, 2000);
                            // The child fragment manager is searched only while the host is added.
                            // setLoaded(false) marks the progress data fragment's data as stale.
                            if(hostFragment.isAdded()) {
                                Fragment dataFragment = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                                if (dataFragment != null && dataFragment instanceof ProgressDataFragment) {
                                    ((ProgressDataFragment) dataFragment).setLoaded(false);
                                }
                            }
                        }
                    }
                    // Cleared viewed flag on the updated instance.
                    instance.setViewed(false);
                    // A full redraw happens only while the instance is still among the rows the
                    // current flags show; findPosition returns -1 once they hide it.
                    if(taskModel.findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, instance) != -1) {
                        notifyDataSetChanged();
                    }
                } else {
                    // Unsuccessful response: status restored as on a transport error.
                    revertTaskInstance(instance, previousStatus, showError);
                }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    // Transport or service failure: the instance's previous status is restored,
                    // and the toast appears only when showError is set.
                    revertTaskInstance(instance, previousStatus, showError);
                }
            }).run();
    }

    /**
     * Forwards an education result to the to-do component API with this fragment's context.
     * Nothing happens when that component is not registered.
     */
    private void sendEducationStatus(int status, String taskId, String taskInstant) {
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if(toDoComponentAPI != null) {
            toDoComponentAPI.updateToDoItem(patientContext, fragment.getContext(),
                    taskId, taskInstant, 1, status);
        }
    }

    /**
     * Undoes the local change from updateTaskInstance. It restores the status, has the model reset
     * the instance and recompute its rows, and redraws everything, since positions may have
     * shifted either way. It then shows the failure toast when showError is set and informs the
     * change listener.
     */
    private void revertTaskInstance(final TaskInstance instance, final Task.TaskStatus oldStatus, boolean showError) {
        instance.setViewed(false);
        instance.setTaskStatus(oldStatus);
        taskModel.resetInstance(instance);
        taskModel.invalidate();
        notifyDataSetChanged();
        if (showError) {
            ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
        }

        if(changeListener != null) {
            changeListener.onDataChanged();
        }

    }

    /**
     * Update the status of a meds group task.  This information has to be batched when attempting to call the web service
     *
     * @param position position of the MedsGroupTask in the adapter.
     * @param task MedsGroupTask to updated
     * @param newStatus the new task status
     * @param showError flag to indicate whether error appears when there's an error while updating the task

     */
    private void updateMedsGroupTask(final int position, final MedsGroupTask task, final Task.TaskStatus newStatus, final boolean showError) {
        if(patientContext == null || patientContext.getPatient() == null) return;

        // Builds one result per instance, all with the same new status, so the whole group goes to
        // the service in a single putTaskInstances call.
        List<TaskCompletionResult> results = new ArrayList<>();
        for(TaskInstance i : task.getTaskInstances()) {
            TaskCompletionResult result = new TaskCompletionResult();
            result.setTaskId(i.getTaskInfo().getTaskId());
            result.setTaskInstant(i.getTaskInstant());
            result.setStatus(newStatus.getLongValue());
            results.add(result);
        }
        // Snapshot of each instance's status in list order, taken before updateTaskStatus changes
        // them. The error path restores by index, so the instance list must keep its order until
        // the call ends.
        final Task.TaskStatus[] statuses = new Task.TaskStatus[task.getTaskInstances().size()];
        for(int i = 0; i < task.getTaskInstances().size(); ++i) {
            statuses[i] = task.getTaskInstances().get(i).getTaskStatus();
        }

        // The group's rows change locally before the request, as for single instances.
        updateTaskStatus(position, newStatus);

        TodoWebServiceProvider.getInstance().putTaskInstances(patientContext, results)
                .setCompleteListener(new OnWebServiceCompleteListener<TaskInstancesResponse>() {
            @Override
            public void onWebServiceComplete(TaskInstancesResponse i) {
                // Unlike updateTaskInstance, the host fragment is looked up again inside the
                // callback rather than kept in hostFragmentRef.
                Fragment hostFragment = null;
                if(fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
                    hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                }
                if(hostFragment != null && hostFragment instanceof ToDoHostFragment) {
                    ToDoUtils.openMyChartRef(hostFragment.getContext());
                    ((ToDoHostFragment)hostFragment).onTasksChanged();
                } else {
                    hostFragment = null;
                }
                Fragment dataFragment = null;
                if(hostFragment != null) {
                    dataFragment = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                }
                if(dataFragment != null && dataFragment instanceof ProgressDataFragment) {
                    ((ProgressDataFragment)dataFragment).setLoaded(false);
                }
                // Every instance in the group has its viewed flag cleared, whatever the service
                // replied.
                for(TaskInstance instance : task.getTaskInstances()) {
                    instance.setViewed(false);
                }
                // Partial failure: each result that did not succeed puts the matching instance,
                // matched on both task id and instant, back to the status the service returned.
                // Successful results keep the new status. For example, if three instances are sent
                // and only the second fails, only the second changes.
                for(TaskCompletionResult result : i.getTaskInstances()) {
                    if(result.isSuccess()) continue;
                    for(TaskInstance instance : task.getTaskInstances()) {
                        if(instance.getTaskInfo().getTaskId().equals(result.getTaskId()) && instance.getTaskInstant().equals(result.getTaskInstant())) {
                            instance.setTaskStatus(Task.TaskStatus.fromLongValue(result.getStatus()));
                        }
                    }
                }
                // Redraws only if the group is still a visible row under the current flags.
                if(taskModel.findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, task) != -1) {
                    notifyDataSetChanged();
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Whole request failed: each instance gets its snapshot status back by index. Then
                // the model is invalidated and all rows are redrawn.
                for(int i = 0; i < task.getTaskInstances().size(); ++i) {
                    task.getTaskInstances().get(i).setViewed(false);
                    task.getTaskInstances().get(i).setTaskStatus(statuses[i]);
                }
                taskModel.invalidate();
                notifyDataSetChanged();
                if (showError) {
                    ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).run();
    }

    /**
     * Opens appointment details from the appointment's CSN and organization id. The parent
     * fragment starts the activity, so it receives the result under request code 1001, the same
     * code the appointment branch of openTaskLink uses.
     */
    private void openAppointment(Appointment appt) {

        IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if(appointmentAPI != null) {
            Intent appointmentIntent = appointmentAPI.createAppointmentDetailIntent(patientContext, fragment.getContext(), appt.getCsn(), appt.getOrganizationInfo().getOrganizationId());
            if (appointmentIntent != null) {
                fragment.getParentFragment().startActivityForResult(appointmentIntent, 1001);
            }
        }
    }

    /**
     * Runs only when the appointment has a non-blank getCsn, but the list intent is built from
     * getActiveCsn. The parent fragment starts it with request code 3.
     */
    private void openAppointmentDetails(Appointment appt) {
        IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if(appointmentAPI != null && !StringUtils.isBlank(appt.getCsn())) {
            Intent appointmentIntent = appointmentAPI.createAppointmentListIntent(patientContext, fragment.getContext(), appt.getActiveCsn());
            if (appointmentIntent != null) {
                fragment.getParentFragment().startActivityForResult(appointmentIntent, 3);
            }
        }
    }

    private void openHealthAdvisory(HealthAdvisory hmrItem, int type) {
        StringBuilder status = new StringBuilder(), description = new StringBuilder(), title = new StringBuilder(ToDoUtils.getLastDoneText(hmrItem, fragment.getContext()));
        MutableInt statusColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        ToDoUtils.buildHealthAdvisoryStatus(hmrItem, fragment.getContext(), status, description, statusColor, title);

        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefAPI == null || StringUtils.isBlank(hmrItem.getName())) {
            return;
        }
        switch(type) {
            // Type 2 opens the scheduling screen with the visit reason and topic when
            // canReschedule allows it, using request code 2. Otherwise it opens the same detail
            // activity as type 1, with request code 1.
            case 2:
                if(hmrItem.canReschedule(patientContext)) {
                    Intent healthAdvisoryIntent = myChartRefAPI.createMyChartRefIntent(patientContext, fragment.getContext(), hmrItem.getReasonForVisitId(), hmrItem.getTopicId(), false);
                    if (healthAdvisoryIntent != null) {
                        fragment.getParentFragment().startActivityForResult(healthAdvisoryIntent, 2);
                    }
                } else {
                    Intent healthAdvisoryIntent = myChartRefAPI.createMyChartRefActivityIntent(patientContext, fragment.getContext(), hmrItem.getTopicId(), status.toString(), title.toString(), hmrItem.getName());
                    if (healthAdvisoryIntent != null) {
                        fragment.getParentFragment().startActivityForResult(healthAdvisoryIntent, 1);
                    }
                }
                break;
            case 1:
                Intent healthAdvisoryIntent = myChartRefAPI.createMyChartRefActivityIntent(patientContext, fragment.getContext(), hmrItem.getTopicId(), status.toString(), title.toString(), hmrItem.getName());
                if (healthAdvisoryIntent != null) {
                    fragment.getParentFragment().startActivityForResult(healthAdvisoryIntent, 1);
                }
                break;
        }
    }

    /**
     * The dialog appears only for an advisory that can be scheduled but not rescheduled; for any
     * other advisory a row tap does nothing.
     */
    private void showContactClinicDialog(HealthAdvisory hmrItem) {
        if(!hmrItem.canReschedule(patientContext) && hmrItem.canSchedule(patientContext)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getContext());
            dialogBuilder.setTitle(hmrItem.getName());
            dialogBuilder.setMessage(fragment.getContext().getString(R.string.wp_todo_contact_clinic_for_hm_request_appointment));
            dialogBuilder.setPositiveButton(R.string.wp_generic_ok, null);
            // show() comes first because AlertDialog creates its buttons only when it is shown;
            // before that, getButton returns null.
            AlertDialog dialog = dialogBuilder.show();
            dialog.getButton(Dialog.BUTTON_POSITIVE).setAllCaps(true);
            dialog.getButton(Dialog.BUTTON_POSITIVE).requestFocus();
            // Only the OK button closes it, since touches outside are ignored.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Tasks without info or a doc type return here and skip the progress update below.
     */
    private void openTaskLink(TaskInstance task, int position) {
        if(task.getTaskInfo() == null || task.getTaskInfo().getDocType() == null) {
            return;
        }
        // Opens the screen for the task's document type. Every task that reaches this switch,
        // including types with no case, then has the progress data marked stale after it.
        switch (task.getTaskInfo().getDocType()) {
            case QUESTIONNAIRE:
                // Questionnaires open with the questionnaire key, task id and instant under
                // request code 1003.
                IQuestionnairesBridgingComponentAPI questionnaireAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);
                if(questionnaireAPI != null) {
                    Intent intent = questionnaireAPI.createQuestionnairesBridgingIntent(patientContext, fragment.getContext(), task.getQuestionnaireKey(), task.getTaskInfo().getTaskId(), task.getTaskInstant());
                    if (intent != null) {
                        fragment.getParentFragment().startActivityForResult(intent, 1003);
                    }
                }
                break;
            case FLOWSHEET:
                // A missing or empty flowsheet id opens the general tracking screen with request
                // code 1004. Otherwise a deep link built from the id is opened through the
                // application component for the current patient.
                String flowsheetId = task.getTaskInfo().getFlowsheetId();
                if (flowsheetId == null || flowsheetId.isEmpty()) {
                    ITrackMyHealthComponentAPI trackMyHealthComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
                    if(trackMyHealthComponentAPI != null) {
                        Intent trackMyHealthIntent = trackMyHealthComponentAPI.createTrackMyHealthIntent(patientContext, fragment.getContext());
                        if (trackMyHealthIntent != null) {
                            fragment.getParentFragment().startActivityForResult(trackMyHealthIntent, 1004);
                        }
                    }
                } else {
                    IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
                    if(deepLinkComponentAPI != null) {
                        deepLinkComponentAPI.openDeepLink(fragment.getContext(), patientContext.getPatient(), "epichttp://pefltdtl?id=" + flowsheetId, null);
                    }
                }
                break;
            case APPOINTMENT:
                IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
                if(appointmentAPI == null) {
                    break;
                }
                // A CSN on the task opens appointment detail with an empty organization id.
                // Without one, only a video-visit task that has a visit CSN leads anywhere, to
                // check-in with request code 1005.
                if (!StringUtils.isBlank(task.getAppointmentCsn())) {
                    Intent appointmentIntent = appointmentAPI.createAppointmentDetailIntent(patientContext, fragment.getContext(), task.getAppointmentCsn(), "");
                    if (appointmentIntent != null) {
                        fragment.getParentFragment().startActivityForResult(appointmentIntent, 1001);
                    }
                } else if (task.getTaskInfo().getApptModality() == Task.ApptModality.VIDEO_VISIT && !StringUtils.isBlank(task.getTaskInfo().getVisitCsn())) {
                    Intent checkInIntent = appointmentAPI.createCheckInIntent(patientContext, fragment.getContext(), task.getTaskInfo().getVisitCsn());
                    if (checkInIntent != null) {
                        fragment.getParentFragment().startActivityForResult(checkInIntent, 1005);
                    }
                }
                break;
            case EDUCATION:
                IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                // Nothing opens, and no toast appears, when the task has no education title.
                if(educationComponentAPI != null && task.getEducationTitle() != null) {
                    MyChartWebViewFragment educationWebViewFragment = educationComponentAPI.createEducationWebFragment(patientContext,
                            task.getEducationTitle(), task.getTaskInfo().getTaskId(),
                            task.getTaskInstant(), task.getTaskInfo().getEducationKey(), true, MyChartWebViewFragment.ButtonStyle.CLOSE, "");
                    if(educationWebViewFragment != null) {
                        final IntentFilter actionFilters = new IntentFilter();
                        actionFilters.addAction("EDUCATION_POINT_STATUS_UPDATE");
                        // Registers for education status broadcasts before navigating so that an
                        // update sent while the web view is open is not lost. The adapter always
                        // registers this same receiver object, so an earlier registration is
                        // dropped first.
                        LocalBroadcastManager.getInstance(fragment.getContext()).unregisterReceiver(educationReceiver);
                        LocalBroadcastManager.getInstance(fragment.getContext()).registerReceiver(educationReceiver, actionFilters);
                        // The web view is pushed as a new workflow, and its outcome returns only
                        // through educationReceiver, which calls onEducationStatusUpdate.
                        IComponentHost componentHost = componentHostRef.get();
                        componentHost.navigateTo(educationWebViewFragment, NavigationType.NEW_WORKFLOW);
                    } else {
                        // A null fragment from the component shows a generic server error toast.
                        ToastUtil.makeText(fragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case LINK:
                IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (toDoComponentAPI != null && fragment.getContext() != null) {
                    // The row position is passed to the web fragment. linkReceiver reads a
                    // "position" extra from the completion or skip broadcast to find the row, so
                    // the two must agree.
                    MyChartWebViewFragment toDoWebViewFragment = toDoComponentAPI.createToDoWebFragment(patientContext,
                            fragment.getContext(), task.getTaskInfo().getTaskId(), task.getTaskInstant(), position);
                    if (toDoWebViewFragment != null) {
                        final IntentFilter actionFilters = new IntentFilter();
                        actionFilters.addAction("LINK_TASK_COMPLETED");
                        actionFilters.addAction("LINK_TASK_SKIPPED");
                        // Same unregister-then-register order as the education branch, for the
                        // completed and skipped actions, using the one linkReceiver object.
                        LocalBroadcastManager.getInstance(fragment.getContext()).unregisterReceiver(linkReceiver);
                        LocalBroadcastManager.getInstance(fragment.getContext()).registerReceiver(linkReceiver, actionFilters);
                        IComponentHost componentHost = componentHostRef.get();
                        componentHost.navigateTo(toDoWebViewFragment, NavigationType.NEW_WORKFLOW);
                    } else {
                        ToastUtil.makeText(fragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        // Runs for every task that reaches the switch: the progress data is marked stale so it
        // reloads.
        if(fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            Fragment hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (hostFragment != null && hostFragment instanceof ToDoHostFragment) {
                Fragment dataFragment = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if (dataFragment instanceof ProgressDataFragment) {
                    ((ProgressDataFragment) dataFragment).setLoaded(false);
                }
            }
        }
    }

    // Notifies the adapter of the position changes caused by a status update.
    private void updatePositions(int oldItemPosition, int oldCount, int newCount, boolean moved, int oldCountPos) {
        // oldCount and newCount are the count row's positions before and after the change, with -1
        // meaning absent. "Inserted" means the row appeared and "removed" means it vanished.
        boolean countInserted = (oldCount == -1 && newCount != -1);
        boolean countRemoved = (oldCount != -1 && newCount == -1);
        // Position of the date row saved by updateTaskStatus when that date no longer has rows;
        // removing it keeps the list in step with the model.
        if(oldCountPos != -1) {
            notifyItemRemoved(oldCountPos);
        }
        // moved comes from isStatusTransition and means the item left its place. Its old row is
        // reported removed, except when a count row appeared, in which case that old position is
        // only reported changed.
        if(moved) {
            if (countInserted) {
                notifyItemChanged(oldItemPosition);
            } else if (countRemoved) {
                // The count row and the item are both reported removed, the count row first.
                notifyItemRemoved(oldCount);
                notifyItemRemoved(oldItemPosition);
            } else {
                notifyItemRemoved(oldItemPosition);
            }
        } else {
            // Not moved: the item stays but may shift by one. For example, with a count row
            // inserted at 2 and the item at 5, row 2 is reported inserted and row 6 changed. With
            // a count row removed at 2, row 2 is reported removed and row 4 changed.
            if (countInserted) {
                notifyItemInserted(newCount);
                notifyItemChanged(oldItemPosition + 1);
            } else if (countRemoved) {
                notifyItemRemoved(oldCount);
                notifyItemChanged(oldItemPosition - 1);
            } else {
                notifyItemChanged(oldItemPosition);
            }
        }
    }

    /**
     * False when no model is set.
     */
    public boolean isModelBusy() {
        if(taskModel == null) return false;
        return taskModel.isBusy();
    }

    /**
     * Called from educationReceiver. After forwarding the status, it asks the host fragment, found
     * by tag in the parent's fragment manager, to refresh its data. Nothing is refreshed when that
     * host is not found.
     */
    public void onEducationStatusUpdate(int status, String taskId, String taskInstant) {
        sendEducationStatus(status, taskId, taskInstant);
        Fragment hostFragment = null;
        if(fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        }

        if(hostFragment instanceof ToDoHostFragment) {
            ((ToDoHostFragment)hostFragment).refreshData();
        }
    }

    /**
     * Each count falls back to 0 until a model is set.
     */
    public int getOverdueCount() {
        return (taskModel == null) ? 0 : taskModel.getOverdueCount();
    }

    public int getFutureCount() {
        return (taskModel == null) ? 0 : taskModel.getFutureCount();
    }

    public int getCompletedCount() {
        return (taskModel == null)? 0 : taskModel.getCompletedCount();
    }

    /**
     * Positions count only the rows the current flags allow, so the same index can name a
     * different item after a flag change. Returns null when no model is set or the model is empty.
     */
    public Object getItem(int position) {
        if(taskModel == null || taskModel.isEmpty()) return null;
        return taskModel.getItemAt(showToday, showOverdue, showFuture, showCompleted, showMeds, position);
    }

    @Override
    public void onItemClick(int position) {
        // Dispatches on the row's runtime class. A null row is ignored, and so is a row of any
        // class not listed below.
        Object item = getItem(position);
        if(item == null) return;
        if(item instanceof Appointment) {
            Appointment appt = (Appointment)item;
            openAppointment(appt);
        } else if(item instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)item;
            openTaskLink(task, position);
        } else if(item instanceof DatedItem) {
            DatedItem datedItem = (DatedItem)item;
            // The tapped dated row is replaced in place. The value from indexOfDatedItem is used
            // as the number of rows inserted at that position; -1 aborts before any notification.
            // For example, a value of 3 at row 7 removes row 7 and inserts three rows starting at
            // 7.
            int linkPosition = taskModel.indexOfDatedItem(datedItem);
            if(linkPosition == -1) return;
            notifyItemRemoved(position);
            if(linkPosition > 0) {
                notifyItemRangeInserted(position, linkPosition);
            }
        } else if(item instanceof MedsBucketTask) {
            // The bucket drilldown needs the component host, so the tap is ignored once it has
            // been released.
            if(componentHostRef == null || componentHostRef.get() == null) return;
            MedsBucketTask medsBucketTask = (MedsBucketTask)item;
            // The new fragment is told whether future items are shown, and its target is the
            // parent fragment so that it can report back there.
            Fragment newFragment = MedsBucketTaskHostFragment.newInstance(patientContext, medsBucketTask, showFuture);
            linkCallbacks.setInMedsDrilldown(false);
            newFragment.setTargetFragment(fragment.getParentFragment(), 0);
            IComponentHost componentHost = componentHostRef.get();
            componentHost.navigateTo(newFragment, NavigationType.DRILLDOWN);
            if(fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
                Fragment hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                if (hostFragment != null && hostFragment instanceof ToDoHostFragment) {
                    Fragment dataFragment = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                    if (dataFragment instanceof ProgressDataFragment) {
                        ((ProgressDataFragment) dataFragment).setLoaded(false);
                    }
                }
            }
        } else if(item instanceof ToDoCellLinkItem) {
            ToDoCellLinkItem linkItem = (ToDoCellLinkItem)item;
            // Only the two links from today scroll; any other link type does nothing.
            switch(linkItem.getLinkType()) {
                case TODAY_TO_FUTURE:
                    linkCallbacks.scrollToFuture();
                    break;
                case TODAY_TO_OVERDUE:
                    linkCallbacks.scrollToOverdue();
                    break;
                default:
                    break;
            }
        } else if(item instanceof HealthAdvisory) {
            HealthAdvisory hmrItem = (HealthAdvisory)item;
            showContactClinicDialog(hmrItem);
        }
    }

    /**
     * Second action on a row.
     */
    @Override
    public void onSecondActionClick(int position) {
        Object item = getItem(position);
        if(item == null) return;
        if(item instanceof Appointment) {
            Appointment appointment = (Appointment)item;
            openAppointmentDetails(appointment);
        } else if(item instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)item;
            // Toggles a task instance: INCOMPLETE becomes SKIPPED, and COMPLETED or SKIPPED go
            // back to INCOMPLETE. Any other status sends nothing.
            switch (task.getTaskStatus()) {
                case INCOMPLETE:
                    updateTaskInstance(position, task, Task.TaskStatus.SKIPPED, true);
                    break;
                case COMPLETED:
                case SKIPPED:
                    updateTaskInstance(position, task, Task.TaskStatus.INCOMPLETE, true);
                    break;
                default:
                    break;
            }
        } else if(item instanceof HealthAdvisory) {
            HealthAdvisory hmrItem = (HealthAdvisory)item;
            openHealthAdvisory(hmrItem, 2);
        } else if(item instanceof MedsGroupTask) {
            MedsGroupTask medsGroupTask = (MedsGroupTask) item;
            // A finished group is reopened as INCOMPLETE; otherwise the whole group is skipped.
            if(medsGroupTask.isFinished()) {
                updateMedsGroupTask(position, medsGroupTask, Task.TaskStatus.INCOMPLETE, true);
            } else {
                updateMedsGroupTask(position, medsGroupTask, Task.TaskStatus.SKIPPED, true);
            }
        }
    }

    /**
     * Also true when no model is set.
     */
    public boolean isEmpty() {
        return taskModel == null || taskModel.isEmpty();
    }

    /**
     * Marks every visible row of doc type MAR as completed. The row count is read once before the
     * loop, and each matching row triggers its own request through the same paths as a
     * first-action tap.
     */
    void completeMarTasks() {
        Object item;
        int count = getItemCount();
        for(int i = 0; i < count; ++i) {
            item = getItem(i);
            if(item == null) continue;
            if(item instanceof TaskInstance) {
                TaskInstance task = (TaskInstance)item;
                // An instance is updated only if it is actionable for the patient, of doc type MAR
                // and still INCOMPLETE.
                if (!task.isActionableForPatient()) continue;
                if(task.getTaskDocType() != Task.TaskDocType.MAR) continue;
                if(task.getTaskStatus() == Task.TaskStatus.INCOMPLETE) {
                    updateTaskInstance(i, task, Task.TaskStatus.COMPLETED, true);
                }
            } else if(item instanceof MedsGroupTask) {
                MedsGroupTask task = (MedsGroupTask)item;
                // A group is updated only if it has open instances, its task info has doc type MAR
                // and its status is INCOMPLETE.
                if(!task.hasOpen()) continue;
                if(task.getTaskInfo().getDocType() != Task.TaskDocType.MAR) continue;
                if(task.getStatus() == Task.TaskStatus.INCOMPLETE) {
                    updateMedsGroupTask(i, task, Task.TaskStatus.COMPLETED, true);
                }
            }
        }
    }

    /**
     * First action on a row: it completes a task instance or a whole meds group, or opens the
     * advisory screen of type 1. Other rows do nothing.
     */
    @Override
    public void onFirstActionClick(int position) {
        Object item = getItem(position);
        if(item == null) return;
        if(item instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)item;
            updateTaskInstance(position, task, Task.TaskStatus.COMPLETED, true);
        } else if(item instanceof  MedsGroupTask) {
            MedsGroupTask task = (MedsGroupTask)item;
            updateMedsGroupTask(position, task, Task.TaskStatus.COMPLETED, true);
        } else if(item instanceof HealthAdvisory) {
            HealthAdvisory hmrItem = (HealthAdvisory)item;
            openHealthAdvisory(hmrItem, 1);
        }
    }

    /**
     * The holder gets the model as well as the item, so it can read state that the row object
     * alone does not hold.
     */
    @Override
    public void onBindViewHolder(ToDoCellViewHolder holder, int i) {
        holder.bind(getItem(i), this.taskModel);
    }

    @Override
    public ToDoCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewTypeInt) {
        ToDoViewCellTypes viewType = ToDoViewCellTypes.fromIntegerValue(viewTypeInt);
        ToDoCellViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case CELL_STATUS_COMPLETED:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_completed, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_ACTION_ONE:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_one_action, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_ACTION_TWO:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_two_actions, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_ACTION_NONE:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_no_action, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_ACTION_PROGRESS:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_progress, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_ACTION_PROGRESS_COMPLETED:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_progress_completed, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_FUTURE:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_future, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_MEDS_BUCKET:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_cell_medsbucket, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_HEADER:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_day_header, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_DAY_COMPLETE:
                viewHolder = new TaskProgressHolder(inflater.inflate(R.layout.wp_todo_day_complete, viewGroup, false));
                break;
            case CELL_FOOTER:
                viewHolder = new ToDoTaskViewHolder(inflater.inflate(R.layout.wp_todo_day_footer, viewGroup, false), viewType, this, patientContext);
                break;
            case CELL_LINK_FUTURE:
            case CELL_LINK_OVERDUE:
            case CELL_LINK_CURRENT:
                // Link cells get the overdue and current link indexes from the callbacks, or 0 for
                // both when none are set.
                viewHolder = new ToDoCellLinkViewHolder(inflater.inflate(R.layout.wp_todo_cell_link, viewGroup, false), this,
                        (linkCallbacks != null) ? linkCallbacks.getOverdueLinkIndex() : 0,
                        (linkCallbacks != null) ? linkCallbacks.getCurrentLinkIndex() : 0);
                break;
        }

        // Reached for CELL_UNKNOWN, the only constant without a case above.
        if(viewHolder == null) throw new AssertionError("Unknown cell type!");

        return viewHolder;
    }

    /**
     * Zero until a model is set; after that, the model counts rows for the current flags.
     */
    @Override
    public int getItemCount() {
        return (taskModel == null) ? 0 : taskModel.getItemCount(showToday, showOverdue, showFuture, showCompleted, showMeds);
    }

    /**
     * Opens the item that holds the given taskId/taskInstant pair.
     */
    public void focusTaskInstance(String taskId, String taskInstant) {
        // Searches the visible rows from the top and clicks the first that holds the pair. That is
        // either a matching task instance row, or a meds bucket row whose own instances or group
        // instances contain it, which opens the bucket drilldown. With no match, nothing happens.
        int count = getItemCount();
        for(int i = 0; i < count; ++i) {
            Object item = getItem(i);
            if(item == null) continue;
            if(item instanceof TaskInstance) {
                TaskInstance instance = (TaskInstance)item;
                if(instance.getTaskInfo().getTaskId().equals(taskId) && instance.getTaskInstant().equals(taskInstant)) {
                    onItemClick(i);
                    return;
                }
            } else if(item instanceof MedsBucketTask) {
                MedsBucketTask bucketTask = (MedsBucketTask)item;
                List<TaskInstance> socialTasks = bucketTask.getTaskInstances();
                List<MedsGroupTask> groupTasks = bucketTask.getMedsGroupTasks();
                for(TaskInstance instance : socialTasks) {
                    if(instance.getTaskInfo().getTaskId().equals(taskId) && instance.getTaskInstant().equals(taskInstant)) {
                        onItemClick(i);
                        return;
                    }
                }
                for(MedsGroupTask groupTask : groupTasks) {
                    for(TaskInstance instance : groupTask.getTaskInstances()) {
                        if(instance.getTaskInfo().getTaskId().equals(taskId) && instance.getTaskInstant().equals(taskInstant)) {
                            onItemClick(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws only the count row, if present, then invalidates the model so the next query
     * recomputes. taskModel must already be set, since it is not checked for null here.
     */
    public void refreshTasks() {
        TaskCountItem countItem = new TaskCountItem();
        int oldCount = taskModel.findPosition(showToday, showOverdue, showFuture, showCompleted, showMeds, countItem);
        if(oldCount != -1) {
            notifyItemChanged(oldCount);
        }
        taskModel.invalidate();
    }

    /**
     * The cell kind decides which actions a row offers. The checks follow the row's runtime class,
     * and any class not listed raises an AssertionError.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // A completed check-in shows as done. One action is offered only when the organization
        // supports mobile-optimized web, appointment review is allowed and check-in is in progress
        // or not started.
        if(item instanceof Appointment) {
            Appointment appt = (Appointment)item;
            if(appt.getCheckInStatus() == Appointment.ECheckInStatus.COMPLETED) {
                return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            } else if((patientContext != null) && (patientContext.getOrganization() != null) && patientContext.getOrganization().supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)
                && ToDoUtils.canViewAppointmentReview(patientContext) && ((appt.getCheckInStatus() == Appointment.ECheckInStatus.IN_PROGRESS) || (appt.getCheckInStatus() == Appointment.ECheckInStatus.NOT_STARTED))) {
                return ToDoViewCellTypes.CELL_ACTION_ONE.getIntegerValue();
            } else {
                return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
            }
        } else if(item instanceof HealthAdvisory) {
            // Two actions are offered unless the advisory is pending or already scheduled, in
            // which case it shows as done.
            HealthAdvisory hmrItem = (HealthAdvisory)item;
            if (hmrItem.getStatus() != HealthAdvisory.Status.PENDING && !hmrItem.isScheduled()) {
                return ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
            } else {
                return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            }
        } else if(item instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)item;
            // These doc types are opened by tapping the row, so they show either as done or with
            // no buttons.
            if((task.getTaskDocType() == Task.TaskDocType.EDUCATION) || (task.getTaskDocType() == Task.TaskDocType.QUESTIONNAIRE)  || (task.getTaskDocType() == Task.TaskDocType.LINK)
                || (task.getTaskDocType() == Task.TaskDocType.APPOINTMENT)) {
                return (task.isResolved()) ? ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue() : ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
            } else if (task.getTaskInfo().isFlowsheetThreshold()) {
                if (task.isResolved()) {
                    return ToDoViewCellTypes.CELL_ACTION_PROGRESS_COMPLETED.getIntegerValue();
                } else if (task.isActionableForPatient()) {
                    return ToDoViewCellTypes.CELL_ACTION_PROGRESS.getIntegerValue();
                } else {
                    return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                }
            } else {
                if(task.isResolved()) {
                    return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
                } else if(task.isActionableForPatient()) {
                    // The two-button cell needs both canConfirm and canShowCancel; an actionable
                    // task without both shows no buttons.
                    if(task.canConfirm() && task.canShowCancel()) {
                        return ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
                    } else {
                        return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                    }
                } else {
                    return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                }
            }
        } else if(item instanceof DatedItem) {
            return ToDoViewCellTypes.CELL_FUTURE.getIntegerValue();
        } else if (item instanceof MedsBucketTask) {
            return ToDoViewCellTypes.CELL_MEDS_BUCKET.getIntegerValue();
        } else if (item instanceof MedsGroupTask) {
            MedsGroupTask task = (MedsGroupTask)item;
            // Groups show as done once finished; otherwise they get the two-button cell that
            // onFirstActionClick and onSecondActionClick serve.
            return (task.isFinished()) ? ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue() : ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
        } else if (item instanceof DateItem) {
            return ToDoViewCellTypes.CELL_HEADER.getIntegerValue();
        } else if (item instanceof DateHeaderItem) {
            return ToDoViewCellTypes.CELL_FOOTER.getIntegerValue();
        } else if (item instanceof TaskCountItem) {
            return ToDoViewCellTypes.CELL_DAY_COMPLETE.getIntegerValue();
        } else if (item instanceof ToDoCellLinkItem) {
            // Every link item reports CELL_LINK_CURRENT, whatever its link type.
            return ToDoViewCellTypes.CELL_LINK_CURRENT.getIntegerValue();
        } else {
            throw new AssertionError("Unsupported data type!" + item.getClass().getSimpleName());
        }
    }

    /**
     * A null model is ignored, so the model can be replaced but never cleared. No notify call is
     * made here.
     */
    public void setTaskModel(CellConfig model) {
        if(model != null) {
            this.taskModel = model;
        }
    }

    public void setLinkCallbacks(ToDoNavigationCallbacks linkCallbacks) {
        this.linkCallbacks = linkCallbacks;
    }

    /**
     * Shows every group except the meds view, then invalidates the model and redraws all rows,
     * since the set of rows changes as a whole.
     */
    public void showAllTasks() {
        showFuture = true;
        showOverdue = true;
        showToday = true;
        showCompleted = true;
        showMeds = false;
        if(taskModel != null) {
            taskModel.invalidate();
        }
        notifyDataSetChanged();
    }

    /**
     * Flag change followed by invalidation and a full redraw, as for the other filter methods.
     */
    public void setShowToday(boolean showToday) {
        this.showToday = showToday;
        if(taskModel != null) {
            taskModel.invalidate();
        }
        notifyDataSetChanged();
    }

    /**
     * Turns off the future, overdue and completed groups and turns on meds; showToday keeps its
     * current value.
     */
    public void showMedsOnly() {
        showFuture = false;
        showOverdue = false;
        showCompleted = false;
        showMeds = true;
        if(taskModel != null) {
            taskModel.invalidate();
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces any earlier listener; null turns the notifications off.
     */
    public void setChangeListener(ToDoDataChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Registered by openTaskLink before the education screen opens. A missing status extra gives
     * -1, and a missing task id or instant arrives as null.
     */
    private final BroadcastReceiver educationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = (intent.getAction() == null) ? "" : intent.getAction();
            if("EDUCATION_POINT_STATUS_UPDATE".equals(intentAction)) {
                int status = intent.getIntExtra("status", -1);
                String taskId = intent.getStringExtra("taskID");
                String taskInstant = intent.getStringExtra("taskInstant");
                onEducationStatusUpdate(status, taskId, taskInstant);
            }
        }
    };

    /**
     * Registered by openTaskLink before a link task opens. A broadcast without a position extra
     * targets row 0, and the row must still be a task instance for anything to change.
     */
    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = (intent.getAction() == null) ? "" : intent.getAction();
            if("LINK_TASK_COMPLETED".equals(intentAction)) {
                int position = intent.getIntExtra("position", 0);
                setTaskStatusAt(Task.TaskStatus.COMPLETED, position);
            } else if("LINK_TASK_SKIPPED".equals(intentAction)) {
                int position = intent.getIntExtra("position", 0);
                setTaskStatusAt(Task.TaskStatus.SKIPPED, position);
            }
        }
    };


}
