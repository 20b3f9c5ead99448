/*
 * Binds a themed header row in the medication list, either from a linked medication group or from
 * a given title. Group binding hides the header when the group has no medications, and title
 * binding upper-cases the text.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

public class MedAdminSectionHeaderViewHolder extends RecyclerView.ViewHolder
{
    private View rootView;
    private TextView headerView;

    public MedAdminSectionHeaderViewHolder(View v)
    {
        super(v);

        this.rootView = v;

        this.findViews();
    }

    private void findViews()
    {
        this.headerView = this.rootView.findViewById(R.id.event_details_med_admin_section_header_text);
    }

    /**
     * A null group, a null list or an empty list hides the header, so an empty group shows no
     * visible header text.
     */
    public void bindSection(InpatientMedAdminEventDetails.LinkedMedicationGroup section, IPETheme ipeTheme)
    {
        if (section == null || section.getMedications() == null || section.getMedications().size() <= 0) {
            this.headerView.setVisibility(View.GONE);
            return;
        }

        // The title comes from the group's order link type, resolved against the row's context.
        String headerTitle = section.getOrderLinkType().getName(this.rootView.getContext());
        this.headerView.setText(headerTitle);
        this.headerView.setVisibility(View.VISIBLE);

        // Without a theme, the colors already on the view stay as they are.
        if (ipeTheme != null)
        {
            this.headerView.setBackgroundColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            this.headerView.setTextColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void bindTitle(String headerTitle, IPETheme ipeTheme)
    {
        // toUpperCase uses the default locale.
        this.headerView.setText(headerTitle.toUpperCase());

        if (ipeTheme != null)
        {
            this.headerView.setBackgroundColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            this.headerView.setTextColor(ipeTheme.getBrandedColor(this.rootView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
