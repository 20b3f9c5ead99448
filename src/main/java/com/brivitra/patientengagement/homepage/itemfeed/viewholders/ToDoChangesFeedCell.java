/*
 * Binds a to-do changes feed item: a semi-bold title, an optional row listing added tasks, an
 * optional row saying who was contacted, and a watermark. Both rows start hidden in initViews.
 * bindItem shows a row only when the item gives it something to display.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ToDoChangesFeedItem;

/**
 * View holder which displays a ToDoChangesFeedItem to users
 */

public class ToDoChangesFeedCell extends FeedCell {

    private LinearLayout addedTasksContainer;
    private LinearLayout clinicianContactedContainer;
    private TextView addedTasksText;
    private TextView contactedText;
    private ImageView watermarkView;

    @Override
    public void initViews() {
        super.initViews();
        addedTasksContainer = findViewById(R.id.wp_todo_added_tasks_container);
        clinicianContactedContainer = findViewById(R.id.wp_todo_clinician_contacted_container);
        addedTasksText = findViewById(R.id.wp_todo_added_tasks_text);
        contactedText = findViewById(R.id.wp_todo_care_team_contacted_text);
        // Hidden at setup so neither row shows before an item is bound; bindItem sets both again
        // on every bind.
        addedTasksContainer.setVisibility(GONE);
        clinicianContactedContainer.setVisibility(GONE);
        watermarkView = findViewById(R.id.wp_watermark);
    }

    @Override
    public void bindItem(AbstractFeedItem feedItem) {
        super.bindItem(feedItem);

        if (feedItem instanceof ToDoChangesFeedItem) {
            ToDoChangesFeedItem toDoChangesFeedItem = (ToDoChangesFeedItem) feedItem;
            displayText.setSemiBoldText(toDoChangesFeedItem.getTitleDisplayText());

            // Set content for the added tasks and clinician contacted containers
            if (!StringUtils.isBlank(toDoChangesFeedItem.getAddedTasksText())) {
                addedTasksContainer.setVisibility(VISIBLE);
                addedTasksText.setText(toDoChangesFeedItem.getAddedTasksText());
            } else {
                addedTasksContainer.setVisibility(GONE);
            }
            // Explicit contacted text takes precedence over the flags. Without it, the row shows a
            // fixed string: the clinic string if the clinic was notified, even when the PCP was
            // notified too, or else the PCP string. For example, blank text with clinic false and
            // PCP true gives the PCP string, while blank text with both flags false hides the row.
            if (!StringUtils.isBlank(toDoChangesFeedItem.getContactedText())) {
                clinicianContactedContainer.setVisibility(VISIBLE);
                contactedText.setText(toDoChangesFeedItem.getContactedText());
            } else if (toDoChangesFeedItem.isClinicNotified() || toDoChangesFeedItem.isPcpNotified()) {
                clinicianContactedContainer.setVisibility(VISIBLE);
                if (toDoChangesFeedItem.isClinicNotified()) {
                    contactedText.setText(getContext().getResources().getString(R.string.wp_homepage_todo_changes_clinic_contacted));
                } else {
                    contactedText.setText(getContext().getResources().getString(R.string.wp_homepage_todo_changes_pcp_contacted));
                }
            } else {
                clinicianContactedContainer.setVisibility(GONE);
            }

            // Display watermark image if needed.
            if (!toDoChangesFeedItem.shouldShowWatermark()) {
                // Set from a flag on the item in both directions, so a reused cell follows the new
                // item.
                watermarkView.setVisibility(GONE);
            } else {
                watermarkView.setVisibility(VISIBLE);
            }
        }
    }

    public ToDoChangesFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToDoChangesFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
