/*
 * Binds one completed title row. It tints the checkmark with the theme's positive button color,
 * shows the name, shows a completion or assignment date line, and forwards clicks to a listener.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationTitle;

class CompletedTitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleLabel;
    private TextView completedDateLabel;

    /**
     * With a null theme the checkmark keeps its default color.
     */
    CompletedTitleViewHolder(View itemView, IPETheme theme) {
        super(itemView);

        // The tint is applied once here, so a recycled holder keeps the theme it was created with.
        ImageView checkmark = itemView.findViewById(R.id.checkmark);
        if (theme != null) {
            checkmark.setColorFilter(theme.getBrandedColor(this.itemView.getContext(),
                    IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
        }

        titleLabel = itemView.findViewById(R.id.title_label);
        completedDateLabel = itemView.findViewById(R.id.completed_date_label);
    }

    void bind(final EducationTitle title, final EducationTitlesRecyclerViewAdapter.OnTitleClickListener listener) {
        Context context = itemView.getContext();
        // Each label is optional, so a layout without it is simply not filled.
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }

        if (completedDateLabel != null) {
            // The completion time wins when present; otherwise the assignment time is shown under
            // the assigned label instead.
            if (title.getCompletedAt() != null) {
                String formatedString = DateUtil.formatDate(title.getCompletedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
                completedDateLabel.setText(context.getString(R.string.wp_education_title_completed, formatedString));
            } else {
                String formatedString = DateUtil.formatDate(title.getAssignedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
                completedDateLabel.setText(context.getString(R.string.wp_education_title_assigned_date_label, formatedString));
            }
        }

        // The click handler captures this bind's title, and each bind with a listener replaces the
        // previous handler, so a recycled row reports the title it shows now.
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTitleClick(title);
                }
            });
        }
    }
}
