/*
 * Holds a section header row: it shows the header text, colors it from the branded theme when one
 * is set, and can add extra top padding. The adapter calls applyDoublePadding after setProblemText
 * for the header that follows the principal problem; inline education binding does nothing here.
 */
package com.brivitra.patientengagement.problemlist.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.problemlist.R;

public class SectionHeaderViewHolder extends ProblemListViewHolder {

    private final TextView headerText;
    private final IPETheme theme;
    private final View headerView;
    private final Context context;

    /**
     * The context is kept only to read the double padding dimension, and the theme may be null.
     */
    public SectionHeaderViewHolder(View itemView, IPETheme theme, Context context) {
        super(itemView);
        this.headerView = itemView;
        this.headerText = itemView.findViewById(R.id.wp_problemlist_sectionheader_textview);
        this.theme = theme;
        this.context = context;
    }

    @Override
    public void setProblemText(String problemText) {
        headerText.setText(problemText);
        if (this.theme != null) {
            // The color is read from the theme on each bind, using the item view's context rather
            // than the stored one.
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    @Override
    public void bindInlineEducation(IInlineEducationSource inlineEducationSource, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragment) {
        // stub function; no implementation needed
    }

    /**
     * changes the paddingTop of the headerView to the double general padding
     */
    public void applyDoublePadding() {
        // Left, right and bottom padding are kept and only the top changes; nothing happens if the
        // view, context or resources are missing.
        if (headerView != null && context != null && context.getResources() != null) {
            int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
            headerView.setPadding(headerView.getPaddingLeft(),
                    paddingTop,
                    headerView.getPaddingRight(),
                    headerView.getPaddingBottom());
        }
    }
}
