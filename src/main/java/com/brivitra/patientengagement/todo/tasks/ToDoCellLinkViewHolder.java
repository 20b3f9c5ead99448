/*
 * Binds a to-do list row that links to future or overdue tasks. The future and overdue counts are
 * fixed when the holder is constructed. bind hides the row when the link's matching count is zero;
 * otherwise it sets the title and an icon tinted with the time-of-day header color, and
 * upper-cases the overdue title in the app locale. Clicks pass the adapter position to the action
 * listener.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/**
 * View Holder implementation for the link cell type
 */
public class ToDoCellLinkViewHolder extends ToDoCellViewHolder<ToDoCellLinkItem> implements View.OnClickListener {
    private ToDoTaskViewHolder.ToDoActionListener listener;
    private TextView titleView;
    private ImageView iconView;
    private View rowView;
    /**
     * Number of future tasks; zero hides a future link in bind.
     */
    private int futureCount = 0;
    /**
     * Number of overdue tasks, passed as the constructor's count parameter; zero hides an overdue
     * link.
     */
    private int overdueCount = 0;

    /**
     * @param itemView view for the row in this instance
     */
    ToDoCellLinkViewHolder(View itemView, ToDoTaskViewHolder.ToDoActionListener listener, int count, int futureTaskCount) {
        super(itemView);
        this.listener = listener;
        this.futureCount = futureTaskCount;
        this.overdueCount = count;

        rowView = itemView;
        itemView.setOnClickListener(this);
        titleView = itemView.findViewById(R.id.linkTitle);
        iconView = itemView.findViewById(R.id.linkImage);
    }

    /**
     * Binds a link cell's data to the holder
     *
     * @param cellLinkItem data in the cell
     * @param cellConfig   Configuration of the cell
     */
    @Override
    public void bind(ToDoCellLinkItem cellLinkItem, CellConfig cellConfig) {
        // The && binds tighter than ||, so the row hides for a future link with futureCount 0 or
        // an overdue link with overdueCount 0. For example, an overdue link with count 2 stays
        // visible, and link types outside these two are never hidden here.
        if (cellLinkItem.getLinkType() == ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE && futureCount == 0 || cellLinkItem.getLinkType() == ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE && overdueCount == 0) {
            rowView.setVisibility(View.GONE);
            return;
        }
        // Visibility is reset because recycled holders may carry GONE from an earlier bind.
        rowView.setVisibility(View.VISIBLE);

        // Link types outside the switch keep an empty title and no drawable, which hides the icon
        // below.
        String linkTitle = "";
        Drawable linkDrawable = null;

        switch (cellLinkItem.getLinkType()) {
            case TODAY_TO_FUTURE:
                linkTitle = itemView.getContext().getString(R.string.wp_todo_future_task_list_link);
                linkDrawable = itemView.getContext().getDrawable(R.drawable.future_task_icon);
                break;
            case TODAY_TO_OVERDUE:
                if (overdueCount == 0) {
                    linkTitle = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link).toUpperCase(LocaleUtil.getMyChartLocale());
                } else {
                    // The count is formatted into the string before upper-casing; for example,
                    // count 4 fills the placeholder with "4".
                    linkTitle = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link_with_actionable_tasks, Integer.toString(overdueCount)).toUpperCase(LocaleUtil.getMyChartLocale());
                }
                linkDrawable = itemView.getContext().getDrawable(R.drawable.overdue_task_icon);
                break;
        }
        titleView.setText(linkTitle);
        titleView.setTextColor(ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));

        if (linkDrawable != null) {
            iconView.setVisibility(View.VISIBLE);
            // The icon uses the same time-of-day color as the title.
            UiUtil.tintDrawable(linkDrawable, ToDoThemeUtil.getHeaderTextColor(itemView.getContext(), ToDoThemeUtil.getTimeOfDay()));
            iconView.setImageDrawable(linkDrawable);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // NO_POSITION means the holder is not bound to a current item, so no index is passed to
        // the listener.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onItemClick(position);
    }

}
