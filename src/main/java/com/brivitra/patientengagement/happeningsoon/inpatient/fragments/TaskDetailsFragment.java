/*
 * Loads one task's details from the inpatient event service and shows them through an
 * EventDetailsAdapter in a RecyclerView. The encounter and event come in as fragment arguments;
 * onViewCreated reads them, finds the views, installs an adapter that starts header-only, and then
 * starts the request. A successful response hands the details to the adapter; a failed or empty
 * one goes to the host first and falls back to an inline error label. Status rows call back
 * through onEventAction, which opens the provider's care team page as a popover.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.TaskEventResponse;

/**
 * Get details of the task.
 */
public class TaskDetailsFragment extends Fragment implements EventActionListener {

    /**
     * Argument keys: newInstance writes both entries and onViewCreated reads them back.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = ".happeningSoon.TaskDetailsFragment#EncounterContext";
    private static final String KEY_EVENT = ".happeningSoon.TaskDetailsFragment#Event";

    /**
     * Set in onAttach; used for failure handling, navigation and the title, so it must be attached
     * before any of those run.
     */
    private IComponentHost host;
    private InpatientEvent event;
    private View loadingIndicator;
    private RecyclerView recyclerView;
    private TextView errorLabel;
    private EncounterContext encounterContext;

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    /**
     * The indicator is shown before the checks, so when encounter, event or encounter data is
     * missing it stays visible and no request is sent.
     */
    private void loadDetails() {
        showLoadingIndicator();

        if (encounterContext == null || event == null || encounterContext.getEncounter() == null) {
            return;
        }
        // Department identifier, UCI and event id together identify the task on the service.
        final String DEPARTMENT_ID = encounterContext.getEncounter().getIdentifier();
        final String UCI = encounterContext.getEncounter().getUci();
        final String TASK_ID = event.getEventId();

OnWebServiceCompleteListener<TaskEventResponse> taskListener =
        new OnWebServiceCompleteListener<TaskEventResponse>() {
            @Override
            public void onWebServiceComplete(TaskEventResponse response) {
                // A response without event details counts as a failure; the error path runs only
                // while the fragment still has a Context, because it touches the host and the
                // views.
                if (response == null || response.getEventDetails() == null) {
                    if (getContext() != null) {
                        showError();
                    }
                } else {
                    showDetails(response);
                }
            }
        };
OnWebServiceErrorListener errorListener =
        new OnWebServiceErrorListener() {
        @Override
        public void onWebServiceError(WebServiceFailedException e) {
            showError();
        }
    };

    // The request is built, both listeners are attached, and only then is it run; results arrive
    // later through those listeners.
    InpatientEventServiceProvider.getInstance().getInpatientTaskEventDetails(encounterContext, DEPARTMENT_ID, UCI, TASK_ID).setCompleteListener(taskListener).setErrorListener(errorListener).run();

    }

    /**
     * Both values go in as parcelables in the arguments bundle, so they are available again when
     * the fragment is recreated.
     */
    public static TaskDetailsFragment newInstance (EncounterContext context, InpatientEvent event) {
        final TaskDetailsFragment fragment = new TaskDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        bundle.putParcelable(KEY_EVENT, event);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showError() {
        hideLoadingIndicator();
        // The host gets the first chance to handle the failure; the fragment shows its own label
        // only when the host returns false.
        if (!host.handleWebServiceFailure(null)) {
            showServerError();
        }
    }

    private void showDetails(TaskEventResponse response) {
        // Details reach the list only when the installed adapter is an EventDetailsAdapter; either
        // way the indicator and error label are then hidden.
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof  EventDetailsAdapter){
            InpatientTaskEventDetails details = response.getEventDetails();
            ((EventDetailsAdapter) recyclerView.getAdapter()).setDetails(details);
        }

        hideLoadingIndicator();
        hideErrorLabel();
    }

    private void showServerError() {
        errorLabel.setVisibility(View.VISIBLE);

        if (getContext() != null) {
            // The label is made visible even without a Context, but its text is set only when one
            // is available.
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void openCareTeamMember(Provider2 provider) {
        // The care team feature is looked up at run time; if it is not registered or returns no
        // fragment, the action does nothing.
        ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (careTeamComponentAPI != null) {
            Fragment careTeamFragment = careTeamComponentAPI.createEncounterCareTeamFragment(encounterContext, provider.getProviderID(), provider.getName());
            if (careTeamFragment != null) {
                host.navigateTo(careTeamFragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the status row through the listener that onViewCreated passes into the adapter.
     */
    @Override
    public void onEventAction(Provider2 provider) {
        openCareTeamMember(provider);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Context that is not a component host throws here, so the fragment cannot run without
        // one.
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        } else {
            throw new IllegalStateException("TaskDetailsFragment requires a component host");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_task_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, for example after a popover opened from here is
        // closed.
        if (host != null && getContext() != null) {
            host.setHostTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments, encounterContext and event stay null and loadDetails returns before
        // sending a request.
        if (bundle != null) {
            this.encounterContext = bundle.getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.event = bundle.getParcelable(KEY_EVENT);

            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().
                        getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }

        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_event_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);

        // The adapter is created while details are still null, so it shows only the header until
        // showDetails supplies them.
        EventDetailsAdapter eventDetailsAdapter = new EventDetailsAdapter(encounterContext, getContext(), this.event, this);
        recyclerView.setAdapter(eventDetailsAdapter);

        // Runs last because it uses the loading indicator and, later, the adapter, and both are
        // set up above.
        loadDetails();
    }
}
