/*
 * Hosts the medications feature in one fragment slot tagged MED_ACTIVITY_FRAGMENT_TAG. At setup it
 * fills that slot with either a web view fragment for the "medslist" page or the native
 * MedicationsTabFragment. Static factories build the launch intent only when the session allows
 * access, adding refill extras that onSetupActivity turns into page parameters. A local broadcast
 * receiver, registered in onSetupActivity and unregistered in onDestroy, reloads the web page on
 * two community actions. As an IComponentHost it lets the hosted fragment lock navigation, expand
 * or collapse the app bar and finish itself; many other host callbacks are empty.
 */
package epic.mychart.android.library.medications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.RxRefillDueAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

public class MedicationsActivity extends TitledMyChartActivity implements IComponentHost {
    private ConstraintLayout constraintLayout;

    /**
     * Returns null when Session.hasAccessAt denies "MEDSREVIEW", so every caller must check for
     * null before starting the intent. The second argument goes straight to hasAccessAt;
     * createRefillIntent passes the alert's patient index.
     */
    public static Intent createIntentIfEnabled(Context context, int requestCode) {
        if (!Session.hasAccessAt("MEDSREVIEW", requestCode)) {
            return null;
        }
        return new Intent(context, MedicationsActivity.class);
    }

    /**
     * The prescription key is added only for an RxRefillDueAlert and only when proxy medications
     * may be shown. The mode is always set to "medslist", and a null from createIntentIfEnabled is
     * passed through.
     */
    public static Intent createRefillIntent(Context context, BaseAlert alert) {
        Intent refillIntent = createIntentIfEnabled(context, alert.getPatientIndex());
        if (refillIntent != null) {
            if (Session.canShowProxyMedications() && (alert instanceof RxRefillDueAlert)) {
                refillIntent.putExtra("MED_REFILL_RXID", ((RxRefillDueAlert) alert).getKey());
            }
            refillIntent.putExtra("MED_REFILL_MODE", "medslist");
        }
        return refillIntent;
    }

    /**
     * Overwrites the "medslist" mode set by createRefillIntent; for example, "medrefill" makes
     * onSetupActivity add the rx=1 parameter.
     */
    public static Intent createRefillIntentWithMode(Context context, BaseAlert alert, String mode) {
        Intent refillIntent = createRefillIntent(context, alert);
        if (refillIntent != null) {
            refillIntent.putExtra("MED_REFILL_MODE", mode);
        }
        return refillIntent;
    }

    /**
     * Both actions lead to the same page reload. A null action becomes "", which matches neither
     * action, so nothing happens.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent.getAction() == null) ? "" : intent.getAction();

            if ("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE".equals(action)) {
                refreshWebFragment();
            }

            if ("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE".equals(action)) {
                refreshWebFragment();
            }
        }
    };

    /**
     * Only a web view fragment is reloaded; the native tab fragment or an empty slot is left
     * alone.
     */
    private void refreshWebFragment() {
        //Refresh fragment if something new from the community happened
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        if(fragment instanceof MyChartWebViewFragment) {
            ((MyChartWebViewFragment) fragment).reloadPage();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Acts only when the requested state differs from the app bar's current state and
        // dismissOnBack is still false. The first such call sets dismissOnBack, unlocks navigation
        // and animates the bar, so every later call does nothing.
        if (appBarLayout != null && (visible != appBarExpanded) && !dismissOnBack) {
            dismissOnBack = true;
            setNavigationEnabled(true);
            appBarLayout.setExpanded(visible, true);
        }
    }

    @Override
    public void finishComponent(int fragmentId) {
        // Requests from any fragment other than the tagged one with the matching id are ignored.
        // Otherwise it pops a back stack entry if one exists, or clears the cached medications and
        // closes the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        if (fragment != null && fragment.getId() == fragmentId){
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                Session.clearMedications();
                finish();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_med_activity;
    }

    /**
     * Loads nothing here; the content comes from the fragment added in onSetupActivity.
     */
    @Override
    protected void loadContent() {
    }

    @Override
    protected void prepareContent() {
        this.setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));
        // The container that holds the feature fragment; onOffsetChanged adjusts its bottom
        // margin.
        constraintLayout = findViewById(R.id.wp_med_activity_constraint_layout);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");

        // The hosted fragment gets the first chance to consume the back press.
        if (fragment instanceof IComponentFragment && ((IComponentFragment)fragment).handleBackPressed()) {
            return;
        }

