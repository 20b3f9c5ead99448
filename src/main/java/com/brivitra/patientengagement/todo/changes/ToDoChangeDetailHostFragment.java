package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

/**
 * Host fragment that houses the detail view of a ToDo change
 */

public class ToDoChangeDetailHostFragment extends Fragment {

    /**
     * The change passed on to the child, read from the arguments in onCreate.
     */
    private ToDoChange change;
    private boolean viewedByUser;
    /**
     * The child detail fragment, either found by tag in the child fragment manager or newly
     * created.
     */
    private ToDoChangeDetailFragment detailFragment;

    private PatientContext getPatientContext() {
        if (this.getArguments() != null && this.getArguments().containsKey("ToDo_PatientContext")) {
            return this.getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    private void setUpDetailFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Looking up by tag first reuses a child the child fragment manager already holds, instead
        // of adding a second copy.
        detailFragment = (ToDoChangeDetailFragment) fm.findFragmentByTag("ToDo.changes.ToDoChangeDetailFragment");

        if (detailFragment == null) {
            detailFragment = ToDoChangeDetailFragment.newInstance(getPatientContext(),
                    change, viewedByUser);
        }

        // A child that is already added is not added again, which leaves the transaction empty.
        if (!detailFragment.isAdded()) {
            ft.add(R.id.wp_todo_change_details_fragment_layout, detailFragment, "ToDo.changes.ToDoChangeDetailFragment");
        }

        // Only a non-empty transaction is committed. executePendingTransactions then runs the add
        // at once rather than later.
        if (!ft.isEmpty()) {
            ft.commit();
            fm.executePendingTransactions();
        }
    }

    public static Fragment newInstance(PatientContext patientContext, ToDoChange change, boolean viewedByUser) {
        Fragment fragment = new ToDoChangeDetailHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange", change);
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser", viewedByUser);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The arguments are read before setUpDetailFragment, which needs change and viewedByUser
        // to build the child.
        if (change == null) {
            Bundle args = getArguments();
            if (args != null) {
                change = args.getParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange");
                viewedByUser = args.getBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser");
            }
        }

        setUpDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_change_details_fragment, container, false);
        // The patient context, its organization and that organization's theme must all be present
        // for the branded background. Otherwise the layout background stays.
        if (getPatientContext() != null
                && getPatientContext().getOrganization() != null
                && getPatientContext().getOrganization().getTheme() != null) {
            View root = view.findViewById(R.id.wp_root);
            root.setBackgroundColor(getPatientContext()
                    .getOrganization()
                    .getTheme()
                    .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
        Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");

        if (fragment != null) {
            if (fragment instanceof ToDoHostFragment) {
                ((ToDoHostFragment) fragment).setAccessibilityImportant(true);
            }
        }
    }
}
