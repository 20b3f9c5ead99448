/*
 * Shows the details of a user event: a header built from the event itself and a body text filled
 * from the inpatient event service. onViewCreated reads the encounter and event from the
 * arguments, builds and binds the header at once, finds the views and then starts the request. On
 * success the response's comments are stored in details and shown, or the body is hidden when they
 * are blank. On failure the host handles the error first, otherwise an inline error label appears.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientEventServiceProvider;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientComments;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.LinkedEventResponse;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

public class UserEventDetailsFragment extends Fragment {

    private static final String KEY_ENCOUNTER_CONTEXT = ".happeningSoon.UserEventDetailsFragment#EncounterContext";
    private static final String KEY_EVENT = ".happeningSoon.UserEventDetailsFragment#Event";

    private IComponentHost host;
    private InpatientEvent event;
    /**
     * Null until a response with event details arrives; showBody reads it, so it must be assigned
     * before onDetailsLoaded runs.
     */
    private InpatientComments details;
    private View loadingIndicator;
    private TextView bodyText;
    private EventDetailsHeaderView headerView;
    private TextView errorLabel;
    private EncounterContext encounterContext;

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showBody() {
        // Blank comments hide the body entirely rather than showing an empty white block.
        if (StringUtils.isBlank(details.getComments())) {
            bodyText.setVisibility(View.GONE);
        } else {
            bodyText.setText(details.getComments());
            bodyText.setBackgroundColor(getResources().getColor(R.color.wp_White));
            bodyText.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void loadDetails() {
        showLoadingIndicator();

        // When the encounter or event is missing, no request is sent and the loading indicator
        // stays visible.
        if (encounterContext.getEncounter() == null || event == null) {
            return;
        }
        final String DEPARTMENT_ID = encounterContext.getEncounter().getIdentifier();
        final String UCI = encounterContext.getEncounter().getUci();
        String linkId = event.getEventId();

        OnWebServiceCompleteListener<LinkedEventResponse> commentListener = new OnWebServiceCompleteListener<LinkedEventResponse>() {
            @Override
            public void onWebServiceComplete(LinkedEventResponse response) {
                if (response == null || response.getEventDetails() == null) {
                    if (getContext() != null) {
                        showError();
                    }
                } else {
                    // The details are stored even when the fragment has no Context, but the views
                    // are updated only while it is attached.
                    details = response.getEventDetails();
                    if (getContext() != null) {
                        onDetailsLoaded();
                    }
                }
            }
        };
        OnWebServiceErrorListener errorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                showError();
            }
        };

        InpatientEventServiceProvider.getInstance().getInpatientUserEventDetails(encounterContext, DEPARTMENT_ID, UCI, linkId).setCompleteListener(commentListener).setErrorListener(errorListener).run();
    }

    /**
     * Returns the plain Fragment type; the arguments bundle carries both values so they come back
     * when the fragment is recreated.
     */
    public static Fragment newInstance(EncounterContext context, InpatientEvent event) {
        Fragment fragment = new UserEventDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        bundle.putParcelable(KEY_EVENT, event);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showError() {
        hideLoadingIndicator();
        // The host decides first; the inline label appears only when the host does not handle the
        // failure.
        if (!host.handleWebServiceFailure(null)) {
            showServerError();
        }
    }

    private void onDetailsLoaded() {
        hideLoadingIndicator();
        hideErrorLabel();
        showBody();
    }

    private void showServerError() {
        errorLabel.setVisibility(View.VISIBLE);

        // The error text depends on a Context; without one the label is shown with whatever text
        // it already holds.
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A Context that is not a component host throws, and the title is set immediately once the
        // host is known.
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        } else {
            throw new IllegalStateException("UserEventDetailsFragment requires a component host");
        }
        host.setHostTitle(context.getString(R.string.wp_happening_soon_details_view_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_user_event_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the title on resume restores it when the user returns to this screen.
        if (host != null && getContext() != null) {
            host.setHostTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments, both fields stay null; loadDetails then returns early and the header
        // is bound with a null event.
        if (bundle != null) {
            this.encounterContext = bundle.getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.event = bundle.getParcelable(KEY_EVENT);

            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }

        // The header is built in code and replaces whatever the container held; binding it now
        // shows the event while the details are still loading.
        headerView = new EventDetailsHeaderView(getContext());
        LinearLayout layout = view.findViewById(R.id.event_details_user_event_details_header);
        layout.removeAllViews();
        layout.addView(headerView);
        headerView.bindEvent(event);

        // All views are looked up before loadDetails, because it shows the indicator and its
        // callbacks update the body and the label.
        bodyText = view.findViewById(R.id.event_details_user_event_body_text);
        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);

        loadDetails();
    }
}
