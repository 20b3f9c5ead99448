/*
 * Drives the springboard through the base activity's session hooks. prepareContent adds a
 * FeatureLoadingFragment without a container and, when there are two or more patient accesses, a
 * patient bar. When the features arrive, onFeaturesReady sets featuresLoaded and calls
 * loadContent, which shows the current patient's PatientFragment and launches any deep link.
 * Patient bar taps and account selections first move the session's local user index and then show
 * that patient. The loaded feature list reaches the patient page through getActivities.
 */
package epic.mychart.android.library.springboard;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * The home screen (springboard) when the home page component is not used: the bar of the
 * patients the user can see, and the current patient's page (its feature buttons, care team,
 * goals). The organization's feature list is loaded once by a FeatureLoadingFragment.
 */
public class MainActivity extends PostLoginMyChartActivity implements FeatureLoadingFragment.FeatureLoadingListener,
        PatientBarFragment.PatientSelectionListener, PatientActivitiesFragment.ActivitiesProvider,
        SpringboardAlertFragment.OnAlertActionListener {

    /**
     * Fragments found by these tags survive activity recreation, so prepareContent can tell
     * whether they still need adding.
     */
    private static final String TAG_FEATURES = "epic.mychart.android.library.springboard.MainActivity.FEATURES";
    private static final String TAG_PATIENT_BAR = "epic.mychart.android.library.springboard.MainActivity.PATIENT_BAR";
    private static final String TAG_PATIENT = "epic.mychart.android.library.springboard.MainActivity.PATIENT";

    /**
     * Starts as an empty list so getActivities never returns null before loading finishes.
     * onFeaturesReady replaces it as a whole.
     */
    private List<? extends PatientSpringboardItem> features = new ArrayList<>();
    /**
     * Becomes true on the first onFeaturesReady and stays true. It keeps loadContent from running
     * twice and is what isSessionRequired reports.
     */
    private boolean featuresLoaded;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_springboard_main_activity;
    }

    @Override
    protected void prepareContent() {
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the loader under its tag, so
        // this check stops a second loader from being added.
        if (fm.findFragmentByTag(TAG_FEATURES) == null) {
            fm.beginTransaction().add(FeatureLoadingFragment.newInstance(), TAG_FEATURES).commit();
        }
        // With a single patient access no bar is added.
        if (fm.findFragmentByTag(TAG_PATIENT_BAR) == null && Session.getPatientAccessCount() > 1) {
            fm.beginTransaction().replace(R.id.wp_springboard_patient_bar_frame, PatientBarFragment.newInstance(), TAG_PATIENT_BAR).commit();
        }
    }

    /** The feature list is the data of the home screen. */
    @Override
    protected boolean isSessionRequired() {
        return featuresLoaded;
    }

    /** Whether the current patient's page is shown. */
    @Override
    protected boolean hasSession() {
        return getSupportFragmentManager().findFragmentByTag(TAG_PATIENT) != null;
    }

    @Override
    protected void showSignIn() {
        // The FeatureLoadingFragment loads the features and calls onFeaturesReady.
    }

    @Override
    protected void loadContent() {
        // showPatient does nothing when there is no current patient access.
        showPatient(Session.getCurrentPatientAccess());
        String deepLink = getIntent().getStringExtra(DeepLinkManager.EXTRA_DEEP_LINK_URL);
        if (deepLink != null) {
            // The extra is removed before launching, so a later loadContent on the same intent
            // does not open the link again.
            getIntent().removeExtra(DeepLinkManager.EXTRA_DEEP_LINK_URL);
            DeepLinkManager.launchUrl(this, deepLink);
        } else if (DeepLinkManager.isDeepLinkAvailable()) {
            // A pending deep link is used only when the intent carried none of its own.
            DeepLinkManager.launchPendingDeepLink(this, true);
        }
    }

    private void showPatient(@Nullable PatientAccess patient) {
        // A finishing activity gets no new fragment transaction.
        if (patient == null || isFinishing()) {
            return;
        }
        setTitle(patient.getNickname());
        Fragment fragment = PatientFragment.newInstance(patient);
        // commitAllowingStateLoss lets the replace go through even after the activity state was
        // saved, where commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wp_springboard_patient_frame, fragment, TAG_PATIENT)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent, as in loadContent, reads it instead of
        // the launch intent.
        setIntent(intent);
        String deepLink = intent.getStringExtra(DeepLinkManager.EXTRA_DEEP_LINK_URL);
        if (deepLink != null) {
            intent.removeExtra(DeepLinkManager.EXTRA_DEEP_LINK_URL);
            DeepLinkManager.launchUrl(this, deepLink);
        }
    }

    // region listeners

    @Override
    public void onFeaturesReady(List<? extends PatientSpringboardItem> features) {
        // A null list is stored as an empty list. A repeat call still updates the list but does
        // not reload the page.
        this.features = features == null ? new ArrayList<PatientSpringboardItem>() : features;
        // told twice when there are no images to load: the patient's page is shown once
        if (!featuresLoaded) {
            featuresLoaded = true;
            loadContent();
        }
    }

    @Override
    public List<? extends PatientSpringboardItem> getActivities() {
        return features;
    }

    @Override
    public void onPatientSelected(List<PatientAccess> patients, int index) {
        // An out-of-range index or a null list is ignored.
        if (patients == null || index < 0 || index >= patients.size()) {
            return;
        }
        PatientAccess patient = patients.get(index);
        // A negative index means the session does not hold this patient. The index is then left as
        // it is, but the patient is still shown.
        int localIndex = Session.indexOfPatient(patient);
        if (localIndex >= 0 && localIndex != Session.getLocalUserIndex()) {
            Session.setLocalUserIndex(this, localIndex);
        }
        showPatient(patient);
    }

    @Override
    public void selectAccount(int localUserIndex) {
        // An invalid index leaves the session unchanged. showPatient then ignores a null patient
        // access.
        if (Session.isValidIndex(localUserIndex) && localUserIndex != Session.getLocalUserIndex()) {
            Session.setLocalUserIndex(this, localUserIndex);
        }
        showPatient(Session.getPatientAccess(localUserIndex));
    }

    // endregion
}
