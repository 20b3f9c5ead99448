/*
 * Shows a patient's or an encounter's assigned education titles and opens one in a BookFragment
 * when it is tapped. The factories put the context and activity title in the arguments; onCreate
 * reads them back, and onCreateView builds the list, shows a loading view and starts loading.
 * Titles come from an activity-scoped EducationTitlesViewModel through LiveData, and each
 * delivered list hides the loading view and switches between the list and the empty text. Load
 * failures go to the host first and otherwise appear as a toast. An encounter context, when
 * present, takes precedence over a patient context.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.education.model.EducationTitle;
import com.brivitra.patientengagement.education.model.EducationTitleList;

public class EducationTitlesFragment extends Fragment implements EducationTitlesRecyclerViewAdapter.OnTitleClickListener,
        Observer<EducationTitleList>,
        EducationTitlesViewModel.ErrorCallback {

    /**
     * Bundle keys for the factory arguments that onCreate reads back.
     */
    private static final String KEY_PATIENT_CONTEXT = "EducationTitlesFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "EducationTitlesFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "EducationTitlesFragment.KEY_ACTIVITY_TITLE";

    private IComponentHost host;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;
    private EducationTitlesRecyclerViewAdapter adapter;
    private String activityTitle;

    public EducationTitlesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must implement IComponentHost; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both contexts stay null, and loadTitles then sets up no data source.
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_titles_fragment, container, false);

        // A null theme, which happens when no organization is set, leaves layout colors as they
        // are.
        IPETheme theme = getTheme();
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        recyclerView = view.findViewById(R.id.wp_education_titles_recyclerview);
        adapter = new EducationTitlesRecyclerViewAdapter(this, theme);
        recyclerView.setAdapter(adapter);
        // The list stays hidden and the loading view visible until showTitles gets the first
        // result.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        emptyView = view.findViewById(R.id.wp_education_titles_emptylist_textview);

        loadingView = view.findViewById(R.id.wp_education_titles_loading);
        loadingView.setVisibility(View.VISIBLE);

        loadTitles();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that updateActivityTitle and onFailure stop using a detached host.
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on each resume, so returning from a drilled-down screen restores
        // it.
        updateActivityTitle();
    }

    private void loadTitles() {
        // The ViewModel is scoped to the activity, so there is nothing to load without one.
        if (getActivity() == null) {
            return;
        }

        LiveData<EducationTitleList> liveData = null;
        // Activity scope lets the loaded titles outlive this fragment's view; the error callback
        // is reset to this instance on every load.
        EducationTitlesViewModel model =  ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class);
        model.setErrorCallback(this);

        if (encounterContext != null) {
            liveData = model.getEncounterTitles(encounterContext);
        } else if (patientContext != null) {
            liveData = model.getPatientTitles(patientContext);
        }

        if (liveData != null) {
            // Observing with the fragment as lifecycle owner delivers updates through onChanged,
            // and a value already cached in the ViewModel is shown at once.
            liveData.observe(this, this);
            if (liveData.getValue() != null) {
                showTitles(liveData.getValue());
            }
        }
    }

    /**
     * Returns null when there is no organization context or no organization.
     */
    private IPETheme getTheme() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        OrganizationContext orgContext = contextProvider.getOrganizationContext();
        if (orgContext == null || orgContext.getOrganization() == null) {
            return null;
        }

        return orgContext.getOrganization().getTheme();
    }

    /**
     * Encounter instances group titles under status headers in the list.
     */
    public static EducationTitlesFragment newEncounterInstance(EncounterContext encounterContext, String activityTitle) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Patient instances show a flat list without headers.
     */
    public static EducationTitlesFragment newPatientInstance(PatientContext patientContext, String activityTitle) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    private void showTitles(EducationTitleList titleList) {
        if (adapter != null) {
            // Headers are shown only in encounter mode, where titles split into in-progress and
            // complete sections.
            adapter.setTitles(titleList.getTitles(), encounterContext != null);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (emptyView != null && recyclerView != null) {
            // A null or empty list shows the empty text in place of the list.
            if (titleList.getTitles() == null || titleList.getTitles().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateActivityTitle() {
        // Prefers the host's title; without a host it sets the activity title directly.
        if (host != null) {
            host.setHostTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    @Override
    public void onTitleClick(EducationTitle title) {
        BookFragment navigationFragment = null;
        // Uses the same context choice as loadTitles, so the book opens for the same source the
        // list came from.
        if (encounterContext != null) {
            navigationFragment = BookFragment.newInstanceForEncounter(title, encounterContext, activityTitle);
        } else if (patientContext != null) {
            navigationFragment = BookFragment.newInstanceForPatient(title, patientContext, activityTitle);
        }
        if (navigationFragment != null) {
            host.navigateTo(navigationFragment, NavigationType.DRILLDOWN);
        }

    }

    @Override
    public void onFailure(WebServiceFailedException ex) {
        // When the host reports that it handled the failure, no toast is shown.
        if (host != null && host.handleWebServiceFailure(ex)) {
            return;
        }

        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChanged(EducationTitleList educationTitleList) {
        // Null updates are ignored, which leaves the current list and loading state as they are.
        if (educationTitleList != null) {
            showTitles(educationTitleList);
        }
    }
}
