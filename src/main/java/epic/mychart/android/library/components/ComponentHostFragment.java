/*
 * Shows a wrapped fragment inside a frame built in code, and serves as the IComponentHost for the
 * components shown in it. wrapFragment stores the fragment until the view exists, and
 * onViewCreated then puts it in the frame as the base entry, with no back-stack entry. Navigation
 * goes through ComponentNavigation, with showFragment as the callback that shows a fragment in
 * place. The child fragment manager's back stack holds the in-place history: canGoBack reads it
 * and resetNavigation clears it. Progress, refresh and navigation toggles do nothing here, and the
 * error handlers return false.
 */
package epic.mychart.android.library.components;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;

/**
 * Hosts a component fragment inside another screen (a fragment the public API hands out to a host
 * app, the hospital-stay card on home): the component navigates inside this fragment, and new
 * workflows open in ComponentActivity.
 */
public class ComponentHostFragment extends Fragment implements IComponentHost {

    /**
     * Held only until the first onViewCreated without saved state. It lives in a field rather than
     * in the arguments, so only this instance knows it.
     */
    private Fragment initialFragment;

    /** A host fragment showing the component fragment (null for none). */
    @Nullable
    public static ComponentHostFragment wrapFragment(@Nullable Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        ComponentHostFragment host = new ComponentHostFragment();
        host.initialFragment = fragment;
        return host;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The frame's id is the container that showFragment replaces into and that finishComponent
        // looks fragments up by.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.wp_component_host_frame);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child fragment manager restores its own fragments, so the initial
        // one is added only on a fresh start.
        if (savedInstanceState == null && initialFragment != null) {
            showFragment(initialFragment, false);
            // Clearing the field drops the reference, so a later view creation does not try to
            // show it again.
            initialFragment = null;
        }
    }

    private void showFragment(Fragment fragment, boolean stack) {
        // A null or already-added fragment turns the call into a no-op.
        if (fragment == null || fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_component_host_frame, fragment);
        // Only stacked fragments count toward canGoBack and can be popped. The initial fragment
        // goes in with stack false, so back never pops it.
        if (stack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // a popover (an inpatient event's details) opens as its own screen, as in ComponentActivity
        ComponentNavigation.navigate(fragment, navigationType == NavigationType.INFORMATION_POPOVER ? NavigationType.NEW_WORKFLOW : navigationType,
                this::showFragment, requireContext(), getChildFragmentManager());
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        // Shared elements are ignored, and the navigation runs without transitions.
        navigateTo(fragment, navigationType);
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        // False reports the error as not handled here.
        return false;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException ex) {
        return false;
    }

    @Override
    public void setProgressVisible(boolean visible) {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void setHostTitle(String title) {
        // The activity is null while detached, and the title is then dropped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void finishComponent(int fragmentId) {
        // the component with this id is done: remove it
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public boolean isHostActive() {
        // A fragment that is being removed is no longer treated as an active host.
        return isAdded() && !isRemoving();
    }

    @Override
    public void resetNavigation() {
        // Pops every back-stack entry, which leaves the unstacked initial fragment showing.
        getChildFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean canGoBack() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
    }
}
