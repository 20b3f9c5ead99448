package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationTitle;

/**
 * Implementation of ViewHolder containing the title and assigned date TextViews for a list item.
 */
class EducationTitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleLabel;
    private TextView assignedDateLabel;

    /**
     * Constructor for the EducationTitleViewHolder.
     *
     * @param itemView The view to be inflated.
     */
    EducationTitleViewHolder(View itemView) {
        super(itemView);
        // Either label can be missing from the inflated layout; bind checks both for null instead
        // of assuming they exist.
        titleLabel = itemView.findViewById(R.id.title_label);
        assignedDateLabel = itemView.findViewById(R.id.assigned_date_label);
    }

    /**
     * Bind an {@link EducationTitle}.
     *
     * @param title The title to bind.
     * @param titleClickListener The click listener for the list.
     */
    void bind(final EducationTitle title, final EducationTitlesRecyclerViewAdapter.OnTitleClickListener titleClickListener) {
        final Context viewContext = this.itemView.getContext();
        // Skips binding silently when the layout has no title view, so one holder class can serve
        // layouts without this label.
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }
        if (assignedDateLabel != null) {
            // The formatted date is put into a string resource with a placeholder, so translations
            // can control where the date appears.
            String formattedDate = DateUtil.formatDate(title.getAssignedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
            assignedDateLabel.setText(viewContext.getString(R.string.wp_education_title_assigned_date_label, formattedDate));
        }
        // With a null listener, no click handler is set here. A recycled view that already has one
        // from an earlier bind keeps it.
        if (titleClickListener != null) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleClickListener.onTitleClick(title);
                }
            });
        }
    }
}
