/*
 * Binds a procedure row: its name, plus an inline education view. When education binds, a tap
 * anywhere in the row container opens it; otherwise the education view is hidden.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Procedure;

public class ProcedureViewHolder extends RecyclerView.ViewHolder
{
    private TextView procedureNameView;
    private InlineEducationView educationView;
    private ConstraintLayout containerLayout;

    public ProcedureViewHolder(View v)
    {
        super(v);

        this.procedureNameView = v.findViewById(R.id.event_details_appointment_procedure_name);
        this.educationView = v.findViewById(R.id.event_details_appointment_procedure_inlineeducation);
        this.containerLayout = v.findViewById(R.id.event_details_appointment_container);
    }

    /**
     * procedure must be non-null, because its name is read without a check.
     */
    public void bindProcedure(Procedure procedure)
    {
        this.bindProcedureName(procedure.getName());
    }

    /**
     * Also callable with a bare name, for callers that have no Procedure object.
     */
    public void bindProcedureName(String procedureName) {
        this.procedureNameView.setText(procedureName);
    }

    /**
     * Follows the same flow as the medication row's bindEducation. The encounter context fills two
     * parameters of bindToFragment, and the boolean result chooses between a clickable container
     * with visible education and a hidden education view.
     */
    public void bindEducation(IInlineEducationSource educationSource,
                              IComponentHost componentHost,
                              EncounterContext encounterContext,
                              Fragment parentFragment) {
        boolean educationLoaded = this.educationView.bindToFragment(
                educationSource,
                componentHost,
                encounterContext,
                encounterContext,
                parentFragment
        );

        // The whole container becomes the tap target, not only the education view.
        if (educationLoaded) {
            this.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    educationView.loadEducation();
                }
            });

            this.educationView.setVisibility(View.VISIBLE);
        } else {
            this.educationView.setVisibility(View.GONE);
        }
    }
}
