package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Implementation of ViewHolder containing a header TextView for an Education title list section.
 */
class TitleHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView headerLabel;

    /**
     * Constructor for the TitleHeaderViewHolder.
     * Sets the text color of the header using the {@link IPETheme.BrandedColor#HEADER_TEXT_COLOR} branded color
     * and initializes the header label as the provided view
     *
     * @param headerView The view to track as the header label.
     */
    TitleHeaderViewHolder(TextView headerView, IPETheme theme) {
        // The header view itself is the item view, so the holder expects a bare TextView rather
        // than a layout that contains one.
        super(headerView);
        headerLabel = headerView;
        final Context context = this.itemView.getContext();
        // The color is applied once here, when the holder is built, not on every bind. A change of
        // theme shows up only in holders created afterwards. With a null theme the text keeps its
        // default color.
        if (theme != null) {
            headerView.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * Set the header label text according to a resource ID.
     *
     * @param textResId The resource ID of the text to use for the header.
     */
    void bindTextResId(int textResId) {
        headerLabel.setText(textResId);
    }
}
