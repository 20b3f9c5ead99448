/*
 * Binds a care team section title: sets its text and content description, then tints it with the
 * organization's branded header color.
 */
package com.brivitra.patientengagement.careteam.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

public class SectionHeaderViewHolder extends CareTeamViewHolder {
    private final TextView headerText;

    public SectionHeaderViewHolder(View view) {
        super(view);
        headerText = view.findViewById(R.id.wp_careteam_sectionheader_textview);
    }

    @Override
    public void bind(Object data, PatientContext patientContext) {
        // Anything other than a String, including null, is ignored and leaves the row's previous
        // text and color in place.
        String sectionHeaderText = data instanceof String ? (String) data : null;
        if (sectionHeaderText == null) {
            return;
        }

        headerText.setText(sectionHeaderText);
        headerText.setContentDescription(sectionHeaderText);

        // The branded color is applied only when the patient has an organization with a theme;
        // otherwise the text keeps its current color.
        IPEOrganization iOrg = patientContext.getOrganization();
        IPETheme iTheme = iOrg != null ? iOrg.getTheme() : null;
        if (iTheme != null) {
            headerText.setTextColor(iTheme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
