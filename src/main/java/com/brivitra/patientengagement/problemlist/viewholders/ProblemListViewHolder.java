/*
 * Common base for the problem list's row holders, so the adapter can bind headers and problem
 * cells through one type. Each subclass decides what setProblemText and bindInlineEducation do.
 */
package com.brivitra.patientengagement.problemlist.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;

public abstract class ProblemListViewHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private, so only holders in this package can extend it.
     */
    ProblemListViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setProblemText(String problemText);
    public abstract void bindInlineEducation(IInlineEducationSource inlineEducationSource, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragment);
}
