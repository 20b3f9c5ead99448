/*
 * Shows one date header row in the changes list. bind puts the given string into the header text.
 * It recolors the text with the theme's branded header text color only when the patient context,
 * its organization and that organization's theme are all present.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

public class HeaderViewHolder extends ChangeViewHolder<String> {
    private TextView headerText;
    private PatientContext patientContext;

    public HeaderViewHolder(View view, PatientContext patientContext) {
        super(view);
        this.patientContext = patientContext;
        headerText = view.findViewById(R.id.wp_header_text);
    }

    @Override
    public void bind(final String model) {
        headerText.setText(model);
        // Any missing link in the chain leaves the text in its layout color.
        if (patientContext != null
                && patientContext.getOrganization() != null
                && patientContext.getOrganization().getTheme() != null) {
            headerText.setTextColor(patientContext.getOrganization().getTheme().getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
