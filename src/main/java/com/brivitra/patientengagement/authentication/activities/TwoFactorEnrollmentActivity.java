/*
 * Hosts two-factor enrollment as an activity. createIntent packs the user context and
 * TwoFactorInformation into extras, and onCreate reads them back and shows
 * TwoFactorEnrollmentFragment as the first, unstacked fragment. Hosted fragments move on through
 * navigateTo, which here also handles REPLACEMENT. As in the login activity, onStateChanged
 * broadcasts the outcome, sets the result and finishes, and a back press with an empty back stack
 * counts as a user cancel. Unlike the login activity, canGoBack reports the stored host-locked
 * state rather than popping the back stack.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.listeners.AuthStateListener;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * An activity for showing two factor enrollment components.
 */
public class TwoFactorEnrollmentActivity extends AppCompatActivity implements IComponentHost, AuthStateListener {
    /**
     * Count of stacked fragments, overwritten from the fragment manager on each back press;
     * REPLACEMENT resets it to zero.
     */
    private int backStackDepth = 0;

    /**
     * Puts the fragment into the fragment frame unless it is already added; only stacked fragments
     * gain a back stack entry, and an empty transaction is never committed.
     */
    private void showFragment(Fragment fragment, boolean stackFragment) {
        if(fragment == null) {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            fragmentTransaction.replace(R.id.wp_fragment_frame, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (stackFragment) {
                fragmentTransaction.addToBackStack(null);
                backStackDepth++;
            }
        }
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }
    }

    public static Intent createIntent(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation) {
        Intent intent = new Intent(context, TwoFactorEnrollmentActivity.class);

        // Keys must match those read in onCreate, where twoFactorInformation comes back as a
        // Serializable.
        intent.putExtra("userContext", userContext);
        intent.putExtra("twoFactorInformation", twoFactorInformation);

        return intent;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        switch (navigationType) {
            case DRILLDOWN:
                showFragment(fragment, true);
                break;
            case ALERT:
                // A non-dialog fragment sent as ALERT is dropped; a dialog is shown with an empty
                // tag.
                if(fragment instanceof DialogFragment) {
                    ((DialogFragment)fragment).show(getSupportFragmentManager(), "");
                }
                break;
            // The flag value 1 is POP_BACK_STACK_INCLUSIVE; the pop is queued ahead of the
            // transaction committed by showFragment, so the new fragment lands on an empty stack.
            case REPLACEMENT:
                // This clears the whole back stack before showing the new fragment unstacked, and
                // backStackDepth is reset to match.
                getSupportFragmentManager().popBackStack(null, 1);
                backStackDepth = 0;
                showFragment(fragment, false);
                break;
            default:
                break;
        }
    }

    /**
     * The shared-element pairs are not applied, so this navigates exactly like navigateTo.
     */
    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] animatables) {
        navigateTo(fragment, navigationType);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // The visible flag is stored as the host-ready state, which isHostActive reads back.
        ComponentHostState.setHostReady(this, visible);
    }

    @Override
    public void setRefreshing(boolean visible) {

    }

    @Override
    public void setNavigationEnabled(boolean visible) {
        // The flag is stored as the host-locked state, which canGoBack reads back.
        ComponentHostState.setHostLocked(this, visible);

    }

    @Override
    public void setHostTitle(String s) {

    }

    @Override
    public void finishComponent(int fragmentId) {
        return;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }

    @Override
    public boolean isHostActive() {
        return ComponentHostState.isHostReady(this);
    }

    /**
     * Nothing is popped here; the result is whatever setNavigationEnabled last stored for this
     * activity.
     */
    @Override
    public boolean canGoBack() {
        return ComponentHostState.isHostLocked(this);
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The count is read before super pops an entry: with 1 entry super pops it and the depth
        // drops to 0, while with 0 entries the press is reported as a user cancel.
        backStackDepth = getSupportFragmentManager().getBackStackEntryCount();
        super.onBackPressed();

        if (backStackDepth <= 0) {
            onStateChanged(false, true);
        } else {
            backStackDepth--;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent == null) {
            return;
        }

        UserContext userContext = intent.getParcelableExtra("userContext");
        TwoFactorInformation twoFactorInformation = (TwoFactorInformation) intent.getSerializableExtra("twoFactorInformation");

        // Without a user context or enrollment information, onCreate returns before
        // setContentView, so nothing is shown.
        if(userContext == null || twoFactorInformation == null) {
            return;
        }

        if(userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();
            getWindow().setStatusBarColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        setContentView(R.layout.wp_two_factor_enrollment_activity);

        // On recreation the fragment manager restores the shown fragments, so the enrollment
        // fragment is built only on a fresh start.
        if (savedInstanceState != null ) {
            return;
        }

        Fragment twoFactorFragment = TwoFactorEnrollmentFragment.newInstance(userContext, twoFactorInformation);
        showFragment(twoFactorFragment, false);

    }

    @Override
    public void onStateChanged(boolean complete, boolean cancelled) {
        // The broadcast and the activity result carry the same intent with the same two booleans.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent onFinishIntent = new Intent();
        onFinishIntent.setAction("twoFactorFinished");
        onFinishIntent.putExtra("twoFactorWorkflowComplete", complete);
        onFinishIntent.putExtra("twoFactorUserCanceled", cancelled);
        broadcastManager.sendBroadcast(onFinishIntent);


        // A complete flow returns result code 10000; anything else returns RESULT_CANCELED.
        if(complete) {
            setResult(10000, onFinishIntent);
        } else {
            setResult(RESULT_CANCELED, onFinishIntent);
        }

        this.finish();
    }
}
