package com.brivitra.patientengagement.todo.component;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/**
 * Wraps the To Do host fragment so it can be shown inside a component frame.
 */
public class ToDoComponentHostFragment extends Fragment {

    private static final String TAG = "ToDo.tasks.ToDoComponentHostFragment";

    private static final String KEY_PATIENT_CONTEXT = "ToDo_PatientContext";

    private static final String KEY_SHOW_TODO_CHANGES = TAG + ".showToDoChange";

    private static final String KEY_DEEP_LINK_TASK_ID = TAG + ".deepLinkTaskID";

    private static final String KEY_DEEP_LINK_TASK_INSTANT = TAG + ".deepLinkTaskInstant";

    private static final String KEY_OVERDUE = TAG + ".deepLinkOverdue";

    /**
     * The same tag is used both for the lookup and for the add, which is how a host added earlier
     * is found again.
     */
    private static final String TO_DO_HOST_FRAGMENT_TAG = "ToDo.tasks.ToDoHostFragment";

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    public static Fragment newInstance(PatientContext patientContext, String deepLinkTaskId, String taskInstant) {
        return buildInstance(patientContext, false, deepLinkTaskId, taskInstant, false);
    }

    public static Fragment newChangesInstance(PatientContext patientContext, boolean showChanges) {
        // With showChanges false, no mode flag is set, so onActivityCreated takes its last branch
        // and opens the task tab with empty deep-link values.
        return buildInstance(patientContext, showChanges, "", "",false);
    }

    /**
     * Every key is always written here, so the containsKey checks in onActivityCreated only matter
     * for arguments not built by this method.
     */
    private static Fragment buildInstance(PatientContext patientContext, boolean showChanges, String deepLinkTaskId, String deepLinkTaskInstant, boolean openOverdue) {
        Fragment toDoFragment = new ToDoComponentHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putBoolean(KEY_SHOW_TODO_CHANGES,showChanges);
        bundle.putString(KEY_DEEP_LINK_TASK_ID, deepLinkTaskId);
        bundle.putString(KEY_DEEP_LINK_TASK_INSTANT, deepLinkTaskInstant);
        bundle.putBoolean(KEY_OVERDUE, openOverdue);
        toDoFragment.setArguments(bundle);
        return toDoFragment;
    }

    public static Fragment newOverdueInstance(PatientContext patientContext) {
        return buildInstance(patientContext, false, "", "", true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String deepLinkTaskId = "";
        String deepLinkTaskInstant = "";
        boolean displayChanges = false;
        boolean openOverdue = false;

        // The defaults (no changes, no overdue, empty deep link) select the plain task-tab branch
        // when the arguments are missing.
        if (getArguments()!=null) {
            if (getArguments().containsKey(KEY_SHOW_TODO_CHANGES)) {
                displayChanges = getArguments().getBoolean(KEY_SHOW_TODO_CHANGES);
            }

            if (getArguments().containsKey(KEY_DEEP_LINK_TASK_ID)) {
                deepLinkTaskId = getArguments().getString(KEY_DEEP_LINK_TASK_ID);
            }

            if (getArguments().containsKey(KEY_DEEP_LINK_TASK_INSTANT)) {
                deepLinkTaskInstant = getArguments().getString(KEY_DEEP_LINK_TASK_INSTANT);
            }

            if (getArguments().containsKey(KEY_OVERDUE)) {
               openOverdue = getArguments().getBoolean(KEY_OVERDUE);
            }
        }


        // If there is no fragment manager, no host is placed, but the theme below is still
        // applied.
        if (getFragmentManager()!=null){
            Fragment todoHost = (ToDoHostFragment) getFragmentManager().findFragmentByTag(TO_DO_HOST_FRAGMENT_TAG);
            if (todoHost==null){
                // Precedence is changes, then overdue, then deep link; for example, showChanges
                // true with openOverdue true opens the changes tab.
                if (displayChanges) {
                    todoHost = ToDoHostFragment.newInstance(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_CHANGES_ACTIVITY);
                } else if (openOverdue){
                    todoHost = ToDoHostFragment.newOverdueInstance(getPatientContext());
                } else {
                    todoHost = ToDoHostFragment.newInstanceWithDeepLink(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_ACTIVITY, deepLinkTaskId, deepLinkTaskInstant,false);
                }
            }

            // A host that was found and is already added is left alone; a new host is added to
            // wp_component_frame under the shared tag.
            if (!todoHost.isAdded()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.wp_component_frame, todoHost, TO_DO_HOST_FRAGMENT_TAG);
                // The commit schedules the transaction rather than running it immediately.
                transaction.commit();
            }
        }

        // The theme is only set when both the patient context and its organization are present.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            ToDoThemeUtil.setTheme(getContext(), getPatientContext().getOrganization().getTheme());
        }
    }

}
