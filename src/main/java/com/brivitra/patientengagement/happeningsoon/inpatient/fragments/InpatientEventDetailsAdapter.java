/*
 * Turns one inpatient event and its loaded details into a flat list of RecyclerView rows: a
 * header, then titled sections for procedures, providers and instructions. Each row is a
 * DetailItem tagged with an integer view type, and that type drives both holder creation and
 * binding. The list is rebuilt from scratch whenever setDetails or setSummary stores new data,
 * with InstructionDetails taking precedence over an InpatientInstructions summary. Provider rows
 * receive the listener, and procedure rows receive the host and fragment, so their actions reach
 * the owning fragment.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientInstructions;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InstructionDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Procedure;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InstructionsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminSectionHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProcedureViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProviderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class InpatientEventDetailsAdapter extends RecyclerView.Adapter {

    /**
     * One class serves every row kind; only the fields that match viewType are set, and binding
     * reads just those.
     */
    private static class DetailItem {
        // 0 header, 1 section header, 2 procedure, 3 procedure name, 4 provider, 5 instructions
        int viewType;
        String title;
        Procedure procedure;
        String procedureName;
        Provider2 provider;
        String instructions;
        String highlightedInstructions;

        static DetailItem createHeaderItem() {
            DetailItem item = new DetailItem();
            item.viewType = 0;
            return item;
        }

        static DetailItem createSectionItem(String title) {
            DetailItem item = new DetailItem();
            item.viewType = 1;
            item.title = title;
            return item;
        }

        static DetailItem createProcedureItem(Procedure procedure) {
            DetailItem item = new DetailItem();
            item.viewType = 2;
            item.procedure = procedure;
            return item;
        }

        static DetailItem createProcedureNameItem(String procedureName) {
            DetailItem item = new DetailItem();
            item.viewType = 3;
            item.procedureName = procedureName;
            return item;
        }

        static DetailItem createProviderItem(Provider2 provider) {
            DetailItem item = new DetailItem();
            item.viewType = 4;
            item.provider = provider;
            return item;
        }

        /**
         * The flag decides which field holds the text: highlighted text is later rendered as HTML,
         * and the other field as plain text. For non-null text, exactly one of the two fields ends
         * up non-null.
         */
        static DetailItem createInstructionsItem(String instructions, boolean isHighlighted) {
            DetailItem item = new DetailItem();
            item.viewType = 5;
            if (isHighlighted) {
                item.highlightedInstructions = instructions;
            } else {
                item.instructions = instructions;
            }
            return item;
        }

    }

    private Context context;
    private EncounterContext encounterContext;
    /**
     * Null until rebuildItems runs; getItemCount and getItemViewType both treat null as an empty
     * list.
     */
    private ArrayList<DetailItem> items;
    private InpatientEvent event;

    /**
     * When both are set, details win and rebuildItems ignores summary.
     */
    private InstructionDetails details;
    private InpatientInstructions summary;

    private EventActionListener listener;
    private IComponentHost componentHost;
    private Fragment fragment;

    /**
     * The list is built only when a context is available, because section titles come from
     * context.getString; with a null context the adapter reports zero rows.
     */
    InpatientEventDetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, EventActionListener listener, IComponentHost componentHost, Fragment fragment) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.listener = listener;
        this.componentHost = componentHost;
        this.fragment = fragment;
        if (this.context != null) {
            rebuildItems();
        }
    }

    /**
     * Procedures take precedence over visit types, and both go under the same procedures title,
     * but visit types become name-only rows (type 3). Example: two procedures, one provider,
     * patient notes and HTML instructions produce header, title, two procedure rows, title,
     * provider row, title, notes row and HTML row, nine rows in all.
     */
    private void addDetailsItems() {
        boolean hasProcedures = details.hasProcedures();

        // Procedures
        if (hasProcedures) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for (Procedure procedure : details.getProcedures()) {
                items.add(DetailItem.createProcedureItem(procedure));
            }
        } else if (details.hasVisitTypes()) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for (String visitType : details.getVisitTypeNames()) {
                items.add(DetailItem.createProcedureNameItem(visitType));
            }
        }
        // Providers
        if (details.hasProviders()) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_providers)));
            for (Provider2 provider : details.getUniqueProviders()) {
                items.add(DetailItem.createProviderItem(provider));
            }
        }
        // Instructions
        if (details.hasInstructions() || details.hasPatientNotes()) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));
            if (details.hasPatientNotes()) {
                // notes are always plain text
                items.add(DetailItem.createInstructionsItem(details.getPatientNotes(), false));
            }
            if (details.hasInstructions()) {
                // HTML instructions are preferred and stored as highlighted; plain text is the
                // fallback.
                if (details.getInstructionsHtml() != null) {
                    items.add(DetailItem.createInstructionsItem(details.getInstructionsHtml(), true));
                } else if (details.getInstructionsPlainText() != null) {
                    items.add(DetailItem.createInstructionsItem(details.getInstructionsPlainText(), false));
                }
            }
        }
    }

    /**
     * Mirrors addDetailsItems for surgery summaries, but without the visit-type fallback or
     * patient notes. The second hasInstructions check inside the section is always true at that
     * point.
     */
    private void addSummaryItems() {
        boolean hasProcedures = summary.hasProcedures();
        // Procedures
        if (hasProcedures) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for (Procedure procedure : summary.getProcedures()) {
                items.add(DetailItem.createProcedureItem(procedure));
            }
        }
        // Providers
        if (summary.hasProviders()) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_providers)));
            for (Provider2 provider : summary.getUniqueProviders()) {
                items.add(DetailItem.createProviderItem(provider));
            }
        }
        // Instructions
        if (summary.hasInstructions()) {
            items.add(DetailItem.createSectionItem(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));
            if (summary.hasInstructions()) {
                if (summary.getInstructionsHtml() != null) {
                    items.add(DetailItem.createInstructionsItem(summary.getInstructionsHtml(), true));
                } else if (summary.getInstructionsPlainText() != null) {
                    items.add(DetailItem.createInstructionsItem(summary.getInstructionsPlainText(), false));
                }
            }
        }
    }

    /**
     * The header is always added first, so position 0 is the event header and the count is at
     * least one even before details arrive. details is checked before summary, so only one source
     * fills the list.
     */
    private void rebuildItems() {
        items = new ArrayList<>();
        items.add(DetailItem.createHeaderItem());

        if (details != null) {
            addDetailsItems();
        } else if (summary != null) {
            addSummaryItems();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when items is null, but getItemCount is zero in that case, so RecyclerView asks
     * for no positions.
     */
    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            return items.get(position).viewType;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sectionView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 2 and 3 share one layout and holder class; binding decides whether a full
        // procedure or only a name is shown.
        if (viewType == 0) {
            sectionView = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(sectionView);
        } else if (viewType == 1) {
            sectionView = inflater.inflate(R.layout.event_details_section_header, parent, false);
            return new MedAdminSectionHeaderViewHolder(sectionView);
        } else if (viewType == 2 || viewType == 3) {
            sectionView = inflater.inflate(R.layout.event_details_appointment_procedure, parent, false);
            return new ProcedureViewHolder(sectionView);
        } else if (viewType == 4) {
            sectionView = inflater.inflate(R.layout.event_details_appointment_provider, parent, false);
            return new ProviderViewHolder(sectionView);
        } else if (viewType == 5) {
            sectionView = inflater.inflate(R.layout.event_details_appointment_instructions_view_holder, parent, false);
            return new InstructionsViewHolder(sectionView);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The theme comes from the global organization context rather than encounterContext and
        // may stay null; only section headers use it.
        IPETheme theme = null;
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization;
        if (organizationContext != null && (organization = organizationContext.getOrganization()) != null) {
            theme = organization.getTheme();
        }

        // Every row gets a white background on each bind, so a recycled holder starts from the
        // same background whatever row it showed before.
        int white = holder.itemView.getResources().getColor(R.color.wp_White);
        holder.itemView.setBackgroundColor(white);
        int viewType = items.get(position).viewType;
        if (viewType == 0) {
            EventDetailsHeaderViewHolder headerHolder = (EventDetailsHeaderViewHolder) holder;
            headerHolder.bind(event);
        } else if (viewType == 1) {
            MedAdminSectionHeaderViewHolder sectionHolder = (MedAdminSectionHeaderViewHolder) holder;
            String title = items.get(position).title;
            sectionHolder.bindTitle(title, theme);
        } else if (viewType == 2) {
            ProcedureViewHolder procedureHolder = (ProcedureViewHolder) holder;
            Procedure procedure = items.get(position).procedure;
            // Education is bound only for available procedures, together with the host and
            // fragment it needs, while the procedure itself is always bound.
            if (procedure.isAvailable()) {
                procedureHolder.bindEducation(procedure, componentHost, encounterContext, fragment);
            }
            procedureHolder.bindProcedure(procedure);
        } else if (viewType == 3) {
            ProcedureViewHolder procedureHolder = (ProcedureViewHolder) holder;
            String procedureName = items.get(position).procedureName;
            procedureHolder.bindProcedureName(procedureName);
        } else if (viewType == 4) {
            ProviderViewHolder providerHolder = (ProviderViewHolder) holder;
            Provider2 provider = items.get(position).provider;
            providerHolder.bindProvider(provider, encounterContext, listener);
        } else if (viewType == 5) {
            InstructionsViewHolder instructionsHolder = (InstructionsViewHolder) holder;
            DetailItem item = items.get(position);
            // highlightedInstructions is checked first, matching how createInstructionsItem stores
            // HTML text.
            if (item.highlightedInstructions != null) {
                instructionsHolder.showHtmlInstructions(item.highlightedInstructions, encounterContext);
            } else if (item.instructions != null) {
                instructionsHolder.showPlainInstructions(item.instructions);
            }
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    /**
     * Called by the appointment screen after a successful load; rebuildItems replaces the whole
     * list, so earlier rows are discarded.
     */
    void setDetails(InstructionDetails details) {
        this.details = details;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Called for surgery results, but this has no visible effect on the rows while details is also
     * set, because rebuildItems prefers details.
     */
    void setSummary(InpatientInstructions summary) {
        this.summary = summary;
        rebuildItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
