/*
 * Shows the patient's own to-do tasks as a list, with a loading view, an empty message and a
 * create button, and lets the patient open, create or delete tasks. onCreate asks the view model
 * to load tasks for the patient context in the fragment arguments and observes the result.
 * onChanged then fills the adapter, or on error shows a toast and pops the back stack. Creating or
 * editing opens an editor fragment through the host activity, with this fragment as its target,
 * and an OK result from it triggers a reload. The dataChanged flag records deletes and OK results
 * so that onStop reports OK or CANCEL to this fragment's own target.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoHostResultListener;

import java.lang.ref.WeakReference;

/**
 * A fragment for viewing to-do tasks that a patient has created.
 */
public class PatientCreatedTasksFragment extends Fragment implements Observer<PatientCreatedTasksViewModel.PatientCreatedTasksResult>, View.OnClickListener, PatientCreatedTasksAdapter.PatientCreatedTaskActionListener, ToDoHostResultListener {

    /**
     * Argument key under which newInstance stores the PatientContext.
     */
    private static final String PATIENT_CONTEXT_KEY = "ToDo_PatientContext";

    private PatientCreatedTasksAdapter adapter;
    private View recyclerContainer;
    private View loadingView;
    private TextView emptyView;

    private View createButton;

    /**
     * True only between onCreateView and onDestroyView. showList and showLoading do nothing
     * outside that window, so they never change views that are no longer shown.
     */
    private boolean viewCreated;
    /**
     * Set after a delete or an OK editor result, and read in onStop to choose the result sent to
     * the target fragment.
     */
    private boolean dataChanged;

    private PatientCreatedTasksViewModel viewModel;
    /**
     * Filled in onAttach, and used only to ask the host to navigate to the editor.
     */
    private WeakReference<IComponentHost> hostRef;

    /**
     * Returns null when the fragment has no arguments or lacks the key. onCreate and
     * onTaskDeleteRequested check for that null.
     */
    private PatientContext getPatientContext() {

        if (getArguments() != null && getArguments().containsKey(PATIENT_CONTEXT_KEY)) {
            return getArguments().getParcelable(PATIENT_CONTEXT_KEY);
        }

        return null;
    }

