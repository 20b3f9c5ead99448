package com.brivitra.patientengagement.careteam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.careteam.viewholders.CareTeamViewHolder;
import com.brivitra.patientengagement.careteam.viewholders.ProviderListItemViewHolder;
import com.brivitra.patientengagement.careteam.viewholders.SectionHeaderViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter to show a list of providers.
 */
public class ProviderListAdapter extends RecyclerView.Adapter<CareTeamViewHolder> {
    /**
     * These values must stay distinct and match the switch in onCreateViewHolder; any other
     * viewType throws there.
     */
    private static int VIEW_TYPE_HEADER = 0;
    private static int VIEW_TYPE_ITEM = 1;

    private final PatientContext patientContext;
    private final View.OnClickListener clickListener;
    private ProviderListManager providerGroups;
    /**
     * Each element is either a String, shown as a section header, or an IListableProvider, shown
     * as a row. The view type and span size are both decided by that runtime type.
     */
    private List<Object> items;       // The items that can appear in the list.
    private GridLayoutManager layoutManager;
    private final Context context;

    public ProviderListAdapter(PatientContext patientContext, View.OnClickListener onClickListener, RecyclerView.LayoutManager layoutManager, Context context) {
        this.patientContext = patientContext;
        this.clickListener = onClickListener;
        this.items = new ArrayList<>();
        this.context = context;

        // Header spanning is applied only for a GridLayoutManager. With any other manager, headers
        // lay out like normal rows.
        this.layoutManager = null;
        if (layoutManager instanceof GridLayoutManager) {
            this.layoutManager = (GridLayoutManager)layoutManager;
        }
    }

    /**
     * Configure the RecyclerView.LayoutManager to have headers that span the entire grid.
     */
    private void configureSpanSizeLookup() {
        if (layoutManager != null && providerGroups != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header takes every span, so it fills a whole grid row; providers take one
                    // span each. This reads the items field at layout time, so it always sees the
                    // current list after setProviderGroups replaces it.
                    return providerGroups != null && (items.get(position) instanceof String)
                        ? layoutManager.getSpanCount()
                        : 1;
                }
            });
        }
    }

    /**
     * Gets the text for a section header, using the user proxy configuration if a proxy is in use.
     */
    private String getHeaderText(int proxyResId, int standardResId) {
        String proxyUserName = null;
        boolean isUserProxy = false;
        if (patientContext.isProxy() && patientContext.getPatient() != null) {
            proxyUserName = patientContext.getPatient().getNickname();
            isUserProxy = !StringUtils.isNullOrEmpty(proxyUserName);
        }
        // The proxy string is used only when the patient has a non-empty nickname, which fills
        // that string's format argument. Otherwise the standard string is used.
        return isUserProxy ? context.getString(proxyResId, proxyUserName) : context.getString(standardResId);
    }

    /**
     * Gets the text for RTLS care team header.
     */
    private String getRtlsHeaderText() {
        return getHeaderText(R.string.wp_care_team_list_providers_added_via_rtls_header_proxy, R.string.wp_care_team_list_providers_added_via_rtls_header);
    }

    /**
     * Gets the text for "in room" header.
     */
    private String getInRoomHeaderText() {
        return getHeaderText(R.string.wp_care_team_list_providers_currently_in_room_header_proxy, R.string.wp_care_team_list_providers_currently_in_room_header);
    }

    /**
     * Gets the text for "standard" care team header.
     */
    private String getStandardHeaderText() {
        return getHeaderText(R.string.wp_care_team_list_providers_standard_care_team_header_proxy, R.string.wp_care_team_list_providers_standard_care_team_header);
    }

    /**
     * Sets the groups of providers to display.
     */
    public void setProviderGroups(ProviderListManager providerGroups) {
        this.providerGroups = providerGroups;

        // A new list replaces the old one rather than clearing it, so any caller still holding the
        // list from getItems keeps the old contents.
        this.items = new ArrayList<>();

        // Determine which providers to show in each list & where headers should be shown.
        if (this.providerGroups == null) {
           this.notifyDataSetChanged();     // If there are no provider groups, inform the RecyclerView that there are no items to display.
            return;
        }

        ArrayList<IListableProvider> flaggedProviders = this.providerGroups.getFlaggedProviders();
        // Flagged providers are removed from the visible and remaining groups so nobody appears in
        // two sections.
        ArrayList<IListableProvider> visibleProviders = this.providerGroups.excludeFlagged(this.providerGroups.getVisibleProviders());
        ArrayList<IListableProvider> remainingProviders = this.providerGroups.excludeFlagged(this.providerGroups.getRemainingProviders());

        boolean includeFlaggedProviders = !flaggedProviders.isEmpty();
        boolean includeVisibleProviders = !visibleProviders.isEmpty();
        boolean includeRemainingProviders = !remainingProviders.isEmpty();

        // Show in room providers
        if (includeFlaggedProviders) {
            this.items.add(this.getInRoomHeaderText());
            this.items.addAll(flaggedProviders);
        }

        // Show standard care team
        if (includeVisibleProviders) {
            // The standard header appears only when another section is also shown. A list with
            // just visible providers has no headers at all.
            if (includeFlaggedProviders || includeRemainingProviders) {
                this.items.add(this.getStandardHeaderText());
            }
            this.items.addAll(visibleProviders);
        }

        // Show RTLS providers
        if (includeRemainingProviders) {
            this.items.add(this.getRtlsHeaderText());
            this.items.addAll(remainingProviders);
        }

        // Make the headers span the whole grid.
        if (layoutManager != null) {
            // The span lookup is set again on every call so it is in place before
            // notifyDataSetChanged triggers layout.
            configureSpanSizeLookup();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Gets the items shown in the list.
     */
    public List<Object> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(CareTeamViewHolder holder, int position) {
        holder.bind(items.get(position), patientContext);
    }

    @Override
    public CareTeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CareTeamViewHolder viewHolder;
        if (viewType == VIEW_TYPE_HEADER) {
            View sectionHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_sectionheader, parent, false);
            viewHolder = new SectionHeaderViewHolder(sectionHeaderView);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
            // The click listener is attached once at creation, so a recycled row keeps it.
            // Listeners that need the clicked item must look it up from the view.
            itemView.setOnClickListener(clickListener);
            viewHolder = new ProviderListItemViewHolder(itemView);
        } else {
            throw new IllegalArgumentException("Unexpected viewType parameter");
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Determine the view type based on the kind of object:
        // If it's a string, it is a section header; otherwise it's a list item.
        return (items.get(position) instanceof String) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
