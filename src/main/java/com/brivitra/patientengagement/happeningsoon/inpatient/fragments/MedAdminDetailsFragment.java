/*
 * Shows the details of one inpatient medication administration event inside an IComponentHost.
 * newInstance stores the encounter context and event as arguments, and onViewCreated reads them,
 * attaches a MedAdminAdapter and starts a single med admin details request. A successful response
 * is pushed into the adapter through updateDetails. Failures go first to the host and then, if the
 * host does not handle them, to a generic error label. Provider actions from the list open a care
 * team card as an information popover.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientEventServiceProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

public class MedAdminDetailsFragment extends Fragment implements EventActionListener {
    /**
     * These keys differ from the appointment screen's keys, and only newInstance writes them.
     */
    private static final String ENCOUNTER_CONTEXT_KEY = ".happeningSoon.MedAdminDetailsFragment#EncounterContext";
    private static final String EVENT_KEY = ".happeningSoon.MedAdminDetailsFragment#Event";

    private EncounterContext encounterContext;

    private View loadingIndicator;
    private RecyclerView recyclerView;
    private TextView errorLabel;

    private InpatientEvent event;
    private IComponentHost componentHost;

    /**
     * Throws when attached to a non-IComponentHost, because loading errors, the title and
     * navigation all use componentHost.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  IComponentHost) {
            componentHost = (IComponentHost) context;
        } else {
            throw new IllegalStateException("MedAdminDetailsFragment requires a component host");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.timeline_med_admin_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.encounterContext = arguments.getParcelable(ENCOUNTER_CONTEXT_KEY);
            this.event = arguments.getParcelable(EVENT_KEY);
            // encounterContext is dereferenced here without a null check, so the arguments must
            // include it; the branded background is applied only when an organization is set.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }
        loadingIndicator = view.findViewById(R.id.timeline_med_admin_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_med_admin_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_med_admin_details_error_label);

        // The adapter starts without details and receives them later through updateDetails; this
        // fragment serves as both the listener and the Fragment.
        MedAdminAdapter adapter = new MedAdminAdapter(encounterContext, null, getContext(), event, this, componentHost, this);
        recyclerView.setAdapter(adapter);

        loadDetails();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (componentHost != null && getContext() != null) {
            componentHost.setHostTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    /**
     * If the context, its encounter or the event is missing, no request is sent and the loading
     * indicator stays on.
     */
    private void loadDetails() {
        showLoadingIndicator();
        if (encounterContext != null && event != null && encounterContext.getEncounter() != null) {
            // The identifier and the UCI go to the service in this order, as on the appointment
            // screen.
            String CSN = encounterContext.getEncounter().getIdentifier();
            String IDType = encounterContext.getEncounter().getUci();

            InpatientEventServiceProvider.getInstance().getInpatientMedAdminEventDetails(encounterContext, CSN, IDType, event.getEventId())
                    .setOnCompleteListener(new OnWebServiceCompleteListener<MedAdminEventResponse>() {
                        @Override
                        public void onWebServiceComplete(MedAdminEventResponse response) {
                            // A response with no event details is treated as a failure, and the
                            // error is shown only while the fragment still has a context.
                            if (response != null && response.getEventDetails() != null) {
                                onMedAdminLoaded(response);
                            } else if (getContext() != null) {
                                showLoadError();
                            }
                        }
                    })
                    .setOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            showLoadError();
                        }
                    })
                    .run();
        }
    }

    /**
     * The null check repeats the caller's, and the instanceof check guards the cast; the indicator
     * and the error label are hidden afterwards in every case.
     */
    private void onMedAdminLoaded(MedAdminEventResponse response) {
        if (response != null) {
            InpatientMedAdminEventDetails eventDetails = response.getEventDetails();
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof MedAdminAdapter) {
                ((MedAdminAdapter)recyclerView.getAdapter()).updateDetails(eventDetails);
            }
        }
        hideLoadingIndicator();
        hideErrorLabel();
    }

    /**
     * Hands the failure to the host with null; the inline label appears only if
     * handleWebServiceFailure returns false.
     */
    private void showLoadError() {
        hideLoadingIndicator();
        boolean handled = componentHost.handleWebServiceFailure(null);
        if (!handled) {
            showErrorLabel();
        }
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showErrorLabel() {
        errorLabel.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the CareTeam API is not registered or creates no fragment.
     */
    private void openCareTeamCard(Provider2 provider) {
        ICareTeamComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (componentAPI != null) {
            Fragment careTeamCard = componentAPI.createEncounterCareTeamFragment(encounterContext, provider.getProviderID(), provider.getName());
            if (careTeamCard != null) {
                componentHost.navigateTo(careTeamCard, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    /**
     * Stores both values under this class's keys so onViewCreated can read them, including after
     * the fragment is recreated from its arguments.
     */
    public static MedAdminDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        MedAdminDetailsFragment fragment = new MedAdminDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENCOUNTER_CONTEXT_KEY, encounterContext);
        args.putParcelable(EVENT_KEY, event);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reached from provider rows through the listener passed into MedAdminAdapter.
     */
    @Override
    public void onEventAction(Provider2 provider) {
        openCareTeamCard(provider);
    }
}
