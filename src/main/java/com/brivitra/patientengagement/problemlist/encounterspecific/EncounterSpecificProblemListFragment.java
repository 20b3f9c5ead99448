package com.brivitra.patientengagement.problemlist.encounterspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.problemlist.ProblemListWebServiceProvider;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;
import com.brivitra.patientengagement.problemlist.viewadapters.EncounterSpecificProblemListRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Problem List fragment that shows the problems of an encounter.
 */
public class EncounterSpecificProblemListFragment extends Fragment {
    /**
     * Bundle key for the encounter context, written in newInstance and read back in onCreate.
     */
    private final static String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.EncounterSpecificProblemListFragment.KEY_ENCOUNTER_CONTEXT";

    private EncounterContext encounterContext;
    private RecyclerView recyclerView;
    private EncounterSpecificProblemListRecyclerViewAdapter adapter;
    private View emptyView;
    private View loadingView;

    /**
     * Obtain an IComponentHost to get information from the host activity/fragment with. This is either the parent fragment,
     * or the context.
     *
     * @return IComponentHost interface if this fragment is hosted by the parent Activity, or by some other parent fragment.
     */
    private IComponentHost findComponentHost() {
        IComponentHost componentHost;
        // A parent fragment that acts as host is preferred over the hosting context.
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if(getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost) getContext();
        } else {
            componentHost = null;
        }
        return componentHost;
    }

    /**
     * Read the EncounterContext argument
     *
     * @return EncounterContext instance, or null if the argument is invalid or could not be found.
     */
    private EncounterContext readEncounterContextArg() {
        EncounterContext context = null;
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            context = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return context;
    }

    /**
     * Displays the supplied problems on the page, or show no problems message if the list is null or empty.
     *
     * @param problems - List of EncounterSpecificProblems to be displayed, or null if there are none available.
     */
    private void showProblems(List<EncounterSpecificProblem> problems) {
        // Returns early when the fragment is detached, because getString and the adapter need a
        // context.
        if(getContext() == null) {
            return;
        }
        // Null and empty lists both show the same message, and the recycler view stays hidden.
        if(problems == null || problems.isEmpty()) {
            TextView text = emptyView.findViewById(R.id.wp_problemlist_emptylist_textview);
            text.setText(getString(R.string.wp_problem_list_no_problems_show_message));
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            populateAdapter(problems);
        }
    }

    /**
     * Creates an instance of EncounterSpecificProblemListFragment for the supplied context.
     * @param encounterContext - The context to fetch problems for.
     * @return an instance of EncounterSpecificProblemListFragment for the supplied context.
     */
    public static EncounterSpecificProblemListFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificProblemListFragment fragment = new EncounterSpecificProblemListFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Hands the supplied problems to the RecyclerView adapter and shows the list.
     */
    private void populateAdapter(List<EncounterSpecificProblem> problems) {
        if(adapter != null) {
            adapter.setProblems(getContext(), problems);
            // Refreshes the adapter once its data has been replaced; it is called only when an
            // adapter exists.
            adapter.notifyDataSetChanged();
        }
        // The list is made visible even when there is no adapter, because it starts out hidden in
        // onCreateView.
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Initializes the RecyclerView with the proper adapter. Should be called in onCreateView() prior
     * to filling any items in the list.
     * @param theme The theme to apply to the RecyclerView
     */
    private void setupRecyclerView(IPETheme theme) {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Starts with an empty list; problems arrive later through populateAdapter once the
        // request finishes.
        adapter = new EncounterSpecificProblemListRecyclerViewAdapter(getContext(), encounterContext, new ArrayList<EncounterSpecificProblem>(), theme, findComponentHost(), this);
        recyclerView.setAdapter(adapter);
        if (theme != null) {
            recyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Show a toast that a generic server error has occurred.
     */
    private void showGenericErrorAlert() {
        if (getContext() == null) {
            return;
        }
        // Uses the activity for the toast; the context check above keeps this from running while
        // the fragment is detached.
        Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    /**
     * Instantiates and executes the web service call to load problems for the supplied encounter context.
     *
     * @param encounterContext the context to fetch problems for
     * @param listener the listener to pass into web service
     * @param errorListener the error listener to pass into web service
     */
    public void loadProblems(EncounterContext encounterContext,
                             OnWebServiceCompleteListener<EncounterSpecificProblemArray> listener,
                             OnWebServiceErrorListener errorListener) {

        // Without an encounter no request is sent and neither listener is called, so the loading
        // view set in onViewCreated stays visible.
        if( encounterContext != null && encounterContext.getEncounter() != null ) {

            // The encounter's CSN and UCI are passed as request parameters so the server returns
            // only that encounter's problems.
            IWebService<EncounterSpecificProblemArray> webService = ProblemListWebServiceProvider.getInstance().loadEncounterProblems(encounterContext )
                    .putParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                    .putParameter("NowEncounterUCI", encounterContext.getEncounter().getUci())
                    .setCompleteListener( listener )
                    .setErrorListener( errorListener );

            webService.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onCreateView so the context is ready before the theme and
        // adapter are set up.
        encounterContext = readEncounterContextArg();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_problemlist_encounterspecificproblem_fragment, container, false);

        IPETheme theme = null;
        if (encounterContext != null && encounterContext.getOrganization() != null) {
            theme = encounterContext.getOrganization().getTheme();
            // getTheme is assumed to be non-null whenever an organization exists.
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        this.recyclerView = rootView.findViewById(R.id.wp_problemlist_recyclerview);
        // Hidden until problems arrive, so the empty message and the list never show together.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);
        emptyView = rootView.findViewById(R.id.wp_problemlist_emptylist_textview);

        this.loadingView = rootView.findViewById(R.id.wp_problemlist_encounterspecific_loading);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadingView.setVisibility(View.VISIBLE);
        loadProblems(encounterContext, new OnWebServiceCompleteListener<EncounterSpecificProblemArray>() {
            @Override
            public void onWebServiceComplete(EncounterSpecificProblemArray problemsModel) {
                loadingView.setVisibility(View.GONE);
                // Arrays.asList throws if getProblems returns null, before showProblems can treat
                // null as an empty list.
                List<EncounterSpecificProblem> problems = Arrays.asList(problemsModel.getProblems());
                showProblems(problems);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                loadingView.setVisibility(View.GONE);
                IComponentHost hostListener = null;
                // Unlike findComponentHost, only the context is asked here, not the parent
                // fragment.
                if (getContext() instanceof IComponentHost) {
                    hostListener = (IComponentHost) getContext();
                }

                // The generic toast appears only when no host handled the failure.
                if (hostListener == null || !hostListener.handleWebServiceFailure(ex)) {
                    showGenericErrorAlert();
                }
            }
        });
    }
}