        // With no back stack entries the activity handles back normally and the cached medications
        // are cleared. Otherwise only the top entry is popped.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            Session.clearMedications();
        }
        else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        // The bottom margin is the bar's measured height plus verticalOffset, which is 0 when the
        // bar is expanded and negative as it collapses. For example, a 168 px bar scrolled by -100
        // leaves a 68 px margin.
        if (constraintLayout != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)
                constraintLayout.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0,
                                          appBarLayout.getMeasuredHeight() + verticalOffset);
            constraintLayout.requestLayout();
        }
    }

    @Override
    public void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The slot is checked by tag first, so a fragment restored after the activity is recreated
        // is reused instead of being added a second time.
        Fragment fragment = fragmentManager.findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");

        // With this flag, the list is shown as a web page, and only when the web app is
        // restricted (the mobile-optimized jump is available). Otherwise the native tabs are shown.
        if(Session.hasMoMedications() && Session.isWebAppRestricted()){
            // rxId is null when the intent carries no prescription key, yet it is still passed as
            // selectedPrescriptionIDs. A mode of "medrefill", matched ignoring case, also adds
            // rx=1.
            String mode = getIntent().getStringExtra("MED_REFILL_MODE");
            String rxId = getIntent().getStringExtra("MED_REFILL_RXID");
            ArrayList<Parameter> params = new ArrayList<>();
            params.add(new Parameter("selectedPrescriptionIDs", rxId));
            if("medrefill".equalsIgnoreCase(mode)){
                params.add(new Parameter("rx", "1"));
            }
            if (fragment instanceof MyChartWebViewFragment) {
                // do nothing - a web fragment is already loaded
            } else {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The patient context comes from the local user's patient access. If there is no
                // user context, no fragment is added and the slot stays empty.
                UserContext user = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
                PatientContext patient = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(Session.getLocalUserIndex()));
                if (user != null) {
                    // The page is "medslist" with the parameters built above, links go through
                    // MedicationsLinkManager, and no button is shown.
                    MyChartWebViewFragment f = MyChartWebViewFragment.newInstance(
                            new MyChartWebArgs(user, patient, "medslist", params),
                            new MedicationsLinkManager(),
                            null,
                            MyChartWebViewFragment.ButtonStyle.NONE);
                    ft.add(R.id.wp_med_activity_constraint_layout, f, "MED_ACTIVITY_FRAGMENT_TAG");
                    ft.commit();
                }
            }
        }
        else {
            // The native tabs are added only when a MedicationsTabFragment is not already in the
            // slot.
            if (!(fragment instanceof MedicationsTabFragment)) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                MedicationsTabFragment f = MedicationsTabFragment.newInstance();
                ft.add(R.id.wp_med_activity_constraint_layout, f, "MED_ACTIVITY_FRAGMENT_TAG");
                ft.commit();
            }
        }

        // The receiver is registered on every setup for both community actions; onDestroy
        // unregisters it.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        myFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, myFilter);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the superclass tears down, so no broadcast reaches a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * No activity data is kept for restoration, and handleRestoredData declines anything it is
     * given.
     */
    @Override
    protected Object getActivityData() {
        return null;
    }
    @Override
    protected boolean hasSession() {
        return false;
    }
    /**
     * The host is locked when the argument is false. canGoBack reports the opposite of that lock,
     * so setNavigationEnabled(true) makes canGoBack return true.
     */
    @Override
    public void setNavigationEnabled(boolean isWebAuthOff) {
        com.brivitra.patientengagement.core.component.ComponentHostState.setHostLocked(this, !isWebAuthOff);
    }
    @Override
    public void setRefreshing(boolean refreshing) {

    }
    @Override
    public void setHostTitle(String title) {

    }
    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }
    @Override
    protected void saveState(Bundle outState) {

    }
    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }
    /**
     * Returning false leaves service errors to be handled by whoever called this host.
     */
    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return false;
    }
    @Override
    public void showSignIn() {

    }
    /**
     * As with handleServiceError, failures are not handled by this host.
     */
    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException exception) {
        return false;
    }
    /**
     * The host stays active until the activity starts finishing.
     */
    @Override
    public boolean isHostActive() {
        return !isFinishing();
    }

    @Override
    public boolean canGoBack() {
        // Back navigation is allowed only while the host is unlocked; setNavigationEnabled and
        // resetNavigation change that lock.
        return !com.brivitra.patientengagement.core.component.ComponentHostState.isHostLocked(this);
    }
    @Override
    public void resetNavigation() {
        com.brivitra.patientengagement.core.component.ComponentHostState.resetHostState(this);
    }

    /**
     * Does nothing, so a component hosted here cannot push another fragment through the host;
     * navigateWithTransitions does the same.
     */
    @Override
    public void navigateTo(Fragment component, NavigationType navigationType) {

    }

    @Override
    public void navigateWithTransitions(Fragment component, NavigationType navigationType, Pair<View, String>[] transitionElements) {

    }
}
