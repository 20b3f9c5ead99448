/*
 * Entry screen of the login flow. onCreate shows the login fragment, checks EULA acceptance,
 * clears temporary external files, and then has the view model load organizations after telling it
 * whether to auto-start organization selection. When the EULA screen returns, acceptance is
 * checked again, and the model is told the organization changed only if it now passes. That step
 * relies on onCreate having already set loginModel.
 */
package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

public class LoginActivity extends AppCompatActivity {

    private LoginLiveModel loginModel;

    /**
     * Replaces the frame's content with the fragment unless it is already added; in that case the
     * transaction stays empty and nothing is committed.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment == null)
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            transaction.replace(R.id.wp_fragment_frame, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
        }

        if (!transaction.isEmpty()) {
            transaction.commit();
        }
    }

    /**
     * Returns true only when a hosting application exists and reports acceptance. When it has not
     * accepted, starts its EULA screen with request code 1, which onActivityResult matches, and
     * returns false.
     */
    private boolean checkEula() {
        IAuthenticationComponentHostingApplication hostingApp = AuthComponentLocator.getHostingApplication();
        if (hostingApp != null && hostingApp.isEULAAccepted(this)) {
            return true;
        }
        Intent intent = hostingApp.getEULAIntent(this);
        startActivityForResult(intent, 1);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the EULA is still not accepted, checkEula starts the EULA screen again instead of the
        // model being notified.
        if (requestCode == 1 && checkEula()) {
            loginModel.notifyOrgChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login_activity);
        boolean orgSelectionScreen = false;
        if (getIntent() != null) {
            // Without an intent or the extra, false is passed to setAutoStartOrgSelection.
            orgSelectionScreen = getIntent().getBooleanExtra("OrgSelectionScreen", false);
        }
        showFragment(LoginFragment.getInstance(), false);

        checkEula();
        FileUtil.clearFiles(this, FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY);

        // Get organizations
        loginModel = ViewModelProviders.of(this).get(LoginLiveModel.class);
        loginModel.setAutoStartOrgSelection(orgSelectionScreen);
        loginModel.getOrganizations(this);
    }
}
