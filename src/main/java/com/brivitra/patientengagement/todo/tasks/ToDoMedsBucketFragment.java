package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The meds bucket fragment shows a series of tasks that have been pre-grouped together based on timing.
 */
public class ToDoMedsBucketFragment extends Fragment {

    private MedsBucketTask bucketTask;
    /**
     * Tasks already logged as viewed by this fragment; it is retained across recreation so repeats
     * are not sent again.
     */
    private HashSet<TaskInstance> viewedTasks = new HashSet<>();
    private CellConfig taskHelper;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Creates a new meds bucket fragment for the given patient context.
     */
    public static ToDoMedsBucketFragment newInstance(PatientContext context) {
        ToDoMedsBucketFragment fragment = new ToDoMedsBucketFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", context);

        fragment.setArguments(args);
        return fragment;
    }

    public MedsBucketTask getBucketTask() {
        return this.bucketTask;
    }

    /**
     * Logs tasks in the given list view.  It is possible this list will include tasks that have
     * already been logged.  It is the responsibility of this view to remove any duplicates.
     */
    public void logTasksViewed(List<TaskInstance> visibleTasks) {
        // Nothing is logged without a patient context that has a patient.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            List<TaskInstanceLogInfo> logInfo = new ArrayList<>();
            for (TaskInstance instance : visibleTasks) {
                // Filters duplicates both against earlier calls and within this list, so each
                // instance is sent at most once.
                if (!this.viewedTasks.contains(instance)) {
                    this.viewedTasks.add(instance);
                    logInfo.add(new TaskInstanceLogInfo(instance, TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
                }
            }

            // Skips the service call when every visible task was already logged.
            if (logInfo.size() < 1) {
                /* If nothing more should be logged, early out. */
                return;
            }

            // Completion and errors are both ignored, and failed instances stay marked as viewed
            // so they are never retried.
            TodoWebServiceProvider.getInstance().logTaskInstances(getPatientContext(), logInfo)
                    .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                        @Override
                        public void onWebServiceComplete(SuccessResponse result) {
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException wfe) {
                        }
                    })
                    .run();
        }
    }

    public CellConfig getTaskHelper() {
        // Created lazily and kept, so repeated binds reuse one helper.
        if (this.taskHelper == null) {
            this.taskHelper = new CellConfig();
        }
        return this.taskHelper;
    }

    /**
     * Iterates over the task instance a meds group task and generates a task helper which can show the information.
     */
    public void bindBucket(MedsBucketTask medsBucketTask, Context context) {

        /**
         * Update the current bucket task.
         */
        this.bucketTask = medsBucketTask;

        /**
         * Get or create a task helper.
         */
        CellConfig taskHelper = this.getTaskHelper();
        taskHelper.loadTasks(getPatientContext(), null, null, null, null,
                this.bucketTask.getTaskInstances(),
                this.bucketTask.getMedsGroupTasks(),
                null /*newDiscreteTasks*/);

        Date runDate;
        // The footer date comes from the first task instance, or the first group task when there
        // are no instances; with neither, no footer is added.
        if (this.bucketTask.getTaskInstances().size() >= 1 ) {
            /**
             * Add a footer which warns the user that the bucket can contain multiple meds scheduled at different times
             * even to the minute.
             */
            runDate = this.bucketTask.getTaskInstances().get(0).getEffectiveDateTime();
            taskHelper.addFooter(runDate, DateHeaderItem.create(runDate,
                    context.getString(R.string.wp_todo_medscoach_footer_warning)));

        } else if (this.bucketTask.getMedsGroupTasks().size() >= 1 ) {

                /**
                 * Add a footer which warns the user that the bucket can contain multiple meds scheduled at different times
                 * even to the minute.
                 */
            runDate = this.getBucketTask().getMedsGroupTasks().get(0).getDate();
            taskHelper.addFooter(runDate, DateHeaderItem.create(runDate,
                        context.getString(R.string.wp_todo_medscoach_footer_warning)));
        }

        taskHelper.buildCells(context, getPatientContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so viewedTasks and the helper survive configuration changes.
        setRetainInstance(true);
    }
}
