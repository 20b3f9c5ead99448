/*
 * Holds the to-do summary for the feed: a text and a count for each task category, read by Gson
 * from the JSON keys in each @SerializedName, plus the done and total counts used for a completion
 * percentage. Getters return the parsed values unchanged, and only getCompletionPercentage derives
 * anything. Integer counts default to zero when their key is missing.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that has information
 * about a user's to do list items
 */
public class ToDoSummaryFeedItem extends FeedItem {

    @SerializedName("AppointmentTaskText")
    private String _appointmentPatTaskText;

    @SerializedName("CompletedText")
    private String _completedText;

    @SerializedName("EduTaskText")
    private String _eduTaskText;

    @SerializedName("FlowsheetTaskText")
    private String _flowsheetTaskText;

    @SerializedName("GenPatTaskText")
    private String _genPatTaskText;

    @SerializedName("MedTaskText")
    private String _medTaskText;

    @SerializedName("QuestTaskText")
    private String _questTaskText;

    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;

    /**
     * DoneTasks and TotalTasks arrive as separate values. Nothing here checks that done stays at
     * or below total, or that total equals the sum of the per-category counts.
     */
    @SerializedName("DoneTasks")
    private int _doneTasks;

    @SerializedName("NumAppointmentTasks")
    private int _numAppointmentTasks;

    @SerializedName("NumMedTasks")
    private int _numMedTasks;

    @SerializedName("NumFlowsheetTasks")
    private int _numFlowsheetTasks;

    @SerializedName("NumQuestTasks")
    private int _numQuestTasks;

    @SerializedName("NumGenPatTasks")
    private int _numGenPatTasks;

    @SerializedName("NumEduTasks")
    private int _numEduTasks;

    @SerializedName("TotalTasks")
    private int _totalTasks;

    public String getAppointmentTaskText() {
        return _appointmentPatTaskText;
    }

    public String getCompletedText() {
        return _completedText;
    }

    /**
     * Returns the completion percentage of all to do tasks out of 100%.
     * If there are no tasks and none are done, 0 is returned; if there are
     * no tasks but some are done, NaN is returned.
     *
     * @return the completion percentage
     */
    public float getCompletionPercentage() {

        if (_totalTasks == 0 && _doneTasks == 0) {
            return 0.0f;
        }

        // Reached only when some tasks are done but the total is zero; callers that format the
        // value must handle NaN.
        if (_totalTasks == 0) {
            return Float.NaN;
        }

        // Divides as floats before scaling: 3 done of 4 total gives 0.75 times 100, or 75.0. A
        // done count above the total gives more than 100; for example, 5 of 4 gives 125.0.
        return (float) _doneTasks / (float) _totalTasks * 100.0f;
    }

    public int getDoneTasks() {
        return _doneTasks;
    }

    public String getEduTaskText() {
        return _eduTaskText;
    }

    public String getFlowsheetTaskText() {
        return _flowsheetTaskText;
    }

    public String getGenPatTaskText() {
        return _genPatTaskText;
    }

    public String getMedTaskText() {
        return _medTaskText;
    }

    public String getQuestTaskText() {
        return _questTaskText;
    }

    public int getNumAppointmentTasks() {
        return _numAppointmentTasks;
    }

    public int getNumEduTasks() {
        return _numEduTasks;
    }

    public int getNumFlowsheetTasks() {
        return _numFlowsheetTasks;
    }

    public int getNumGenPatTasks() {
        return _numGenPatTasks;
    }

    public int getNumMedTasks() {
        return _numMedTasks;
    }

    public int getNumQuestTasks() {
        return _numQuestTasks;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    public int getTotalTasks() {
        return _totalTasks;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_summary;
    }
}
