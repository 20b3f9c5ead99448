package com.brivitra.patientengagement.todo.models.response;

import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model holding progress entries per task type.
 */
public class TaskProgressResponse {


    @SerializedName("ProgressList")
    private List<TaskTypeProgress> progressList = new ArrayList<>();

    public List<TaskTypeProgress> getProgressList() {
        return progressList;
    }

    /**
     * Locates the data associated with a given Task Type given a response.
     * If the given type is not in the response, a new,
     * empty progress object will be returned instead.
     *
     * @param etype
     *  The task type to retrieve the progress for
     * @return
     *  The progress associated with that task type
     */
    public TaskTypeProgress getProgressFor(Task.TaskDocType etype){
        // Returns the first entry whose type matches; later duplicates of the same type are
        // ignored.
        for (int i = 0; i < progressList.size(); i++){
            // Compared by identity, which holds for enum constants.
            if (progressList.get(i).getContentType() == etype){
                return progressList.get(i);
            }
        }
        // this will only get called if the data we want isn't available in the progress list.
        // Provide an empty progress item instead of null.
        return new TaskTypeProgress(etype);
    }
}
