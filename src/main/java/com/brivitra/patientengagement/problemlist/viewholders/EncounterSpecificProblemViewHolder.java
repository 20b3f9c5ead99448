/*
 * Shows one problem's name in a cell and, when the inline education view accepts the problem,
 * makes the whole cell tappable to load its education. The adapter calls setProblemText for every
 * problem row, but calls bindInlineEducation only for problems that report themselves available.
 */
package com.brivitra.patientengagement.problemlist.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.problemlist.R;

public class EncounterSpecificProblemViewHolder extends ProblemListViewHolder {

    private final TextView problemText;
    private final InlineEducationView inlineEducationView;
    private final ConstraintLayout cellLayout;

    public EncounterSpecificProblemViewHolder(View itemView) {
        super(itemView);
        // These ids must exist in the cell layout the adapter inflates for problem rows.
        this.problemText = itemView.findViewById(R.id.wp_problemlist_encounterspecific_problemtext);
        this.inlineEducationView = itemView.findViewById(R.id.wp_problemlist_inlineeducation);
        this.cellLayout = itemView.findViewById(R.id.wp_problemlist_cell);
    }

    @Override
    public void setProblemText(String problemText) {
        this.problemText.setText(problemText);
    }

    @Override
    public void bindInlineEducation(IInlineEducationSource inlineEducationSource, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragment) {
        // The encounter context fills two argument positions of bindToFragment; a true result
        // means the view is bound and should be shown.
        if (inlineEducationView.bindToFragment(inlineEducationSource, componentHost, encounterContext, encounterContext, fragment)) {
            cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inlineEducationView.loadEducation();
                }
            });
            inlineEducationView.setVisibility(View.VISIBLE);
        } else {
            // A GONE view also takes up no space in the cell.
            inlineEducationView.setVisibility(View.GONE);
        }
    }
}
