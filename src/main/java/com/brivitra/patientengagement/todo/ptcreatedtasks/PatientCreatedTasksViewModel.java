/*
 * Loads the patient's created tasks and publishes them through one LiveData that lasts as long as
 * the view model. Each loadTasks call starts a new fetch but returns the same LiveData, so an
 * observer attached once sees every later reload. Fetches go through a TaskFetcher, by default the
 * to-do web service. A reply is sorted by due time, then by title, and posted as a result, while a
 * failure posts an error result with no tasks. Results use postValue, so callbacks may deliver
 * them from any thread.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.response.PatientTasksResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PatientCreatedTasksViewModel extends ViewModel {

    /**
     * Holds either a task list or an error flag. The list constructor leaves loadError false, and
     * the error constructor leaves tasks null.
     */
    public class PatientCreatedTasksResult {

        private List<PatientCreatedTask> tasks;
        private boolean loadError;

        PatientCreatedTasksResult(List<PatientCreatedTask> tasksIn) {
            tasks = tasksIn;
        }

        public List<PatientCreatedTask> getTasks() {
            return tasks;
        }

        public boolean hasError() {
            return loadError;
        }

        PatientCreatedTasksResult(boolean loadErrorIn) {
            loadError = loadErrorIn;
        }
    }

    /**
     * Loads the tasks a patient has created.
     */
    public interface TaskFetcher {
        /**
         * loadTasksWith accepts any implementation, so callers can supply tasks from a source
         * other than the web service.
         */
        void fetch(PatientContext patientContext, OnWebServiceCompleteListener<PatientTasksResponse> onComplete, OnWebServiceErrorListener onError);
    }

    private class WebServiceTaskFetcher implements TaskFetcher {

        @Override
        public void fetch(PatientContext patientContext, OnWebServiceCompleteListener<PatientTasksResponse> onComplete, OnWebServiceErrorListener onError) {
            // Default fetcher: asks the to-do web service for the patient's tasks and passes both
            // callbacks straight through.
            TodoWebServiceProvider.getInstance().getPatientCreatedTasks(patientContext)
                    .setCompleteListener(onComplete)
                    .setErrorListener(onError)
                    .run();
        }
    }

    /**
     * Created lazily by whichever of loadTasksWith or onTasksLoaded runs first, and the same
     * instance is returned by every load.
     */
    private MutableLiveData<PatientCreatedTasksResult> results;

    private void onTasksLoaded(List<PatientCreatedTask> tasks) {
        if (results == null) {
            results = new MutableLiveData<>();
        }

        // A null list in the reply is treated as no tasks, so observers get an empty list rather
        // than null.
        if (tasks == null) {
            tasks = new ArrayList<>();
        }

        // Tasks without frequency info sort last, and the rest sort by due seconds in ascending
        // order, with ties broken by title ignoring case. For example, two tasks due at 28800,
        // "walk" and "Breakfast", sort as Breakfast then walk, and a task with null frequency info
        // comes after both.
        Collections.sort(tasks, new Comparator<PatientCreatedTask>() {
            @Override
            public int compare(PatientCreatedTask o1, PatientCreatedTask o2) {

                if (o1.equals(o2)) {
                    return 0;
                }

                if (o2.getFrequencyInfo() == null) {
                    return o1.getFrequencyInfo() == null ? 0 : -1;
                } else if (o1.getFrequencyInfo() == null) {
                    return 1;
                }

                int result = Integer.compare(o1.getFrequencyInfo().getDueTimeInSeconds(), o2.getFrequencyInfo().getDueTimeInSeconds());
                // If either title is null, tasks with equal due times compare as 0 and keep no
                // defined order between them.
                if (result == 0 && o1.getTitle() != null && o2.getTitle() != null) {
                    result = o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }

                return result;
            }
        });

        PatientCreatedTasksResult result = new PatientCreatedTasksResult(tasks);
        // postValue lets the completion callback run off the main thread; observers receive the
        // value on the main thread.
        results.postValue(result);
    }

    private void fetchTasks(PatientContext patientContext, TaskFetcher fetcher) {

        fetcher.fetch(patientContext, new OnWebServiceCompleteListener<PatientTasksResponse>() {
            @Override
            public void onWebServiceComplete(PatientTasksResponse response) {
                onTasksLoaded(response.getTasks());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // The error result carries no tasks. results already exists here, because
                // loadTasksWith creates it before fetching.
                results.postValue(new PatientCreatedTasksResult(true));
            }
        });
    }

    public LiveData<PatientCreatedTasksResult> loadTasks(PatientContext patientContext) {
        // Uses the web-service fetcher.
        return loadTasksWith(patientContext, new WebServiceTaskFetcher());
    }

    public LiveData<PatientCreatedTasksResult> loadTasksWith(PatientContext patientContext, TaskFetcher fetcher) {

        // The LiveData must exist before the fetch, because the error callback posts straight to
        // results.
        if (results == null) {
            results = new MutableLiveData<>();
        }

        fetchTasks(patientContext, fetcher);
        return results;
    }

}
