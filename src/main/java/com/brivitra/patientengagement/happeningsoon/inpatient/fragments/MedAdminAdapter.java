/*
 * Flattens an inpatient medication administration event into RecyclerView rows. buildGroups splits
 * the details into ordered groups of row kinds: a header group, one group for ungrouped
 * medications, then one per linked medication group, optionally led by a section header row. Each
 * position lookup (view type, medication, linked group, divider, grouping) walks these groups,
 * summing their row counts until the total passes the position. groups, linkedHeaderGroups and
 * details must therefore stay in step, which the constructor and updateDetails ensure by calling
 * buildGroups. Bound medication rows pass their data to the holder through MedAdminListener.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.MedAdminListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.HiddenMedicationsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminSectionHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class MedAdminAdapter extends RecyclerView.Adapter {
    /**
     * Row count of the first group: 1, or 2 when confidential medications are highlighted;
     * getMedAdminItemAt and shouldShowDivider start counting after it.
     */
    private int headerCount;
    /**
     * Ordered row layout whose first entry is always the header group, which the medication and
     * linked-group lookups skip by starting at index 1.
     */
    private ArrayList<AdapterGroup> groups;
    /**
     * Linked groups that received a section header row, in the order those rows appear, so the nth
     * header row maps to the nth entry.
     */
    private ArrayList<InpatientMedAdminEventDetails.LinkedMedicationGroup> linkedHeaderGroups;
    private InpatientMedAdminEventDetails details;
    private EncounterContext encounterContext;
    private EventActionListener listener;
    private Context context;
    private InpatientEvent event;
    private IComponentHost componentHost;
    private Fragment fragment;


    MedAdminAdapter(EncounterContext encounterContext, InpatientMedAdminEventDetails details, Context context, InpatientEvent event, EventActionListener listener, IComponentHost componentHost, Fragment fragment) {
        this.encounterContext = encounterContext;
        this.details = details;
        this.context = context;
        this.event = event;
        this.listener = listener;
        this.componentHost = componentHost;
        this.fragment = fragment;
        buildGroups();
    }

    /**
     * Each medication contributes exactly one MED_INFO row; getMedAdminItemAt relies on this
     * one-to-one count to index its flattened medication list.
     */
    private void addMedInfoTypes(InpatientMedAdminEventDetails.Medication2 medication, ArrayList<ViewHolderType> viewTypes) {
        viewTypes.add(ViewHolderType.MED_INFO);
    }

    /**
     * Rebuilds the layout from scratch. The header group is added even when details is null, so
     * the list then shows a single header row. Ungrouped and then linked medications are walked in
     * the order getMedAdminItemAt joins them, and null or empty lists add no group on either side,
     * keeping MED_INFO rows and medications aligned.
     */
    private void buildGroups() {
        groups = new ArrayList<>();
        linkedHeaderGroups = new ArrayList<>();

        //Add header
        ArrayList<ViewHolderType> headerTypes = new ArrayList<>();
        headerTypes.add(ViewHolderType.HEADER);
        if (details != null && details.getHighlightConfMeds()) {
            headerTypes.add(ViewHolderType.HIDDEN_MED_HEADER);
        }
        headerCount = headerTypes.size();
        groups.add(new AdapterGroup(null, headerTypes, false));

        if (details == null) {
            return;
        }

        //Add group for ungrouped medications
        if (details.getMedications() != null) {
            ArrayList<ViewHolderType> medTypes = new ArrayList<>();
            for (InpatientMedAdminEventDetails.Medication2 medication : details.getMedications()) {
                addMedInfoTypes(medication, medTypes);
            }
            if (medTypes.size() > 0) {
                groups.add(new AdapterGroup(null, medTypes, false));
            }
        }

        //Add groups for linked medications
        if (details.getLinkedMedications() != null) {
            for (InpatientMedAdminEventDetails.LinkedMedicationGroup group : details.getLinkedMedications()) {
                if (group.getMedications() != null) {
                    ArrayList<ViewHolderType> medTypes = new ArrayList<>();
                    for (InpatientMedAdminEventDetails.Medication2 medication : group.getMedications()) {
                        addMedInfoTypes(medication, medTypes);
                    }
                    if (medTypes.size() > 0) {
                        String title = null;
                        if (group.getOrderLinkType() != null) {
                            title = group.getOrderLinkType().getName(context);
                            // The section header row is only added when a link type exists.
                            // getLinkedGroupAt counts these header rows to pick the linked group
                            // from linkedHeaderGroups, which holds only the groups given one.
                            medTypes.add(0, ViewHolderType.LINKED_MEDICATIONS_HEADER);
                            linkedHeaderGroups.add(group);
                        }
                        // Linked groups are flagged true, which isGroupPosition reports and
                        // shouldShowDivider uses to drop dividers on the group's first rows.
                        groups.add(new AdapterGroup(title, medTypes, true));
                    }
                }
            }
        }
    }

    /**
     * Finds the group holding position by running totals: with row counts 1, 2 and 3, positions 0,
     * 1 to 2 and 3 to 5 fall in each group in turn. A position at or past the total throws.
     */
    private Boolean isGroupPosition(int position) {
        int count = 0;
        for (AdapterGroup group : groups) {
            count += group.getViewTypes().size();
            if (count > position) {
                return group.isGroup();
            }
        }
        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    /**
     * Walks the rows after the header group, numbering them from 1, and moves to the next entry of
     * linkedHeaderGroups at each LINKED_MEDICATIONS_HEADER row. It returns the linked group most
     * recently reached at position: rows before any linked header give null, and a position past
     * the end gives the last group seen.
     */
    private InpatientMedAdminEventDetails.LinkedMedicationGroup getLinkedGroupAt(int position) {
        int count = 1;
        int linkIndex = 0;
        InpatientMedAdminEventDetails.LinkedMedicationGroup linkedGroup = null;
        for (int i = 1; i < groups.size(); i++) {
            AdapterGroup group = groups.get(i);
            for (int x = 0; x < group.getViewTypes().size(); x++) {
                if (group.getViewTypes().get(x) == ViewHolderType.LINKED_MEDICATIONS_HEADER) {
                    linkedGroup = linkedHeaderGroups.get(linkIndex++);
                }
                if (position == count) {
                    return linkedGroup;
                } else {
                    count++;
                }
            }
        }

        return linkedGroup;
    }

    /**
     * Walks the rows after the header group, numbering them from headerCount, and takes the next
     * medication from allMeds at each MED_INFO row. Example with headerCount 1, ungrouped meds A
     * and B, and a linked group holding a header and C: positions 1, 2 and 4 give A, B and C,
     * while header row 3 gives B. details must be non-null, which holds whenever medication rows
     * exist.
     */
    private InpatientMedAdminEventDetails.Medication2 getMedAdminItemAt(int position) {
        int count = headerCount; //Start count at header size
        int medIndex = 0;
        InpatientMedAdminEventDetails.Medication2 medication = null;
        // Ungrouped medications come first, then each linked group's in order, matching the order
        // in which buildGroups lays out MED_INFO rows.
        ArrayList<InpatientMedAdminEventDetails.Medication2> allMeds = details.getMedications() != null ? new ArrayList<>(details.getMedications()) : new ArrayList<>();

        //All Meds should include Linked Meds
        if (details.getLinkedMedications() != null) {
            for (InpatientMedAdminEventDetails.LinkedMedicationGroup linkedGroup : details.getLinkedMedications()) {
                if (linkedGroup.getMedications() != null) {
                    // allMeds is a copy of the details' list, so the details keep only their own
                    // ungrouped meds however often rows are bound.
                    allMeds.addAll(linkedGroup.getMedications());
                }
            }
        }

        //Find the medication info at the specified position
        for (int i = 1; i < groups.size(); i++) {
            AdapterGroup group = groups.get(i);

            for (int x = 0; x < group.getViewTypes().size(); x++) {
                ViewHolderType type = group.getViewTypes().get(x);
                if (type == ViewHolderType.MED_INFO) {
                    medication = allMeds.get(medIndex++);
                }

                if (position == count) {
                    return medication;
                } else {
                    count++;
                }
            }
        }

        return medication;
    }

    /**
     * Example: headerCount 1, ungrouped rows 1 to 2 and a linked group at rows 3 to 5. Row 1 fails
     * the first check, row 2 is true because its group has two rows, rows 3 and 4 (the linked
     * header and the first medication) are false, and row 5 is true.
     */
    private Boolean shouldShowDivider(int position) {
        //empty/header cells dont have dividers, and the first cell should not
        if (position < headerCount + 1) {
            return false;
        }

        //Loops through groups and sets divider to False if it's the first cell, else true
        int count = 0;
        for (AdapterGroup group : groups) {
            count += group.getViewTypes().size();
            if (count > position) {
                if (group.isGroup()) {
                    // True from the second row after the group's first row, so the first two rows
                    // of a linked group get no divider.
                    return position > (count - group.getViewTypes().size()) + 1;
                } else {
                    return group.getViewTypes().size() > 1;
                }
            }
        }

        // Reached only for positions past the last row.
        return true;
    }

    /**
     * The int view types must match those getItemViewType returns; any other value throws
     * IllegalArgumentException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View header = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(header);
        } else if (viewType == 5){
            View header = inflater.inflate(R.layout.event_details_med_admin_hidden_header, parent, false);
            return new HiddenMedicationsViewHolder(header);
        } else if (viewType == 1) {
            View header = inflater.inflate(R.layout.event_details_med_admin_info, parent, false);
            return new MedAdminViewHolder(header);
        } else if (viewType == 4){
            View header = inflater.inflate(R.layout.event_details_section_header, parent, false);
            return new MedAdminSectionHeaderViewHolder(header);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    /**
     * The theme is null when the organization context or organization is missing, and holders
     * receive it as null. The background is reset on every bind because holders are reused for
     * other positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IPEOrganization organization = null;
        IPETheme theme = null;
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        if (context != null) {
            organization = context.getOrganization();
        }
        if (organization != null) {
            theme = organization.getTheme();
        }

        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof MedAdminViewHolder) {
            // MedAdminViewHolder must implement MedAdminListener, or this cast throws.
            MedAdminListener eventListener = (MedAdminListener) holder;
            InpatientMedAdminEventDetails.Medication2 medication = getMedAdminItemAt(position);
            Boolean isGroup = isGroupPosition(position);
            Boolean divider = shouldShowDivider(position);
            eventListener.onMedAdminEvent(medication, encounterContext, isGroup, theme, listener, divider);

            // Education content is bound only for available medications.
            if (medication.isAvailable()) {
                ((MedAdminViewHolder) holder).bindEducation(medication, componentHost, encounterContext, fragment);
            }
        }

        if (holder instanceof EventDetailsHeaderViewHolder) {
            EventDetailsHeaderViewHolder headerViewHolder = (EventDetailsHeaderViewHolder) holder;
            headerViewHolder.bind(event);
        }

        if (holder instanceof MedAdminSectionHeaderViewHolder) {
            MedAdminSectionHeaderViewHolder sectionViewHolder = (MedAdminSectionHeaderViewHolder) holder;
            InpatientMedAdminEventDetails.LinkedMedicationGroup section = getLinkedGroupAt(position);
            sectionViewHolder.bindSection(section, theme);
        }

        if (holder instanceof HiddenMedicationsViewHolder) {
            HiddenMedicationsViewHolder medViewHolder = (HiddenMedicationsViewHolder) holder;
            // This row exists only when details is non-null and highlights confidential
            // medications, so details is non-null here.
            medViewHolder.bindHiddenMedications(details.getHighlightConfMeds(), details.getProxiesWhoCantAccessConfMeds(), theme);
        }
    }

    /**
     * Any position can shift, so the whole layout is rebuilt and the full data set is reported as
     * changed.
     */
    public void updateDetails(InpatientMedAdminEventDetails details) {
        this.details = details;

        buildGroups();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // At least 1, since buildGroups always adds the header group.
        int count = 0;
        for (AdapterGroup group : groups) {
            count += group.getViewTypes().size();
        }

        return count;
    }

    /**
     * Locates the group as isGroupPosition does, then indexes into it with position minus the rows
     * before that group. buildGroups adds only the four kinds mapped here, so ORDERING_PROVIDER
     * and STATUS never reach the switch.
     */
    @Override
    public int getItemViewType(int position) {
        int count = 0;
        for (AdapterGroup group : groups) {
            count += group.getViewTypes().size();
            if (count > position) {
                ViewHolderType viewHolderType = group.getViewTypes().get(position - (count - group.getViewTypes().size()));
                switch (viewHolderType) {
                        case HEADER:
                            return 0;
                        case HIDDEN_MED_HEADER:
                            return 5;
                        case MED_INFO:
                            return 1;
                        case LINKED_MEDICATIONS_HEADER:
                            return 4;

                }
            }
        }

        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    /**
     * Row kinds; HEADER, HIDDEN_MED_HEADER, MED_INFO and LINKED_MEDICATIONS_HEADER map to view
     * types 0, 5, 1 and 4.
     */
    private enum ViewHolderType {
        HEADER,
        HIDDEN_MED_HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER
    }

    /**
     * One run of consecutive rows: their kinds in display order, and whether they belong to a
     * linked medication group.
     */
    private class AdapterGroup {
        private ArrayList<ViewHolderType> viewTypes;
        private Boolean groupFlag;

        AdapterGroup(String title, ArrayList<ViewHolderType> viewTypes, Boolean groupFlag) {
            this.viewTypes = viewTypes;
            this.groupFlag = groupFlag;
        }

        Boolean isGroup() {
            return groupFlag;
        }

        ArrayList<ViewHolderType> getViewTypes() {
            return  viewTypes;
        }
    }
}
