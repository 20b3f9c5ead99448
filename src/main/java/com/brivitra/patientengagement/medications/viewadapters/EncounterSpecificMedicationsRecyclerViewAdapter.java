/*
 * Flattens an EncounterSpecificMedications model into one RecyclerView list of mixed items and
 * draws each item with a matching view holder. setItems builds the list in display order: regular
 * standalone meds, regular linked groups, an optional section header string, then PRN standalone
 * meds and PRN linked groups. getItemViewType maps each item's runtime class to an enum value.
 * onCreateViewHolder turns that value back into a layout and holder, and onBindViewHolder binds
 * the item at the same position. The confidential-medication flag and proxy list are stored next
 * to the items and passed into every standard cell and linked card.
 */
package com.brivitra.patientengagement.medications.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.d.BaseViewHolder;
import com.brivitra.patientengagement.medications.d.LinkedOrdersViewHolder;
import com.brivitra.patientengagement.medications.d.MedicationCellViewHolder;
import com.brivitra.patientengagement.medications.d.SectionHeaderViewHolder;
import com.brivitra.patientengagement.medications.models.LinkedMedicationsInfo;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.encounter.EncounterSpecificMedications;

import java.util.ArrayList;
import java.util.List;

public class EncounterSpecificMedicationsRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private List<Object> items = new ArrayList<>(); // List of objects: String = section header, Medication2 = standard cell, LinkedMedicationsInfo = linked meds card cell
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;
    private IPETheme theme;
    /**
     * Set by setItems in the same call that rebuilds items, so every bind uses the flags that came
     * with the current list.
     */
    private boolean shouldHighlightConfMeds;
    private List<String> proxiesWhoCantAccessConfMeds;

    public EncounterSpecificMedicationsRecyclerViewAdapter(Context context, EncounterContext encounterContext, EncounterSpecificMedications medications, IComponentHost componentHost, Fragment fragment){
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
        // theme stays null when the encounter has no organization, and that null is then handed to
        // every SectionHeaderViewHolder.
        if(this.encounterContext.getOrganization() != null){
            theme = this.encounterContext.getOrganization().getTheme();
        }
        // The list is filled during construction, so getItemCount already reflects the model on
        // the first layout pass.
        setMedications(context, medications);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position){
        Object item = items.get(position);
        // Both the holder type and the item type are checked. If they ever disagree, or the item
        // is of an unknown type, the holder is left without a bind.
        if(holder instanceof SectionHeaderViewHolder && item instanceof String){
            // Only a header at the very top gets false. Example: 2 regular, 1 linked, 1 PRN gives
            // [med, med, linked, header, med], so the header at position 3 binds true. With no
            // regular or linked meds, the PRN-only header sits at 0 and binds false.
            boolean isWithinThreshold = true;
            if(position == 0){
                isWithinThreshold = false;
            }
            ((SectionHeaderViewHolder)holder).bind((String)items.get(position), isWithinThreshold);
        }else if(holder instanceof MedicationCellViewHolder && item instanceof Medication2){
            Medication2 med = (Medication2)item;
            MedicationCellViewHolder cellVH = (MedicationCellViewHolder)holder;
            MedicationCellViewHolder.MedicationCellData vhData = new MedicationCellViewHolder.MedicationCellData(med, shouldHighlightConfMeds, proxiesWhoCantAccessConfMeds);
            cellVH.bind(vhData);
            // Inline education is bound only when med.isAvailable() is true. Otherwise the cell keeps only
            // the data from bind(vhData).
            if(med.isAvailable()){
                cellVH.bindInlineEducation(med, componentHost, encounterContext, fragment);
            }
        }else if(holder instanceof LinkedOrdersViewHolder && item instanceof LinkedMedicationsInfo){
            LinkedOrdersViewHolder linkedOrderVH = (LinkedOrdersViewHolder) holder;
            // The host context is set again on every bind, so a recycled card always carries the
            // current host, fragment and encounter before bind runs.
            linkedOrderVH.setHostContext(componentHost, fragment, encounterContext);
            LinkedOrdersViewHolder.LinkedOrdersData vhData = new LinkedOrdersViewHolder.LinkedOrdersData((LinkedMedicationsInfo) items.get(position), shouldHighlightConfMeds, proxiesWhoCantAccessConfMeds);
            linkedOrderVH.bind(vhData);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        BaseViewHolder vh;
        LayoutInflater inflater;
        View view;
        // viewType is the int from getItemViewType. fromInt maps 1 to 3 back to their constants
        // and any other value to UNKNOWN.
        switch(EncounterSpecificMedicationsViewType.fromInt(viewType)){
            case SECTION_HEADER:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);
                vh = new SectionHeaderViewHolder(view, theme, parent.getContext());
                break;
            case MEDICATION_CARD_CELL:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.wp_med_encounterspecific_standard_cell, parent, false);
                vh = new MedicationCellViewHolder(view, parent.getContext());
                break;
            case LINKED_MEDICATION_CARD_CELL:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.wp_med_encounterspecific_linked_cell, parent, false);
                vh = new LinkedOrdersViewHolder(view, parent.getContext());
                break;
            // UNKNOWN falls back to the section header layout and holder, so a holder is returned
            // for every view type.
            default:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);
                vh = new SectionHeaderViewHolder(view, theme, parent.getContext());
        }
        return vh;
    }

    /**
     * Unpacks the model's four lists and its two confidential-medication settings into setItems.
     */
    public void setMedications(Context context, EncounterSpecificMedications medications){
        setItems(context, medications.getMedications(), medications.getLinkedMedications(), medications.getPrnMedications(), medications.getLinkedPrnMedications(), medications.isHighlightConfMeds(), medications.getProxiesWhoCantAccessConfMeds());
    }

    public void setItems(Context context, ArrayList<Medication2> regularMedications, ArrayList<LinkedMedicationsInfo> linkedMedications,
                         ArrayList<Medication2> PRNMedications, ArrayList<LinkedMedicationsInfo> linkedPRNMedications, boolean shouldHighlightConfMeds,
                         List<String> proxiesWhoCantAccessConfMeds){
        // The list is rebuilt from scratch, so repeated calls replace the rows rather than adding
        // to them.
        items = new ArrayList<>();
        items.addAll(regularMedications);
        items.addAll(linkedMedications);
        // With no regular or linked meds, the PRN-only header is added even when both PRN lists
        // are also empty, so an all-empty model yields a single header row. Otherwise the PRN
        // header is added only when at least one PRN or linked PRN item follows it.
        if(regularMedications.isEmpty() && linkedMedications.isEmpty()){
            items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_only_header_label));
        }else{
            if(!PRNMedications.isEmpty() || !linkedPRNMedications.isEmpty()){
                items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_header_label));
            }
        }
        items.addAll(PRNMedications);
        items.addAll(linkedPRNMedications);
        this.shouldHighlightConfMeds = shouldHighlightConfMeds;
        this.proxiesWhoCantAccessConfMeds = proxiesWhoCantAccessConfMeds;
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public int getItemViewType(int position){
        Object item = items.get(position);
        EncounterSpecificMedicationsViewType itemType;
        if(item instanceof String){
            itemType = EncounterSpecificMedicationsViewType.SECTION_HEADER;
        }else if(item instanceof Medication2){
            itemType = EncounterSpecificMedicationsViewType.MEDICATION_CARD_CELL;
        }else if(item instanceof LinkedMedicationsInfo){
            itemType = EncounterSpecificMedicationsViewType.LINKED_MEDICATION_CARD_CELL;
        }else{
            itemType = EncounterSpecificMedicationsViewType.UNKNOWN;
        }
        // Returns the enum's stored int, which onCreateViewHolder decodes with fromInt.
        return itemType.value;
    }

    /**
     * Pairs each row kind with a fixed int for RecyclerView view types. The constructor values and
     * the cases in fromInt have to stay in step when a kind is added.
     */
    private enum EncounterSpecificMedicationsViewType{
        UNKNOWN(0),
        SECTION_HEADER(1),
        MEDICATION_CARD_CELL(2),
        LINKED_MEDICATION_CARD_CELL(3);

        private final int value;

        EncounterSpecificMedicationsViewType(int value){
            this.value = value;
        }

        static EncounterSpecificMedicationsViewType fromInt(int value){
            switch(value){
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return MEDICATION_CARD_CELL;
                case 3:
                    return LINKED_MEDICATION_CARD_CELL;
                default:
                    return UNKNOWN;
            }
        }
    }
}
