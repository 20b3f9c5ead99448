/*
 * Shows a single add-organization button. A click asks the hosting application, obtained from
 * AuthComponentLocator, for its organization selection intent and starts it from the parent
 * fragment. Nothing happens when the locator returns no hosting application or when that
 * application returns no intent.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;

/**
 * The login screen's last page: a button that opens the hosting application's organization
 * selection, where the user finds and adds an organization.
 */
public class AddOrgFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_login_add_org_fragment, container, false);
        view.findViewById(R.id.wp_add_org_button).setOnClickListener(v -> openOrgSelection());
        return view;
    }

    private void openOrgSelection() {
        IAuthenticationComponentHostingApplication hostingApplication = AuthComponentLocator.getHostingApplication();
        if (hostingApplication == null) {
            return;
        }
        Intent intent = hostingApplication.getOrgSelectionIntent(requireContext());
        // The activity is started from the parent fragment, not from this page, so the result
        // reaches LoginFragment.onActivityResult under REQUEST_ORG_SELECTION.
        // requireParentFragment throws IllegalStateException if this fragment has no parent
        // fragment.
        if (intent != null) {
            // the login screen shows the organization chosen there
            requireParentFragment().startActivityForResult(intent, LoginFragment.REQUEST_ORG_SELECTION);
        }
    }
}
