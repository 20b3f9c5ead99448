/*
 * Shows the details of one inpatient appointment, surgery or HOV appointment event inside a host
 * that implements IComponentHost. newInstance packs the encounter context and event into the
 * arguments, and onViewCreated unpacks them. It then builds an InpatientEventDetailsAdapter, which
 * already shows the event header, and starts loadDetails. The request, chosen by event type, fills
 * the adapter through setDetails or setSummary on success; failures go first to the host and only
 * then to an inline error label. Provider rows call back into onEventAction, which opens a care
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InstructionDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

public class AppointmentDetailsFragment extends Fragment implements EventActionListener {
    /**
     * The keys are private to this class, so newInstance is the only way to supply the arguments
     * that onViewCreated reads.
     */
    private static final String ENCOUNTER_CONTEXT_KEY = ".happeningSoon.AppointmentDetailsFragment#EncounterContext";
    private static final String EVENT_KEY = ".happeningSoon.AppointmentDetailsFragment#Event";

    private View loadingIndicator;
    private TextView errorLabel;
    private InpatientEvent event;
    private EncounterContext encounterContext;
    private IComponentHost componentHost;
    private RecyclerView recyclerView;

    /**
     * Fails fast when attached to an activity that is not an IComponentHost, because loading
     * errors, the title and care team navigation all go through the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        } else {
            throw new IllegalStateException("AppointmentDetailsFragment requires a component host");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_appointment_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, encounterContext and event stay null and loadDetails then calls
        // getEncounter on a null context, so callers should build this fragment through
        // newInstance.
        Bundle args = getArguments();
        if (args != null) {
            encounterContext = args.getParcelable(ENCOUNTER_CONTEXT_KEY);
            event = args.getParcelable(EVENT_KEY);
            // getOrganization is called on the unpacked context without a null check, so the
            // arguments must carry a context; the branded background is applied only when that
            // context has an organization.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }

        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);
        recyclerView = view.findViewById(R.id.wp_appointment_details_recyclerview);

        // This fragment is passed twice: once as the EventActionListener that provider rows call,
        // and once as the Fragment that the adapter hands to procedure education bindings.
        InpatientEventDetailsAdapter adapter = new InpatientEventDetailsAdapter(encounterContext, getContext(), event, this, componentHost, this);
        recyclerView.setAdapter(adapter);

        // Starts only after the views are looked up, because its first step shows the loading
        // indicator.
        loadDetails();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this fragment from another screen sets the host
        // title again.
        if (componentHost != null && getContext() != null) {
            componentHost.setHostTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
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
     * Gives the host the first chance to handle the failure; the generic label appears only when
     * handleWebServiceFailure returns false. Passing null means the host gets no exception, even
     * on the error-listener path.
     */
    private void showLoadError() {
        hideLoadingIndicator();
        boolean handled = componentHost.handleWebServiceFailure(null);
        if (!handled) {
            showErrorLabel();
        }
    }

    /**
     * The indicator is shown before the guard, so if the encounter or the event is missing, no
     * request starts and the indicator stays visible.
     */
    private void loadDetails() {
        showLoadingIndicator();
        if (encounterContext.getEncounter() != null && event != null) {
            // The values come from getIdentifier (the CSN) and getUci and are passed in this order
            // to the service call, which sends them as NowEncounterCSN and NowEncounterUCI.
            String CSN = encounterContext.getEncounter().getIdentifier();
            String IDType = encounterContext.getEncounter().getUci();
            // APPOINTMENT and SURGERY each start one request, while HOV_APPOINTMENT starts none
            // and just ends loading. That leaves the adapter with only the header row built from
            // the event.
            switch (event.getType()) {
                case APPOINTMENT: {
                    InpatientEventServiceProvider.getInstance().getInpatientAppointmentEventDetails(encounterContext, CSN, IDType, event.getEventId())
                            .setOnCompleteListener(new OnWebServiceCompleteListener<InstructionDetailsResponse>() {
                                @Override
                                public void onWebServiceComplete(InstructionDetailsResponse response) {
                                    // A response without event details counts as a failure, and
                                    // the getContext check skips the error display once the
                                    // fragment has no context.
                                    if (response != null && response.getEventDetails() != null) {
                                        onAppointmentLoaded(response);
                                    } else if (getContext() != null) {
                                        showLoadError();
                                    }
                                }
                            })
                            .setOnErrorListener(new OnWebServiceErrorListener() {
                                @Override
                                public void onWebServiceError(WebServiceFailedException ex) {
                                    // Unlike the complete branch, this path shows the error
                                    // without checking getContext first.
                                    showLoadError();
                                }
                            })
                            .run();
                    break;
                }
                case SURGERY: {
                    InpatientEventServiceProvider.getInstance().getInpatientSurgeryEventDetails(encounterContext, CSN, IDType, event.getEventId())
                            .setOnCompleteListener(new OnWebServiceCompleteListener<EventDetailsResponse>() {
                                @Override
                                public void onWebServiceComplete(EventDetailsResponse response) {
                                    if (response != null && response.getEventDetails() != null) {
                                        onSurgeryLoaded(response);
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
                    break;
                }
                case HOV_APPOINTMENT: {
                    handleHovAppointment();
                    break;
                }
            }
        }
    }

    private void handleHovAppointment() {
        finishLoading();
    }

    /**
     * Appointment responses carry InstructionDetails, which go to setDetails so the adapter can
     * list procedures or visit types, providers, patient notes and instructions. The instanceof
     * check guards the cast in case the recycler holds a different adapter.
     */
    private void onAppointmentLoaded(InstructionDetailsResponse response) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof InpatientEventDetailsAdapter) {
            ((InpatientEventDetailsAdapter)recyclerView.getAdapter()).setDetails(response.getEventDetails());
        }
        finishLoading();
    }

    /**
     * Surgery responses go to setSummary instead; the adapter builds rows from the summary only
     * while no details have been set.
     */
    private void onSurgeryLoaded(EventDetailsResponse response) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof InpatientEventDetailsAdapter) {
            ((InpatientEventDetailsAdapter)recyclerView.getAdapter()).setSummary(response.getEventDetails());
        }
        finishLoading();
    }

    /**
     * Shared end state for every successful path, including HOV appointments, which never issue a
     * request.
     */
    private void finishLoading() {
        hideLoadingIndicator();
        hideErrorLabel();
    }

    /**
     * Does nothing when no CareTeam component API is registered or when it returns no fragment;
     * otherwise the card opens as an information popover.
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
     * Called by provider rows with their provider, because the adapter hands this listener to
     * ProviderViewHolder.bindProvider.
     */
    @Override
    public void onEventAction(Provider2 provider) {
        openCareTeamCard(provider);
    }

    /**
     * Stores both values under the keys that onViewCreated reads, so they stay available whenever
     * the fragment is recreated from its arguments bundle.
     */
    public static Fragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        Fragment fragment = new AppointmentDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENCOUNTER_CONTEXT_KEY, encounterContext);
        args.putParcelable(EVENT_KEY, event);
        fragment.setArguments(args);

        return fragment;
    }
}
