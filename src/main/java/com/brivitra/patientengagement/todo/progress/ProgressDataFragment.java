/*
 * Loads and caches to-do progress for three ranges (last week, last month, last three months) and
 * hands it to its parent fragment. It keeps the data in a retained instance so cached responses
 * and in-flight requests outlive the parent's views. refresh() starts one web request per range
 * when the cache is empty or the last round ended without being marked loaded, then re-reads task
 * counts from the parent's TaskCountProvider. Each callback stores a response (an empty one on
 * failure), counts itself, and notifies the parent ProgressListener, passing done=true on the
 * third callback. onCreate must have run before refresh or any getter, because it creates the
 * maps.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.response.TaskProgressResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Date;
import java.util.Hashtable;

/**
 * Progress data retaining fragment.
 */

public class ProgressDataFragment extends Fragment {

    /**
     * Parent callback contract, with one call per range request. done is true for whichever
     * callback, success or error, is the third of the current round.
     */
    public interface ProgressListener {
        void onProgressLoaded(boolean done, ToDoProgressDisplayFragment.ProgressRange range);

        void onProgressError(boolean done, ToDoProgressDisplayFragment.ProgressRange range);
    }

    public interface TaskCountProvider {
        Hashtable<Task.TaskDocType, Integer> getTaskDocTypeCounts();
    }


    /**
     * Set true by a success callback only when it ends the round and no error is still recorded.
     * refresh treats false together with a finished round as a reason to reload.
     */
    private boolean loaded = false;
    /**
     * Callbacks received in the current round, counting successes and errors; refresh resets it to
     * 0 before issuing the three requests.
     */
    private int loadedCount = 0;
    /**
     * Error messages per range, held until takeError removes them.
     */
    private Hashtable<ToDoProgressDisplayFragment.ProgressRange, String> errorsByRange;
    private Hashtable<ToDoProgressDisplayFragment.ProgressRange, TaskProgressResponse> progressByRange;

    /**
     * Filled by ensureTaskCounts from the parent's provider; null until refresh has run once.
     */
    private Hashtable<Task.TaskDocType, Integer> taskCounts;

    private ProgressListener listener;

    private TaskCountProvider countsProvider;

    public static ProgressDataFragment newInstance(PatientContext patientContext) {
        ProgressDataFragment dataFragment = new ProgressDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        dataFragment.setArguments(args);

        return dataFragment;
    }

