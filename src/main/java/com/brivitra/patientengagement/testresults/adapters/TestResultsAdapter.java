/*
 * Shows test results in a RecyclerView by keeping one untyped list that mixes optional header
 * text, result rows, an optional loading row and optional footer text. updateItems rebuilds that
 * list and refreshes the whole view. For each entry, getItemViewType picks a row kind from the
 * entry's type and position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it. Binding the last row notifies the listener. Tapping a result row can open a detail
 * screen built by a component API. The listener is held weakly, so it is no longer called once
 * nothing else holds it.
 */
package com.brivitra.patientengagement.testresults.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.listeners.TestResultListener;
import com.brivitra.patientengagement.testresults.viewholders.PostTextViewHolder;
import com.brivitra.patientengagement.testresults.viewholders.PreTextViewHolder;
import com.brivitra.patientengagement.testresults.viewholders.TestResultItemViewHolder;
import com.brivitra.patientengagement.testresults.models.TestResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts with no header, footer or loading row, so the list holds only the results. results
     * must be non-null because updateItems calls size() on it.
     */
    public TestResultsAdapter(PatientContext patientContext, EncounterContext encounterContext, List<TestResult> results, String sourceId, boolean allowAllAccess,  String origin, Boolean isDetailEnabled) {
        updateItems(null, null, results, false, sourceId, isDetailEnabled);
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.allowAllAccess = allowAllAccess;
        this.origin = origin;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A string entry is the loading marker, the header or the footer. Only the header can sit
        // at position 0, since results always come before a footer. Example: a header, three
        // results, a loader and a footer give types 1, 2, 2, 2, 3 and 4 at positions 0 to 5.
        Object item = items.get(position);
        if (item instanceof String) {
            if (((String) item).equals(LOADING_TRACKER)) {
                return LOADING_VIEWTYPE;
            } else {
                if (position == 0) {
                    return PRETEXT_VIEWTYPE;
                } else {
                    return POSTTEXT_VIEWTYPE;
                }
            }
        } else {
            return ITEM_VIEWTYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (viewType) {
            case PRETEXT_VIEWTYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_pretext_view, parent, false);
                viewHolder = new PreTextViewHolder(view);
                break;
            case ITEM_VIEWTYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_list_item, parent, false);
                viewHolder = new TestResultItemViewHolder(view);
                break;
            case LOADING_VIEWTYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_incremental_loading_indicator_view, parent, false);
                // The loading row is never bound, so an empty anonymous subclass of the abstract
                // ViewHolder is enough.
                viewHolder = new RecyclerView.ViewHolder(view) {};
                break;
            case POSTTEXT_VIEWTYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_posttext_view, parent, false);
                viewHolder = new PostTextViewHolder(view);
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (items.isEmpty()) {
            return;
        }
        // Fires every time the last row is bound, including rebinds after scrolling back or after
        // a refresh, so the receiver may see it repeatedly.
        if (items.size() - 1 == position && getListener() != null) {
            getListener().onReachedEnd();
        }
        Object item = items.get(position);
        // The view type is recomputed here so that the holder and item casts match what
        // onCreateViewHolder built for this position.
        switch (getItemViewType(position)) {
            case PRETEXT_VIEWTYPE:
                ((PreTextViewHolder) holder).bind((String) item, getListener());
                break;
            case ITEM_VIEWTYPE:
                bindItem((TestResultItemViewHolder) holder, position, (TestResult) item);
                break;
            case POSTTEXT_VIEWTYPE:
                ((PostTextViewHolder) holder).bindText((String) item);
                break;
            case LOADING_VIEWTYPE:
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
    }

    /**
     * Builds a fresh list in the order header, results, loader, footer and skips a blank header or
     * footer. With no results the list stays empty, and the header, footer and loader are dropped
     * too. isDetailEnabled must be non-null because it is unboxed into a primitive field.
     */
    public void updateItems(String headerText, String footerText, List<TestResult> results, boolean showLoadingTracker, String sourceId, Boolean isDetailEnabled) {
        items = new ArrayList<>();
        this.sourceId = sourceId;
        this.isDetailEnabled = isDetailEnabled;
        if (results.size() > 0) {
            if(!StringUtils.isBlank(headerText)) {
                items.add(headerText);
            }
            items.addAll(results);
            if (showLoadingTracker) {
                items.add(LOADING_TRACKER);
            }
            if (!StringUtils.isBlank(footerText)) {
                items.add(footerText);
            }
        }
        // Redraws every row, since no finer change range is computed.
        notifyDataSetChanged();
    }

    public final void setListener(TestResultListener listener) {
        // A null argument is ignored, so an earlier listener stays in place and cannot be cleared
        // this way.
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    private void bindItem(TestResultItemViewHolder holder, int position, final TestResult result) {
        holder.bind(result, patientContext, position, getListener());

        // Both branches set the click state because a recycled holder may still carry a listener
        // from a previous row.
        if (isNavigable(result)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the model read before navigating. The row's bold styling changes only
                    // when it is next bound.
                    result.setRead(true);
                    ITestResultDetailComponentAPI testResultDetailComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
                    // If the detail component is not registered, or it returns no intent, the tap
                    // does nothing beyond marking the result read.
                    if (testResultDetailComponentAPI != null) {
                        Intent intent = testResultDetailComponentAPI.createTestResultDetailIntent(patientContext, encounterContext, view.getContext(), result.getObjectId(),
                                result.getName(), result.getOrganization(), sourceId, origin, isDetailEnabled);
                        if (intent != null) {
                            view.getContext().startActivity(intent);
                        }
                    }
                }
            });
            holder.itemView.setClickable(true);
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Returns null if no listener was set or if the weakly held listener has been collected.
     */
    private TestResultListener getListener() {
        if (listener == null) {
            return null;
        }
        return listener.get();
    }

    /**
     * With allowAllAccess every result row is tappable. Otherwise only rows whose organization is
     * present and external are tappable.
     */
    private boolean isNavigable(TestResult result) {
        if (allowAllAccess) {
            return true;
        } else {
            return result.getOrganization() != null && result.getOrganization().isExternal();
        }
    }

    /**
     * Holds String entries (header, footer, loading marker) alongside TestResult entries. Row
     * kinds are told apart by instanceof checks.
     */
    private List<Object> items = new ArrayList<>();

    private WeakReference<TestResultListener> listener;

    private String origin;

    private boolean isDetailEnabled;

    private String sourceId;

    private final PatientContext patientContext;

    private final EncounterContext encounterContext;

    private final boolean allowAllAccess;

    /**
     * Matched with equals in getItemViewType to recognise the loading row.
     */
    private static final String LOADING_TRACKER = "LOADING_TRACKER";
    /**
     * These values only need to be distinct, because they are compared within this adapter.
     */
    private static final int ITEM_VIEWTYPE = 2, LOADING_VIEWTYPE = 3 , PRETEXT_VIEWTYPE = 1, POSTTEXT_VIEWTYPE = 4;
}
