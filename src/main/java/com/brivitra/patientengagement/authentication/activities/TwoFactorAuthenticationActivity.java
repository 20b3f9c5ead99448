/*
 * Hosts the two-factor login flow as an activity. createIntent packs the user context, delivery
 * methods, trust flag and masked contact strings into extras, and onCreate reads them back.
 * onCreate then shows the first fragment, built by TwoFactorHelper for the Login workflow, and
 * hosted fragments move on through navigateTo. Every exit runs through onStateChanged, which
 * broadcasts the outcome locally, sets the activity result and finishes; a back press with an
 * empty back stack exits as a user cancel. Progress and navigation-lock flags are stored through
 * ComponentHostState, keyed by this activity.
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
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.listeners.AuthStateListener;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * An activity for showing two factor authentication components.
 */
public class TwoFactorAuthenticationActivity extends AppCompatActivity implements IComponentHost, AuthStateListener {

    /**
     * Count of stacked fragments; onBackPressed overwrites it with the fragment manager's own
     * entry count before using it, so the increments in showFragment only last until the next back
     * press.
     */
    private int backStackDepth = 0;

    /**
     * Puts the fragment into the fragment frame in place of whatever is there, unless it is
     * already added; only stacked fragments get a back stack entry, so back cannot return to a
     * fragment replaced unstacked. A null fragment does nothing.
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
        // An already-added fragment leaves the transaction empty, and an empty transaction is not
        // committed.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }
    }

    /**
     * The extra keys written here must match those read in onCreate; the delivery-method list
     * travels as a Serializable extra.
     */
    public static Intent createIntent(Context context, UserContext userContext, ArrayList<TwoFactorDeliveryMethod> twoFactorDeliveryMethods, boolean canTrustDevice, String maskedEmail, String maskedPhone) {
        Intent intent = new Intent(context, TwoFactorAuthenticationActivity.class);

        intent.putExtra("userContext", userContext);
        intent.putExtra("twoFactorDeliveryMethods", twoFactorDeliveryMethods);
        intent.putExtra("canTrustDevice", canTrustDevice);
        intent.putExtra("maskedEmail", maskedEmail);
        intent.putExtra("maskedPhone", maskedPhone);

        return intent;
    }

    /**
     * Pops the top back stack entry at once as a side effect, and returns true only when there was
     * nothing to pop; with two entries it pops one and returns false.
     */
    @Override
    public boolean canGoBack() {
        return !getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Only DRILLDOWN and ALERT act; any other navigation type, REPLACEMENT included, is
        // ignored by this activity.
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
    public void onBackPressed() {
        // The count is read before super pops an entry: with 2 entries super pops to 1 and the
        // depth drops to 1, while with 0 entries the press is reported as a user cancel.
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

        // Keys match createIntent; canTrustDevice defaults to false when absent.
        UserContext userContext = intent.getParcelableExtra("userContext");
        ArrayList<TwoFactorDeliveryMethod> twoFactorDeliveryMethods = (ArrayList<TwoFactorDeliveryMethod>) intent.getSerializableExtra("twoFactorDeliveryMethods");
        boolean canTrustDevice = intent.getBooleanExtra("canTrustDevice", false);

        // Without a user context or delivery methods, onCreate returns before setContentView, so
        // no layout or fragment is shown.
        if(userContext == null || twoFactorDeliveryMethods == null) {
            return;
        }

        String maskedEmail = intent.getStringExtra("maskedEmail");
        String maskedPhone = intent.getStringExtra("maskedPhone");
        // The status bar is tinted only when both the organization and its theme are present.
        if(userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();
            getWindow().setStatusBarColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        setContentView(R.layout.wp_two_factor_authentication_activity);

        // On recreation the fragment manager restores the shown fragments itself, so the first
        // fragment is built only on a fresh start.
        if (savedInstanceState != null ) {
            return;
        }

        Fragment twoFactorFragment = TwoFactorHelper.createTwoFactorFragment(userContext, twoFactorDeliveryMethods, canTrustDevice, TwoFactorWorkflow.Login, maskedEmail, maskedPhone);
        // The first fragment is unstacked, so back on it hits the empty-stack branch of
        // onBackPressed.
        showFragment(twoFactorFragment, false);
    }

    @Override
    public void onStateChanged(boolean complete, boolean cancelled) {
        // The broadcast and the activity result carry the same intent, so local listeners and the
        // launching caller read both booleans under the same keys.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent onFinishIntent = new Intent();
        onFinishIntent.setAction("twoFactorFinished");
        onFinishIntent.putExtra("twoFactorWorkflowComplete", complete);
        onFinishIntent.putExtra("twoFactorUserCanceled", cancelled);
        broadcastManager.sendBroadcast(onFinishIntent);


        // A complete flow returns result code 10000; anything else, including a failed but not
        // cancelled flow, returns RESULT_CANCELED.
        if(complete) {
            setResult(10000, onFinishIntent);
        } else {
            setResult(RESULT_CANCELED, onFinishIntent);
        }

        this.finish();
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
        // The flag is stored as the host-locked state for this activity.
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
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void resetNavigation() {
        // Clears whatever ComponentHostState holds for this activity.
        ComponentHostState.resetHostState(this);
    }

    @Override
    public boolean isHostActive() {
        return ComponentHostState.isHostReady(this);
    }
}
