package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ToDoSummaryFeedItem;

public class FeedToDoTaskControl extends LinearLayout {
    private LinearLayout genPatContainer;
    private LinearLayout medContainer;
    private LinearLayout questContainer;
    private LinearLayout eduContainer;
    private LinearLayout flowsheetContainer;
    private LinearLayout apptContainer;
    private TextView genPatText;
    private TextView medText;
    private TextView questText;
    private TextView eduText;
    private TextView flowsheetText;
    private TextView apptText;

    public FeedToDoTaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FeedToDoTaskControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A count of zero or less hides the row and leaves its old text in place. The text is only set
     * when the row is shown.
     */
    private void updateTaskRow(int count, String text, LinearLayout container, TextView textView){
        if (count > 0){
            container.setVisibility(VISIBLE);
            textView.setText(text);
        } else {
            container.setVisibility(GONE);
        }
    }

    private void findViews() {
        LinearLayout container = findViewById(R.id.wp_todo_summary_task_layout);
        LinearLayout progressLayout = findViewById(R.id.wp_todo_progress);
        genPatContainer = findViewById(R.id.wp_task_genpat_container);
        medContainer = findViewById(R.id.wp_task_med_container);
        questContainer = findViewById(R.id.wp_task_quest_container);
        eduContainer = findViewById(R.id.wp_task_edu_container);
        flowsheetContainer = findViewById(R.id.wp_task_flowsheet_container);
        apptContainer = findViewById(R.id.wp_task_appt_container);
        genPatText = findViewById(R.id.wp_task_genpat_text);
        medText = findViewById(R.id.wp_task_med_text);
        questText = findViewById(R.id.wp_task_quest_text);
        eduText = findViewById(R.id.wp_task_edu_text);
        flowsheetText = findViewById(R.id.wp_task_flowsheet_text);
        apptText = findViewById(R.id.wp_task_appt_text);

        // Rows start hidden, so nothing shows until bind has checked the counts.
        genPatContainer.setVisibility(GONE);
        medContainer.setVisibility(GONE);
        questContainer.setVisibility(GONE);
        eduContainer.setVisibility(GONE);
        flowsheetContainer.setVisibility(GONE);
        apptContainer.setVisibility(GONE);
    }

    public void bind(ToDoSummaryFeedItem item) {
        if (genPatContainer == null) {
            findViews();
        }

        // A null item changes nothing, so the rows keep what the last bind showed, or stay hidden
        // right after the first lookup.
        if (item != null) {
            int numGenPatTasks = item.getNumGenPatTasks();
            int numMedTasks = item.getNumMedTasks();
            int numQuestTasks = item.getNumQuestTasks();
            int numEducTasks = item.getNumEduTasks();
            int numFlowsheetTasks = item.getNumFlowsheetTasks();
            int numAppointmentTasks = item.getNumAppointmentTasks();

            // With blank item text and a count of 3, getQuantityString picks the plural form for 3
            // and formats 3 into it. Custom text is used as is, and the count then only decides
            // whether the row shows.
            String genPatTaskString = StringUtils.isBlank(item.getGenPatTaskText())
                    ? getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_genpattask_label,
                        numGenPatTasks,
                        numGenPatTasks)
                    : item.getGenPatTaskText();
            String medTaskString = StringUtils.isBlank(item.getMedTaskText())
                    ? getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_medicationtask_label,
                        numMedTasks,
                        numMedTasks)
                    : item.getMedTaskText();
            String questTaskString = StringUtils.isBlank(item.getQuestTaskText())
                    ? getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_questionnairetask_label,
                        numQuestTasks,
                        numQuestTasks)
                    : item.getQuestTaskText();
            String educTaskString = StringUtils.isBlank(item.getEduTaskText())
                    ? getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_educationtask_label,
                        numEducTasks,
                        numEducTasks)
                    : item.getEduTaskText();
            String flowsheetTaskString = StringUtils.isBlank(item.getFlowsheetTaskText()) ?
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_flowsheettask_label,
                            numFlowsheetTasks,
                            numFlowsheetTasks)
                    :item.getFlowsheetTaskText();
            String appointmentTaskString = StringUtils.isBlank(item.getAppointmentTaskText()) ?
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_appointmenttask_label,
                            numAppointmentTasks,
                            numAppointmentTasks)
                    :item.getAppointmentTaskText();

            //Update all the rows
            updateTaskRow(numGenPatTasks, genPatTaskString, genPatContainer, genPatText);
            // Each row is handled on its own, so any mix of the six can be visible.
            updateTaskRow(numMedTasks, medTaskString, medContainer, medText);
            updateTaskRow(numQuestTasks, questTaskString, questContainer, questText);
            updateTaskRow(numEducTasks, educTaskString, eduContainer, eduText);
            updateTaskRow(numFlowsheetTasks, flowsheetTaskString, flowsheetContainer, flowsheetText);
            updateTaskRow(numAppointmentTasks, appointmentTaskString, apptContainer, apptText);

        }
    }
}
