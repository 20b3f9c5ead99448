/*
 * Renders a to-do summary item in one of two modes, chosen by whether the item has a title. With a
 * title it shows a task list and a linear progress view. Without one it shows a circular arc with
 * the completion percentage, coloured with the organization's branded tint when a theme exists.
 * The watermark follows the item's flag in both modes. bindItem relies on the views that initViews
 * resolves.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedToDoTaskControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.ToDoSummaryProgressView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ToDoSummaryFeedItem;

public class ToDoSummaryFeedCell extends FeedCell {
    private LinearLayout cardItemList;
    private FeedToDoTaskControl taskList;
    private ToDoSummaryProgressView progressView;
    private ImageView watermark;
    /**
     * The default colours are fully opaque ARGB values built from 0..1 channel fractions. Both
     * fields are overwritten when a themed item is bound, and the new values stay for later binds
     * on the same cell.
     */
    private int unfinishedColor = toArgbColor(.27f, .67f, .95f);
    private int finishedColor = toArgbColor(.05f, .41f, .67f);



    public ToDoSummaryFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoSummaryFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        // Any other item type gets only the base class binding.
        if (item instanceof ToDoSummaryFeedItem) {
            ToDoSummaryFeedItem toDoSummaryFeedItem = (ToDoSummaryFeedItem)item;
            String titleText = toDoSummaryFeedItem.getTitleDisplayText();
            // A non-null title selects list mode, and the arc is hidden so only one progress style
            // shows.
            if (titleText != null) {
                cardItemList.setVisibility(VISIBLE);
                findViewById(R.id.wp_todo_summary_progress_arc).setVisibility(GONE);
                displayText.setSemiBoldText(titleText);
                taskList.bind(toDoSummaryFeedItem);
                progressView.setProgress(toDoSummaryFeedItem.getDoneTasks(), toDoSummaryFeedItem.getTotalTasks(), toDoSummaryFeedItem.getCompletedText());
            }
            else {
                // Arc mode: the task list container is hidden and the arc is shown, labelled with
                // the completed string.
                cardItemList.setVisibility(GONE);
                ArcProgress progress = findViewById(R.id.wp_todo_summary_progress_arc);
                progress.setVisibility(VISIBLE);
                progress.setBottomText(getResources().getString(R.string.wp_homepage_todo_summary_completed));
                OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
                // Both the organization and its theme must be present, or the colours left from
                // the defaults or from an earlier bind are used.
                if (organizationContext.getOrganization() != null && organizationContext.getOrganization().getTheme() != null) {
                    finishedColor = organizationContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                    // 76 out of 255 is about 0.3 alpha, so the unfinished part of the stroke is a
                    // faint version of the finished colour.
                    unfinishedColor = ColorUtils.setAlphaComponent(finishedColor, 76); // .3 alpha
                }
                progress.setTextColor(finishedColor);
                progress.setFinishedStrokeColor(finishedColor);
                progress.setUnfinishedStrokeColor(unfinishedColor);
                // The percentage is rounded to whole units, so 66.6 shows as 67.
                progress.setProgress(Math.round(toDoSummaryFeedItem.getCompletionPercentage()));
            }

            if(!toDoSummaryFeedItem.shouldShowWatermark()) {
                watermark.setVisibility(GONE);
            }
            else {
                watermark.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        cardItemList = findViewById(R.id.wp_todo_summary_card_item_list);
        taskList = findViewById(R.id.wp_hmp_todo_summary_list_display);
        progressView = findViewById(R.id.wp_todo_progress);
        watermark = findViewById(R.id.wp_watermark);
    }

    /**
     * Each channel is scaled to 0..255 and rounded by adding 0.5 before truncation, then packed as
     * alpha, red, green, blue. For example (.05, .41, .67) gives 13, 105 and 171, with alpha 255.
     * Inputs outside 0..1 would spill bits into the neighbouring channel.
     */
    private static int toArgbColor(float r, float g, float b) {
        int a = (int)(255 * 1f + .5f);
        int rgb = (int)(255 * r + .5f);
        int gb = (int)(255 * g + .5f);
        int bb = (int)(255 * b + .5f);

        return (a << 24) | (rgb << 16) | (gb << 8) | bb;
    }
}
