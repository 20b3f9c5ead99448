/*
 * Shows a PersonalizeFragment2 inside a titled activity that needs no session and uses a single
 * account. onSetupActivity either reuses the fragment already registered under its tag or creates
 * a new one. onAfterCreate then attaches it to the root container if it is not yet added, so
 * onSetupActivity must have run first. Back presses and logout both depend on the fragment's
 * unsaved-change state. Each change the fragment reports is merged into a set of changed patient
 * indexes, seeded from Session, and the whole set is returned as the activity result.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;

public class LegacyPersonalizeActivity extends TitledMyChartActivity implements PersonalizeFragment2.PersonalizeListener {
    /**
     * Seeded once when the activity object is built, so indexes already recorded in Session are
     * included in every result this activity sets. Because it is a set, a repeated index is kept
     * only once.
     */
    private HashSet<Integer> changedIndexes = new HashSet<>(Session.getChangedPatientIndexes());
    private PersonalizeFragment2 personalizeFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, LegacyPersonalizeActivity.class);
    }

    @Override
    protected boolean allowLogout() {
        // Logout is allowed only while the fragment exists, is attached and reports no unsaved
        // changes; a null or detached fragment blocks logout.
        return personalizeFragment != null &&
                personalizeFragment.isAdded() &&
                !personalizeFragment.hasUnsavedChanges();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_legacy_personalize_activity;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        //The personalizeFragment field is set in onSetupActivity, from the fragment tag if the fragment already exists
        if (!personalizeFragment.isAdded()) {
            //If it isn't attached yet, we need to add it ourselves
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // This is the same tag onSetupActivity looks up, so after recreation the existing
            // fragment is found and a second copy is not added.
            fragmentTransaction.add(R.id.wp_personalize_root, personalizeFragment, ".springboard.WPPersonalizeActivity#_personalizeFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected void onOptionsFallback() {
        // Warns about unsaved updates. The positive button logs out anyway, while the negative and
        // dismiss handlers do nothing, so the user stays on the screen.
        DialogHelper.createConfirmDialog(this, 0, R.string.wp_personalize_unsaved_updates_message, R.string.wp_titledmychartactivity_logout, R.string.wp_generic_goback, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                logout();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        return false;
    }

    @Override
    public void onPersonalizeChanged(HashSet<Integer> newChanges) {
        // The result carries the full accumulated set, not only newChanges. For example, an
        // existing {0} plus new {2, 0} gives {0, 2}. The result is reset on every change, so the
        // last call is what the caller receives.
        changedIndexes.addAll(newChanges);
        Intent data = new Intent();
        data.putIntegerArrayListExtra(".springboard.LegacyPersonalizeFragment#changedPtNdxs", new ArrayList<Integer>(changedIndexes));
        setResult(RESULT_OK, data);
    }

    @Override
    protected void prepareContent() {
        setTitle(getString(R.string.wp_personalize_title));
    }

    //The unsaved changes dialog is handled in the fragment, so we ask the fragment first and only
    // call the super's onBackPressed if it returns true
    @Override
    public void onBackPressed() {
        if (personalizeFragment != null && personalizeFragment.isAdded()) {
            // A false return keeps the activity open; the fragment then decides what happens next.
            boolean proceedBackPress = personalizeFragment.confirmDiscardChanges();

            if (proceedBackPress) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected boolean shouldDecorateTitle() {
        return false;
    }

    @Override
    protected boolean usesSingleAccount() {
        return true;
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        //Reuse the fragment already known to the fragment manager under its tag, otherwise create a new one
        if (personalizeFragment == null) {
            personalizeFragment = (PersonalizeFragment2)getSupportFragmentManager().findFragmentByTag(".springboard.WPPersonalizeActivity#_personalizeFragment");
        }
        if (personalizeFragment == null) {
            personalizeFragment = PersonalizeFragment2.newInstance();
        }
    }

    @Override
    protected void showSignIn() {

    }
}
