/*
 * Builds the organization pager and feeds it the organization list from the activity-scoped
 * LoginLiveModel each time the list changes. The first non-empty list moves the pager to the
 * organization of the last login. The organization selection started from the add page returns its
 * result here. The chosen organization's id is then looked up in the adapter, and its page is
 * shown.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationPagerAdapter;

/**
 * The login screen: one page per organization (OrgFragment) and, unless the hosting application
 * hides organization selection, a last page to add an organization (AddOrgFragment). It opens on
 * the organization of the last successful login.
 */
public class LoginFragment extends Fragment {

    /** The request of the hosting application's organization selection, opened from the last page. */
    static final int REQUEST_ORG_SELECTION = 1;

    private OrganizationPagerAdapter adapter;
    private ViewPager2 pager;
    /**
     * Set by the first non-empty organization list, so later list updates don't pull the pager
     * back to the last-login page. It is a fragment field, not part of the view, so it survives a
     * view rebuild but not a recreation of the fragment.
     */
    private boolean positionedOnLastOrg;

    public static LoginFragment getInstance() {
        return new LoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IAuthenticationComponentHostingApplication hostingApplication = AuthComponentLocator.getHostingApplication();
        // A null hosting application counts as not hiding the selection, so by default the add
        // page is shown.
        boolean includeAddTab = hostingApplication == null || !hostingApplication.shouldHideOrgSelection(requireContext());

        adapter = new OrganizationPagerAdapter(this, includeAddTab);
        pager = view.findViewById(R.id.wp_org_pager);
        pager.setAdapter(adapter);

        // The activity scope shares this model with the OrgFragment pages, which read the same
        // organization list.
        LoginLiveModel model = ViewModelProviders.of(requireActivity()).get(LoginLiveModel.class);
        // Observed with the view lifecycle, so the observer is removed when the view is destroyed
        // and a new one is added with the next view.
        model.getOrganizationsLiveData().observe(getViewLifecycleOwner(), organizations -> {
            adapter.setOrganizations(organizations);
            if (!positionedOnLastOrg && organizations != null && !organizations.isEmpty()) {
                positionedOnLastOrg = true;
                // A negative position, meaning the id was not found, leaves the pager on its
                // current page.
                int position = adapter.getPositionForOrgId(LoginHelper.getLastLoginOrgId(requireContext()));
                if (position >= 0) {
                    // Passing false jumps to the page without the scroll animation.
                    pager.setCurrentItem(position, false);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the organization selection names the organization it chose: its page is shown
        if (requestCode == REQUEST_ORG_SELECTION && resultCode == Activity.RESULT_OK && data != null) {
            // An id the adapter does not have gives a negative position, and the page stays where
            // it is.
            int position = adapter.getPositionForOrgId(data.getStringExtra("LoginFragment.Extras_Selected_Org_Id"));
            if (position >= 0) {
                pager.setCurrentItem(position, false);
            }
        }
    }
}
