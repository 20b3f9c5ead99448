package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

/**
 * ViewHolder that can be recycled in a Recycler view. This ViewHolder is only in charge of
 * displaying the info header of the schedule.
 */

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Branded colors apply only when the organization context, the organization and the theme are
     * all present. Otherwise the layout's colors stay. They are applied once, at construction.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
        headerView = itemView.findViewById(R.id.wp_reminder_schedule_info_header);

        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            headerView.setBackgroundColor(org.getTheme().getBrandedColor(
                    itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            headerView.setTextColor(org.getTheme().getBrandedColor(
                    itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));

        }
    }

    private TextView headerView;


    /**
     * Sets the text of the header view.
     *
     * @param text to set into the header.
     */
    public void setHeaderText(String text) {
        headerView.setText(text);
    }


}
