package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoShared;

import java.util.List;

public class MedsBucketTaskHostFragment extends Fragment implements MedsBucketTaskFragment.MedsBucketTaskHost {
    /**
     * Holds the bucket task and its cell helper. When null, ensureRetainedFragment looks it up
     * again by tag.
     */
    private ToDoMedsBucketFragment retainedFragment;
    /**
     * Null until publishResult runs, and onStop delivers nothing while it is null.
     */
    private Intent resultIntent;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Runs from onCreate, before any view exists. It looks children up by tag first, so a
     * recreated host reuses them instead of adding duplicates.
     */
    private void initChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        retainedFragment = (ToDoMedsBucketFragment) fragmentManager.findFragmentByTag(".todo.MedsBucketRetainedFragment");
        if (retainedFragment == null) {
            retainedFragment = ToDoMedsBucketFragment.newInstance(getPatientContext());
            // The bucket is bound only on a newly created retained fragment; one found by tag
            // keeps the task it already holds.
            if (getArguments() != null) {
                MedsBucketTask task = getArguments().getParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data");
                retainedFragment.bindBucket(task, getContext());
            }
        }

        boolean showFutureTasks = false;
        if (getArguments() != null) {
            // This key matches the one written by newInstance here, not the one
            // MedsBucketTaskFragment uses for its own argument.
            showFutureTasks = getArguments().getBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture");
        }

        // A retained fragment without a task reports failure to the activity and finishes it. The
        // activity must implement IComponentHost for the cast to succeed.
        if (retainedFragment.getBucketTask() == null) {
            // the task could not be loaded, so fail
            ((IComponentHost) getActivity()).handleWebServiceFailure(null);
            getActivity().finish();
        }

        MedsBucketTaskFragment mealBucketFragment = (MedsBucketTaskFragment) fragmentManager.findFragmentByTag(MedsBucketTaskFragment.getFragmentTag());
        if (mealBucketFragment == null) {
            mealBucketFragment = MedsBucketTaskFragment.newInstance(getPatientContext(), showFutureTasks);
        }

        // The details child goes into the layout container, while the retained fragment below is
        // added with a tag only and no view.
        if (!mealBucketFragment.isAdded()) {
            fragmentTransaction.add(R.id.wp_todo_medbucket_details_fragment, mealBucketFragment, MedsBucketTaskFragment.getFragmentTag());
        }
        if (!retainedFragment.isAdded()) {
            fragmentTransaction.add(retainedFragment, ".todo.MedsBucketRetainedFragment");
        }
        // The transaction is committed only when something was added. Executing pending
        // transactions attaches the children right away, before onCreate returns.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Creates a MedsBucketTaskHostFragment configured to display enabled tasks, possibly including future tasks
     *
     * @param patientContext     Patient context
     * @param mealTask           MedsBucketTask
     * @param showFutureTasks    whether or not to show future tasks
     * @return Fragment
     */
    public static Fragment newInstance(PatientContext patientContext, MedsBucketTask mealTask, boolean showFutureTasks) {
        Fragment fragment = new MedsBucketTaskHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data", mealTask);
        args.putBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture", showFutureTasks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the intent lacks the extra; the intent itself must be non-null.
     */
    public static MedsBucketTask getTaskFromIntent(Intent resultIntent) {
        if (resultIntent.hasExtra("ToDo.tasks.MedsBucketTaskHostFragment.data")) {
            return resultIntent.getParcelableExtra("ToDo.tasks.MedsBucketTaskHostFragment.data");
        }
        return null;
    }

    private void ensureRetainedFragment() {
        if (retainedFragment == null) {
            retainedFragment = (ToDoMedsBucketFragment) getFragmentManager().findFragmentByTag(".todo.MedsBucketRetainedFragment");
        }
    }

    // region MedsBucketTaskFragment.MedsBucketTaskHost
    @Override
    public MedsBucketTask getMedsBucketTask() {
        ensureRetainedFragment();

        // Yields null when no retained fragment can be found, which the child checks for.
        return retainedFragment == null ? null : retainedFragment.getBucketTask();
    }

    @Override
    public void onTasksViewed(List<TaskInstance> openViewableTasks) {
        // Passes the visible tasks to the retained fragment for logging.
        retainedFragment.logTasksViewed(openViewableTasks);
    }
    // endregion

    @Override
    public CellConfig getTaskBucket() {
        ensureRetainedFragment();

        return retainedFragment == null ? null : retainedFragment.getTaskHelper();
    }

    // region Fragment method overrides
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_medscoach_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChildFragments();
        // Enabling the options menu makes onPrepareOptionsMenu run, and it then clears every item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_medsbuckettaskhostfragment, container, false);

        View rootLayout = rootView.findViewById(R.id.wp_root);
        // The branded background is applied only when the context, organization and theme are all
        // present; otherwise the layout keeps its own background.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            rootLayout.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Delivery repeats on every stop once a result exists, each time with the latest intent.
        if (resultIntent != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (fragment != null && fragment instanceof ToDoHostResultListener) {
                ((ToDoHostResultListener) fragment).onHostResult(ToDoShared.ToDoHostType.MEDS_BUCKET_TASK_HOST, ToDoShared.ToDoHostResultType.OK, resultIntent);
            }
        }
    }
    // endregion

    @Override
    public void publishResult() {
        // A new intent replaces any earlier one, carrying the task returned by getMedsBucketTask
        // at this call.
        resultIntent = new Intent();
        resultIntent.putExtra("ToDo.tasks.MedsBucketTaskHostFragment.data", getMedsBucketTask());
    }
}
