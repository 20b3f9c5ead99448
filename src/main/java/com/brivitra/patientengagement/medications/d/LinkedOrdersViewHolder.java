/*
 * Draws one group of linked medication orders as a connector label above a stack of medication
 * cells in a LinearLayout. Each bind clears the container, picks the label text from the group's
 * link type, and inflates one layout per linked medication, filling it through a new
 * MedicationCellViewHolder. The host, fragment and encounter context stored by setHostContext are
 * passed to every cell's inline education during bind, so they must be set before bind for cells
 * to receive them.
 */
package com.brivitra.patientengagement.medications.d;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.LinkedMedicationsInfo;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.OrderLinkType;

import java.util.List;

public class LinkedOrdersViewHolder extends BaseViewHolder<LinkedOrdersViewHolder.LinkedOrdersData> {
    private final TextView label;
    private final LinearLayout container;
    private final Context context;
    /**
     * Stays null until setHostContext is called and is passed to each cell's inline education
     * exactly as stored.
     */
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;

    public LinkedOrdersViewHolder(View itemView, Context appContext) {
        super(itemView);
        label = itemView.findViewById(R.id.wp_linked_cell_label);
        // The colour is set once here and bindLabel never changes it, so only the text and
        // visibility vary between bindings.
        label.setTextColor(Color.DKGRAY);
        container = itemView.findViewById(R.id.wp_linked_cell_container);
        this.context = appContext;
    }

    /**
     * Only AND and OR produce label text. FOLLOWED_BY, BLANK and any other value leave the text
     * empty, which hides the label below.
     */
    private void bindLabel(OrderLinkType linkType) {
        String text = "";
        switch (linkType) {
            case AND:
                text = context.getString(R.string.wp_medications_encounterspecific_linked_medication_and_label);
                break;
            case OR:
                text = context.getString(R.string.wp_medications_encounterspecific_linked_medication_or_label);
                break;
            case FOLLOWED_BY:
            case BLANK:
                default:
                break;
        }
        // The label is hidden for a blank type and shown again otherwise, so a recycled holder
        // reflects the current link type.
        if (StringUtils.isBlank(text)) {
            label.setVisibility(View.GONE);
        } else {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Earlier cells are removed from the container before new ones are appended, so binding twice
     * does not show duplicates. Returns with nothing drawn when info is null.
     */
    public void bind(LinkedOrdersData data) {
        container.removeAllViews();
        LinkedMedicationsInfo info = data.getInfo();
        boolean isConfidentialAllowed = data.isConfidentialAllowed();
        List<String> hiddenNames = data.getHiddenNames();
        // Because the container was cleared first, a null info leaves the cell empty instead of
        // showing a previous group's medications.
        if (info == null) {
            return;
        }
        bindLabel(info.getOrderLinkType());
        // Each medication gets a fresh layout and its own short-lived MedicationCellViewHolder
        // that is not recycled. Every cell receives the same confidential flag and hidden-name
        // list from the group data.
        for (Medication2 medication : info.getLinkedMedications()) {
            final View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.wp_med_encounterspecific_standard_constraintlayout,
                            container, false);
            MedicationCellViewHolder holder = new MedicationCellViewHolder(itemView, context);
            holder.bind(new MedicationCellViewHolder.MedicationCellData(medication, isConfidentialAllowed, hiddenNames));
            // Education is bound only when the medication reports it as available; otherwise the
            // cell's education view keeps whatever visibility its layout gives it.
            if (medication.isAvailable()) {
                holder.bindInlineEducation(medication, componentHost, encounterContext, fragment);
            }
            container.addView(itemView);
        }
    }

    /**
     * The parameter named context shadows the Context field, but only the encounterContext field
     * is assigned from it.
     */
    public void setHostContext(IComponentHost host, Fragment frag, EncounterContext context) {
        this.componentHost = host;
        this.fragment = frag;
        this.encounterContext = context;
    }

    /**
     * An immutable bundle passed to bind. info may be null, in which case nothing is drawn, and
     * hiddenNames is forwarded unchanged to every cell.
     */
    public static class LinkedOrdersData {
        private final LinkedMedicationsInfo info;
        private final boolean confidentialAllowed;
        private final List<String> hiddenNames;

        public LinkedOrdersData(LinkedMedicationsInfo info, boolean isConfidentialAllowed, List<String> hiddenNames) {
            this.info = info;
            this.confidentialAllowed = isConfidentialAllowed;
            this.hiddenNames = hiddenNames;
        }

        LinkedMedicationsInfo getInfo() {
            return info;
        }

        List<String> getHiddenNames() {
            return this.hiddenNames;
        }

        boolean isConfidentialAllowed() {
            return this.confidentialAllowed;
        }
    }
}
