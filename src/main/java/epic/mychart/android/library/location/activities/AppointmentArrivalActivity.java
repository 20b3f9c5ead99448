/*
 * Hosts an appointment arrival workflow as a series of fragments in one frame, with subclasses
 * supplying the intent parsing, user context, first fragment and cancel handling. onCreate calls
 * readIntent before anything that reads getUserContext, colors the status bar and action bar from
 * the organization's theme, and adds the first fragment only on a fresh start. Fragments then
 * drive navigation through navigateTo, which chooses between a back-stacked drill-down, a
 * replacement that clears the back stack, and a dialog alert. Backing out of the first fragment
 * calls onCancelArrival before the activity closes.
 */
package epic.mychart.android.library.location.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;

/**
 * Base Activity for representing the mechanism to begin arrival monitoring for an Appointment using
 * a series of Fragments.
 */
public abstract class AppointmentArrivalActivity extends PostLoginMyChartActivity implements IComponentHost {

    /**
     * Replaces the frame's content with the fragment. A fragment that is already added yields an
     * empty transaction, which is not committed, so showing the same fragment twice does nothing.
     * Drill-downs go on the back stack so Back returns to the previous fragment.
     */
    private void showFragment(Fragment pWorkflowFragment, boolean pIsSingleDrillDown) {
        if (pWorkflowFragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (!pWorkflowFragment.isAdded()) {
            transaction.replace(R.id.wp_fragment_frame, pWorkflowFragment);
            transaction.setTransition(4097);
            if (pIsSingleDrillDown) {
                transaction.addToBackStack(null);
            }
        }

        if (transaction.isEmpty()) {
            return;
        }

        transaction.commit();
    }

    public abstract void onCancelArrival();
    public abstract void readIntent(Intent intent);
    public abstract Fragment createFragment();
    public abstract UserContext getUserContext();

    @Override
    protected void prepareContent() {
        //Empty
    }

    @Override
    protected void loadContent() {
        //Empty
    }

    @Override
    protected boolean handleRestoredData(Object object) {
        return false;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        //Empty
    }

    @Override
    protected void saveState(Bundle outState) {
        //Empty
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected void applyTheme(IPETheme theme) {
        //Empty
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void showSignIn() {
        //Empty
    }

    @Override
    public void finishComponent(int fragmentId) {
        //Empty
    }

    @Override
    public void setNavigationEnabled(boolean pIsEnabled) {
        // Hiding the app bar with GONE also gives its space back to the fragment frame, and the
        // title and up controls become unreachable.
        if (appBarLayout != null) {
            if (pIsEnabled) {
                appBarLayout.setVisibility(View.VISIBLE);
            } else {
                appBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void navigateTo(Fragment pWorkflowFragment, NavigationType pNavigationType) {
        switch (pNavigationType) {
            case DRILLDOWN:
                showFragment(pWorkflowFragment, true);
                break;
            case REPLACEMENT:
                // Clears the back stack before a replacement, so the new fragment becomes the root
                // and Back from it finds an empty stack, which cancels the arrival.
                getSupportFragmentManager().popBackStack(null, 1);
                showFragment(pWorkflowFragment, false);
                break;
            case ALERT:
                // Only a DialogFragment is shown as an alert; any other fragment passed with ALERT
                // is ignored.
                if (pWorkflowFragment instanceof DialogFragment) {
                    DialogFragment alert = (DialogFragment) pWorkflowFragment;
                    alert.show(getSupportFragmentManager(), "");
                }
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        // Back is allowed only while ComponentHostState does not report this host as locked.
        return !ComponentHostState.isHostLocked(this);
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }

    @Override
    public void setHostTitle(String pTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Shows a plain text title by turning off the home icon and any custom view that would
        // otherwise take its place.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);

        setTitle(pTitle);
    }

    @Override
    public void setRefreshing(boolean pShouldRefresh) {
        //Empty
    }

    @Override
    public boolean isHostActive() {
        return false;
    }

    /**
     * Blends the theme's header background 20% toward the black color resource, so 80% of the
     * header color remains, and uses that one color for both the status bar and the action bar.
     */
    private void applyThemeColors(IPETheme pExecutionTheme) {
        int darkenedColor = getResources().getColor(R.color.wp_Black);

        int statusColor = ColorUtils.blendARGB(pExecutionTheme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR), darkenedColor, 0.2f);
        getWindow().setStatusBarColor(statusColor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(statusColor));
        }
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException webException) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent, neither the content view nor a fragment is set, and subclass fields
        // keep their defaults.
        if (intent == null) {
            return;
        }

        // Must come before the theming below, since subclasses return from getUserContext what
        // readIntent stored.
        readIntent(intent);

        setContentView(R.layout.wp_apt_arrival_setup_activity);

        if (getUserContext() != null && getUserContext().getOrganization() != null && getUserContext().getOrganization().getTheme() != null) {
            applyThemeColors(getUserContext().getOrganization().getTheme());
        }

        // After a recreation the fragment manager restores the existing fragments, so adding the
        // first fragment again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        showFragment(createFragment(), false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the first fragment is showing and Back will close the
        // activity, so the subclass is told of the cancellation first, then super handles the
        // press.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onCancelArrival();
        }
        super.onBackPressed();
    }

    @Override
    public void setProgressVisible(boolean pIsLoading) {
        ComponentHostState.setHostReady(this, pIsLoading);
    }

    @Override
    public void navigateWithTransitions(Fragment pWorkflowFragment, NavigationType pNavigationType, Pair<View, String>[] pSharedViews) {
        // No current need for fragment transaction animations
        navigateTo(pWorkflowFragment, pNavigationType);
    }
}
