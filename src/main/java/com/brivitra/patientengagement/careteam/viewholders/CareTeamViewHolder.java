/*
 * Base type for care team list rows: each subclass fills its view from an untyped item and the
 * patient context.
 */
package com.brivitra.patientengagement.careteam.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;

public abstract class CareTeamViewHolder extends RecyclerView.ViewHolder {
    CareTeamViewHolder(View view) {
        super(view);
    }

    public abstract void bind(Object data, PatientContext patientContext);
}