    /**
     * Issues one request for the range; the response or error is recorded through the callbacks
     * below.
     */
    private void loadProgress(final ToDoProgressDisplayFragment.ProgressRange range) {
        PatientContext patientContext = getPatientContext();

        // Without either permission no request is sent, so no callback fires and progressByRange
        // stays empty; every later refresh therefore tries again.
        if (!ToDoUtils.canViewAssignedTaskList(patientContext) &&
            !ToDoUtils.canCreatePatientCreatedTask(patientContext)) {

            return;
        }


        Date today = new Date();
        // The server gets today's date as the end of the window and the range's day count as its
        // length.
        String endDate = DateUtil.formatDate(today, DateUtil.DateFormatStyle.SERVER_DATE);
        TodoWebServiceProvider.getInstance()
                .getProgressData(patientContext, range.getDaysForProgressRange(), endDate)
                .setCompleteListener(new OnWebServiceCompleteListener<TaskProgressResponse>() {
                    @Override
                    public void onWebServiceComplete(final TaskProgressResponse response) {
                        // Results that arrive after the fragment is removing, detached or no
                        // longer added are dropped, so the maps and listener are not touched.
                        if(!isInactive()) {
                            progressByRange.put(range, response);
                            loadedCount++;

                            // The count of 3 matches the three loadProgress calls in refresh.
                            boolean done = loadedCount == 3;
                            if (done && errorsByRange.isEmpty()) {
                                loaded = true;
                            }

                            if (listener != null) {
                                listener.onProgressLoaded(done, range);
                            }
                        }

                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(final WebServiceFailedException exception) {
                        if(!isInactive()) {
                            // An empty response is stored so getProgress returns non-null for a
                            // failed range and the cache no longer counts as empty.
                            progressByRange.put(range, new TaskProgressResponse());
                            errorsByRange.put(
                                    range,
                                    getString(R.string.wp_todo_progress_error_loading_task_data));
                            // Clearing loaded makes the next refresh reload all three ranges once
                            // this round is finished.
                            loaded = false;
                            loadedCount++;

                            boolean done = loadedCount == 3;

                            if (listener != null) {
                                listener.onProgressError(done, range);
                            }
                        }
                    }
                })
        .run();
    }

    /**
     * Any doc type missing from the provider's table is set to 0 in that same table, so
     * getTaskCount can unbox a value for every type.
     */
    private void ensureTaskCounts() {
        taskCounts = countsProvider.getTaskDocTypeCounts();

        for (Task.TaskDocType t : Task.TaskDocType.values()) {
            if (!taskCounts.containsKey(t)) {
                taskCounts.put(t, 0);
            }
        }
    }

    private boolean isInactive() {
        return isRemoving() || isDetached() || !isAdded();
    }

    /**
     * Returns the range's error once and removes it; a second call returns null until another
     * failure. Removal also affects the errorsByRange.isEmpty() check in the success callback.
     */
    public String takeError(ToDoProgressDisplayFragment.ProgressRange range) {
        String error = null;
        if (errorsByRange.containsKey(range)) {
            error = errorsByRange.get(range);
            errorsByRange.remove(range);
        }

        return error;
    }

    public TaskProgressResponse getProgress(ToDoProgressDisplayFragment.ProgressRange range) {
        TaskProgressResponse progress = null;

        if (progressByRange.containsKey(range)) {
            progress = progressByRange.get(range);
        }

        return progress;
    }

    /**
     * Valid only after refresh, since taskCounts is null before ensureTaskCounts runs.
     */
    public int getTaskCount(Task.TaskDocType type) {
        return taskCounts.get(type);
    }

    public void refresh() {
        // Reloads when nothing is cached, or when all three callbacks are in and the round was not
        // marked loaded. For example, two successes and one error give loadedCount 3 and loaded
        // false, so all three ranges are requested again. A round still in flight (loadedCount
        // below 3) is left alone.
        if (progressByRange.isEmpty() || (!loaded && loadedCount >= 3)) {
            // Need to load or reload what we have
            progressByRange.clear();
            errorsByRange.clear();
            loadedCount = 0;
            loadProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_WEEK);
            loadProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_MONTH);
            loadProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_THREE_MONTHS);
        }

        ensureTaskCounts();
    }

    public boolean isLoaded() {
        return loaded;
    }

    protected PatientContext getPatientContext() {
        return getArguments() != null && getArguments().containsKey("ToDo_PatientContext")
                ? (PatientContext) getArguments().getParcelable("ToDo_PatientContext")
                : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();

        // The parent fragment must implement both ProgressListener and TaskCountProvider;
        // otherwise attaching fails with IllegalArgumentException.
        if (!(parentFragment instanceof ProgressListener)) {
            throw new IllegalArgumentException(
                    parentFragment.toString()
                    + " must implement "
                    + ProgressListener.class.getName());
        }

        listener = (ProgressListener) parentFragment;

        if (!(parentFragment instanceof TaskCountProvider)) {
            throw new IllegalArgumentException(
                    parentFragment.toString()
                    + " must implement "
                    + TaskCountProvider.class.getName());
        }

        countsProvider = (TaskCountProvider) parentFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the maps built below and the
        // pending request callbacks persist while the parent is recreated and attaches again.
        setRetainInstance(true);

        errorsByRange = new Hashtable<>();
        progressByRange = new Hashtable<>();
    }

    /**
     * The maps are nulled here; callbacks arriving later are skipped by the isInactive check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        errorsByRange.clear();
        errorsByRange = null;

        progressByRange.clear();
        progressByRange = null;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