    /**
     * The delete is optimistic: the row leaves the list and the list or empty view updates before
     * the server is called. A reply with isSuccess false and a transport error both go to
     * showDeleteError, which reloads the list from the server.
     */
    private void deleteTask(final int position, final PatientCreatedTask task) {

        adapter.removeTask(position);
        dataChanged = true;
        showList();

        TodoWebServiceProvider.getInstance().discontinuePatientCreatedTask(getPatientContext(), task)
                .setCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    @Override
                    public void onWebServiceComplete(SuccessResponse successResponse) {

                        if (!successResponse.isSuccess()) {
                            showDeleteError();
                            return;
                        }

                        // The reply can arrive after the fragment has detached, so the activity is
                        // checked before showing the toast.
                        if (getActivity() != null) {
                            Toast t = ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_success, Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        showDeleteError();
                    }
                })
                .run();
    }

    private void showList() {

        if (!viewCreated) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);

        // When the last task has been removed, or the server returned none, the empty message
        // replaces the list.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.GONE);

        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides everything but the loading view, including the create button, so nothing can be
     * created or tapped mid-load.
     */
    private void showLoading() {
        if (!viewCreated) {
            return;
        }

        recyclerContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
    }

    /**
     * The reload runs even if the toast could not be shown. Its result reaches onChanged through
     * the LiveData observed in onCreate, which restores the row if the server still has the task.
     */
    private void showDeleteError() {

        if (getActivity() != null) {
            Toast t = ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_fail, Toast.LENGTH_LONG);
            t.show();
        }

        // Reload the tasks from the server.
        viewModel.loadTasks(getPatientContext());
    }

    /**
     * The patient context goes into the arguments bundle, which the system keeps when it
     * re-creates the fragment.
     */
    public static PatientCreatedTasksFragment newInstance(PatientContext patientContext) {
        PatientCreatedTasksFragment f = new PatientCreatedTasksFragment();
        Bundle args = new Bundle();
        args.putParcelable(PATIENT_CONTEXT_KEY, patientContext);
        f.setArguments(args);
        return f;
    }

    private void openTaskEditor(PatientCreatedTask task) {

        // Hide this fragment's contents from accessibility services while the editor is shown.
        getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // This fragment is made the editor's target; onHostResult handles the PATIENT_CREATED_TASK
        // result. If the host has already been released, navigation is skipped without any
        // message.
        Fragment ptCreatedTaskFragment = PatientCreatedTaskFragment.newInstance(getPatientContext(), task);
        ptCreatedTaskFragment.setTargetFragment(PatientCreatedTasksFragment.this, 0);
        if (hostRef != null && hostRef.get() != null) {
            hostRef.get().navigateTo(ptCreatedTaskFragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void onHostResult(ToDoShared.ToDoHostType type, ToDoShared.ToDoHostResultType result, Intent data) {

        // Only an OK result for a patient-created task reloads the list and marks data as changed;
        // CANCEL and other types leave the list as it is.
        if (type == ToDoShared.ToDoHostType.PATIENT_CREATED_TASK && result == ToDoShared.ToDoHostResultType.OK) {

            // refresh list on change
            showLoading();
            viewModel.loadTasks(getPatientContext());
            dataChanged = true;
        }
    }

    @Override
    public void onTaskSelected(int position) {

        PatientCreatedTask t = adapter.getTask(position);
        if (t != null) {
            // The editor gets t.clone() rather than the adapter's own instance, so the list
            // changes only when a reload replaces it.
            openTaskEditor(t.clone());
        }
    }

    @Override
    public void onTaskDeleteRequested(final int position) {

        final PatientCreatedTask t = adapter.getTask(position);
        // Nothing happens for a stale position or when no patient context is set, since the delete
        // call needs that context.
        if (t == null || getPatientContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_todo_patientcreatedtask_delete_title);
        // The task title is inserted into the confirmation message template.
        builder.setMessage(getContext().getString(R.string.wp_todo_patientcreatedtask_delete_body, t.getTitle()));
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.wp_todo_patientcreatedtask_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteTask(position, t);
                }
            }
        });
        // The negative button has no listener, so cancelling only dismisses the dialog.
        builder.setNegativeButton(R.string.wp_todo_patientcreatedtask_delete_cancel, null);
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // onResume sets the title again each time the fragment resumes, including on return
            // from the editor.
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IComponentHost; attaching to anything else fails at once with a
        // RuntimeException.
        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }
        hostRef = new WeakReference<IComponentHost>((IComponentHost) context);
    }

    @Override
    public void onClick(View view) {

        // Create Button
        if (view.getId() == R.id.wp_pct_create_button) {
            // A new task starts with an empty FrequencyInfo before the editor opens.
            PatientCreatedTask task = new PatientCreatedTask(new FrequencyInfo());
            task.setOccurrences(1); // Patient-created tasks default to 1 occurrence.
            openTaskEditor(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment. Loading starts only when a patient context
        // exists; without one, onCreateView leaves the loading view shown.
        viewModel = ViewModelProviders.of(this).get(PatientCreatedTasksViewModel.class);
        if (getPatientContext() != null) {
            // The observer is tied to the fragment's lifecycle rather than its view's, so it stays
            // registered when the view is re-created.
            viewModel.loadTasks(getPatientContext()).observe(this, PatientCreatedTasksFragment.this);
        }

        // The adapter is created once here, so it and its tasks outlive re-creation of the view.
        adapter = new PatientCreatedTasksAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wp_pct_fragment, container, false);
        recyclerContainer = v.findViewById(R.id.wp_pct_recycler_view_container);
        RecyclerView recyclerView = v.findViewById(R.id.wp_pct_recycler_view);
        createButton = v.findViewById(R.id.wp_pct_create_button);
        loadingView = v.findViewById(R.id.wp_pct_loadingView);
        emptyView = v.findViewById(R.id.wp_pct_emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Set only after every view field is assigned, since showList and showLoading read them.
        viewCreated = true;

        // The branded background and empty-text colours apply only when the organization context,
        // the organization and its theme are all present.
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            v.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emptyView.setTextColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // If tasks arrived before this view existed, for example after the view was re-created,
        // the list shows straight away instead of the loading view.
        if (adapter.hasTasks()) {
            showList();
        } else {
            showLoading();
        }

        createButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
            // Restores accessibility for this fragment's content, which openTaskEditor hid while
            // the editor was shown.
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs each time the fragment stops. It reports OK to the target fragment if anything
        // changed while shown, and CANCEL otherwise.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment != null && parentFragment instanceof ToDoHostResultListener) {
            if (dataChanged) {
                ((ToDoHostResultListener)parentFragment).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK, ToDoShared.ToDoHostResultType.OK, null);
            } else {
                ((ToDoHostResultListener)parentFragment).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK, ToDoShared.ToDoHostResultType.CANCEL, null);
            }
        }
    }

    @Override
    public void onChanged(PatientCreatedTasksViewModel.PatientCreatedTasksResult result) {

        // Null results are ignored. An error result shows a toast if still attached, then leaves
        // this screen. A success result hands the list to the adapter and shows the list or the
        // empty message.
        if (result != null) {
            if (result.hasError()) {
                if (getActivity() != null) {
                    Toast t = ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG);
                    t.show();
                }

                getFragmentManager().popBackStackImmediate();
            } else {
                adapter.setTasks(result.getTasks());
                showList();
            }
        }
    }

}
