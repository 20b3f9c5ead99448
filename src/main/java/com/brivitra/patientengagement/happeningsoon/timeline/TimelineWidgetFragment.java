/*
 * Shows a horizontal timeline of visits. newInstance stores the delegate and an encounter context
 * in the arguments, and onCreateView reads the delegate back and builds the adapter. onViewCreated
 * wires the RecyclerView, shows the loading indicator and asks the delegate to load, handing it a
 * success runnable and a failure runnable. On success the fragment measures cell heights,
 * refreshes the list and scrolls past the leading visible sections. On failure the component host
 * may handle the error; otherwise a generic error label appears.
 */
package com.brivitra.patientengagement.happeningsoon.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

/**
 * A Timeline Widget component for displaying visits on a timeline
 */

public class TimelineWidgetFragment extends Fragment {

    private ITimelineDelegate delegate;
    /**
     * Parent passed to onCreateView, kept as the parent for measuring cells after loading. It can
     * be null.
     */
    private ViewGroup container;
    private View loadingView;
    private TextView errorLabel;
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;

    /**
     * Creates the fragment with the encounter context and delegate stored in its arguments.
     */
    public static TimelineWidgetFragment newInstance(EncounterContext encounterContext, ITimelineDelegate delegate) {

        TimelineWidgetFragment fragment = new TimelineWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(".happeningSoon.TimelineWidgetFragment#EncounterContext", encounterContext);
        args.putParcelable(".happeningSoon.TimelineWidgetFragment#Delegate", delegate);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_widget_fragment, container, false);

        // Stored because onTimelineLoaded measures cells against it later, long after this method
        // returns.
        this.container = container;

        Bundle arguments = getArguments();
        if (arguments == null) {
            // Throws only when there are no arguments at all. A bundle without the delegate key
            // still passes and leaves delegate null.
            throw new IllegalStateException("No delegate for the Timeline Widget");
        }

        delegate = arguments.getParcelable(".happeningSoon.TimelineWidgetFragment#Delegate");

        // The component host is resolved once here, so the adapter keeps whichever host was found
        // at creation.
        adapter = new TimelineAdapter(delegate, getComponentHost(), getContext());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.timeline_loading);
        errorLabel = view.findViewById(R.id.timeline_error_label);
        recyclerView = view.findViewById(R.id.timeline_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Starts in the loading state, with the list hidden until the delegate calls back.
        showLoadingIndicator();
        hideRecyclerView();

        loadTimeline();
    }

    private void loadTimeline() {

        // The first runnable runs on success and the second on failure. Both only touch views, and
        // both may run after the fragment has detached, which is why the callbacks check
        // getContext() before using resources.
        delegate.handleAction(new Runnable() {
            @Override
            public void run() {
                onTimelineLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showLoadFailure();
            }
        }, getContext());
    }

    private void hideLoadingIndicator() {
        loadingView.setVisibility(View.GONE);
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void hideRecyclerView() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showLoadingIndicator() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showError(String message) {
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(message);
    }

    private void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void onTimelineLoaded() {
        hideLoadingIndicator();
        showRecyclerView();
        // Heights are measured before the data-set change so that rebound cells get the final max
        // height. With null or empty sections, the list stays visible but empty and the
        // empty-schedule message appears instead.
        if (delegate.getSections() != null && delegate.getSections().size() > 0) {
            hideErrorLabel();
            adapter.measureMaxHeight(container);
            notifyAdapterChanged();
            scrollPastPastSections();
        } else if (getContext() != null) {
            showError(getString(R.string.wp_happening_soon_empty_schedule));
        }
    }

    private void notifyAdapterChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void scrollPastPastSections() {
        if (delegate == null || delegate.getSections() == null) {
            return;
        }
        ArrayList<TimelineSection> sections = delegate.getSections();

        if (sections.size() > 0) {
            // Counts events in sections from the start, up to the first null or hidden section.
            // For example, visible sections of 2 and 3 events followed by a hidden one give 5. The
            // list then scrolls to position 5, the hidden section's first event, inset 60 dp from
            // the leading edge.
            int numEventsPast = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i) == null || !sections.get(i).getVisible()) {
                    break;
                }
                numEventsPast += sections.get(i).getEvents().size();
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (getContext() != null && getContext().getResources() != null) {
                layoutManager.scrollToPositionWithOffset(numEventsPast, (int) UiUtil.dpToPx(getContext(), 60));
            }

        }
    }

    private void showLoadFailure() {
        hideLoadingIndicator();
        // With no host, the only visible change is the hidden indicator. With a host, the generic
        // server error appears only when handleWebServiceFailure returns false.
        if (getComponentHost() != null) {
            boolean handled = getComponentHost().handleWebServiceFailure(null);
            if (!handled && getContext() != null) {
                showError(getContext().getString(R.string.wp_generic_servererror));
            }
        }
    }

    private IComponentHost getComponentHost() {
        IComponentHost host = null;
        // A parent fragment that implements the interface takes precedence over the hosting
        // context. If neither implements it, the result is null.
        if (getParentFragment() instanceof IComponentHost) {
            host = (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            host = (IComponentHost) getContext();
        }
        return host;
    }
}
