/*
 * Shows the patient's to-do changes in a RecyclerView inside a parent fragment that must implement
 * ChangeListener, which supplies the change list and is told when details open. The patient
 * context travels in the arguments bundle set by newInstance, and the adapter built in onCreate is
 * reused each time the view is recreated. Data arrives from the parent at view creation and on
 * resume, or through onChangesLoaded and onChangesFailed, which switch between the loading, error
 * and empty views. Clicking a change replaces the host's component frame with a native detail
 * fragment or a web view, chosen by organization features, and saves unviewed changes.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.response.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskDataFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * Fragment that handles displaying the list of ToDo changes
 */
public class ToDoChangeFragment extends Fragment implements ToDoTaskDataFragment.TaskChangeListener, ToDoChangesAdapter.ChangeClickListener {


    /**
     * Defines a listener for changes and opening change details.
     */
    public interface ChangeListener {
        /**
         * Returns a list of changes to display in this fragment
         *
         * @return recently-obtained ToDo change list
         */
        public ToDoChangesResponse getChangeList();

        /**
         * Opens the change details of the given change instance
         */
        public void openChangeDetails(String changeDate, String changeId);
    }

    /**
     * Reads back the context stored by newInstance; returns null when the fragment has no
     * arguments or the key is absent.
     */
    private PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    public static ToDoChangeFragment newInstance(PatientContext patientContext) {
        ToDoChangeFragment fragment = new ToDoChangeFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The view fields are assigned in onCreateView and are null before it runs, which is why the
     * update and failure paths null-check them.
     */
    private View loadingView;
    private View errorView;
    private View noChangesView;
    private RecyclerView recyclerView;
    private ToDoChangesAdapter adapter;
    /**
     * Set in onAttach from the parent fragment; the data-reading methods below take the list from
     * it rather than from the adapter.
     */
    private ChangeListener host;
    /**
     * Cached by the last non-null updateChanges call; stays false until one arrives.
     */
    private boolean hasOverdueChanges;

    /**
     * A null response means the parent has not fetched yet, so only the loading view is shown and
     * the adapter keeps its previous contents. A non-null response feeds the adapter first, then
     * sets the empty view, hides loading and recomputes the overdue flag.
     */
    private void updateChanges(ToDoChangesResponse changeResponse) {
        if(changeResponse == null) {
            // Show the loading view until changes are available
            if(loadingView != null) loadingView.setVisibility(View.VISIBLE);
        } else {
            // The adapter is created in onCreate, so updates rely on onCreate having run first.
            adapter.updateChanges(getContext(), changeResponse);

            if(noChangesView != null) {
                if (changeResponse.getToDoChanges() == null || changeResponse.getToDoChanges().size() == 0) {
                    noChangesView.setVisibility(View.VISIBLE);
                } else {
                    noChangesView.setVisibility(View.GONE);
                }
            }

            if(loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // Recomputed on every update, so a later response with no past-instant changes clears
            // a flag set earlier.
            hasOverdueChanges = containsOverdueChange(changeResponse.getToDoChanges());
        }
    }

    @Override
    public void onChangesLoaded(ToDoChangesResponse changeResponse) {
        ToDoHostFragment hostFragment = (ToDoHostFragment)getParentFragment();
        if(hostFragment != null && hostFragment.getContext() != null) {
            ToDoUtils.openMyChartRef(hostFragment.getContext());
        }
        updateChanges(changeResponse);
    }

    /**
     * Returns a boolean value indicating if an overdue change is available in the given to-do change list.
     *
     * @param changesList change list obtained from the server
     * @return a boolean value that indicates the presence of an overdue change
     */
    public boolean containsOverdueChange(List<ToDoChange> changesList){
        // Stops at the first change whose instant DateUtil reports as past; e.g. instants [future,
        // past, future] return true after two checks. A null or empty list gives false.
        boolean containsOverdueChange = false;
        if(changesList != null && changesList.size() != 0) {
            for (int i = 0 ; i < changesList.size() ; i++) {
                if (changesList.get(i) instanceof ToDoChange && DateUtil.isInPast(changesList.get(i).getChangeInstant())) {
                    containsOverdueChange = true;
                    break;
                }
            }
        }
        return containsOverdueChange;
    }

    /**
     * Gets the number of changes that a patient hasn't viewed yet.
     * @return the number of unviewed changes.
     */
    public int getUncompletedCount() {
        // Counts changes whose isViewedByUser is false in the host's current list; e.g. three
        // changes with one viewed gives 2. A null response or null list gives 0.
        ToDoChangesResponse changesList = host.getChangeList();
        int uncompletedChanges = 0;
        if (changesList != null && changesList.getToDoChanges() != null) {
            for (ToDoChange change : changesList.getToDoChanges()) {
                if (!change.isViewedByUser()) {
                    uncompletedChanges++;
                }
            }
        }
        return uncompletedChanges;
    }

    /**
     * Gets whether there are no changes to show.
     * @return {@code true} if no changes were fetched or the fetched list is empty
     */
    public boolean isEmpty() {
        // Unlike getUncompletedCount, this tolerates a null host, so it can be called before
        // onAttach and reports empty.
        ToDoChangesResponse changesList = host == null ? null : host.getChangeList();
        return changesList == null || changesList.getToDoChanges() == null || changesList.getToDoChanges().isEmpty();
    }

    /**
     * Gets whether the changes displayed in this fragment (if any) contain any overdue changes.
     * @return {@code true} if changes were fetched and any of them are overdue; {@code false} otherwise
     */
    public boolean getHasOverdueChanges() {
        return hasOverdueChanges;
    }

    @Override
    public void onChangesFailed(WebServiceFailedException error) {
        // Failure hides loading and shows the error view; the empty view is left in whatever state
        // it had.
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if(errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        // An activity implementing IComponentHost gets first chance at the error; the toast
        // appears only when it returns false or when the context is not a host. The local host
        // here shadows the ChangeListener field.
        if(getContext() instanceof IComponentHost) {
            IComponentHost host = (IComponentHost) getContext();
            if(!host.handleWebServiceFailure(error)) {
                ToDoUtils.showServerErrorToast(getActivity());
            }
        } else {
            ToDoUtils.showServerErrorToast(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener must be the parent fragment, not the activity; attaching under a parent
        // that does not implement ChangeListener throws.
        Fragment parent = getParentFragment();
        if (!(parent instanceof ChangeListener)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ChangeListener.class.getName());
        }
        host = (ChangeListener)parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it outlives view destruction and is reattached to
        // each new RecyclerView in onCreateView.
        adapter = new ToDoChangesAdapter(getContext(), getPatientContext());
        adapter.setClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_todo_changes_fragment, container, false);

        recyclerView = v.findViewById(R.id.wp_todo_changes_recycler_view);
        loadingView = v.findViewById(R.id.Loading_Container);
        errorView = v.findViewById(R.id.wp_error_view);
        noChangesView = v.findViewById(R.id.wp_no_todo_changes);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Without permission to view the assigned task list, the parent's data is ignored and the
        // empty view is shown directly.
        if (ToDoUtils.canViewAssignedTaskList(getPatientContext())) {
            // The parent's list may still be null here, in which case the loading view stays until
            // onChangesLoaded delivers data.
            updateChanges(host.getChangeList());
        } else {
            loadingView.setVisibility(View.GONE);
            noChangesView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // re-render the adapter to display newly-modified tasks
        if (host.getChangeList() != null) {
            // Only the adapter is refreshed here; the empty and loading views and the overdue flag
            // are not recomputed.
            adapter.updateChanges(getContext(), host.getChangeList());
        }
    }

    @Override
    public void onChangeClick(ToDoChange changeInfo) {
        ToDoHostFragment hostFragment = (ToDoHostFragment)getParentFragment();
        if(hostFragment != null) {
            Fragment nextFragment = null;
            // Hides the host's content from accessibility services before the next fragment covers
            // it.
            hostFragment.setAccessibilityImportant(false);

            PatientContext patientContext = getPatientContext();
            // The native detail fragment is used when the organization lacks either
            // MOBILE_OPTIMIZED_WEB or MO_TO_DO_CHANGE_DETAILS; with both supported, or with a null
            // context or organization, the web view branch runs.
            if (patientContext != null && patientContext.getOrganization()!=null && (!patientContext.getOrganization().supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)
                || !patientContext.getOrganization().supportsFeature(SupportedFeature.MO_TO_DO_CHANGE_DETAILS))) {
                nextFragment = ToDoChangeDetailHostFragment.newInstance(patientContext, changeInfo, changeInfo.isViewedByUser());
            } else {
                IToDoComponentAPI todoAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (todoAPI != null && getContext() != null) {
                    nextFragment = todoAPI.createToDoWebView(patientContext, getContext(), changeInfo.getChangeId(), changeInfo.getChangeDate());
                }
            }

            // The replacement happens in the host fragment's manager and is added to the back
            // stack, so Back returns to the change list.
            FragmentManager fm = hostFragment.getFragmentManager();
            if (nextFragment != null && fm != null) {

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.wp_component_frame, nextFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                // Only unviewed changes are saved, through the fragment found by tag in the same
                // manager; viewed ones need no update.
                if (!changeInfo.isViewedByUser()){
                    Fragment frag = fm.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                    if(frag instanceof ToDoHostFragment) {
                        ((ToDoHostFragment) frag).saveChange(changeInfo);
                    }
                }
                // The parent listener is told only after a detail fragment was actually committed.
                host.openChangeDetails(changeInfo.getChangeDate(), changeInfo.getChangeId());
            }
        }
    }
}
