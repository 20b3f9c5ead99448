package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.HashMap;

/**
 * An Activity that hosts the Google Fit connections page, which displays linked data
 * and allows syncing.
 */
public class GoogleFitLinksActivity extends TitledMyChartActivity {

    private static final String EXTRA = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#";
    private static final String KEY_GOOGLE_FIT_INFO = EXTRA + "KEY_GOOGLE_FIT_INFO";
    private static final String KEY_GOOGLE_FIT_ROW_NAME = EXTRA + "KEY_GOOGLE_FIT_ROW_NAME";
    private static final String KEY_GOOGLE_FIT_DECIMALS = EXTRA + "KEY_GOOGLE_FIT_DECIMALS";
    private static final String KEY_GOOGLE_FIT_WEIGHT_UNIT = EXTRA + "KEY_GOOGLE_FIT_WEIGHT_UNIT";
    private static final String KEY_GOOGLE_FIT_TRY_SIGN_IN = EXTRA + "KEY_GOOGLE_FIT_TRY_SIGN_IN";

    private GoogleFitInfo googleFitInfo;
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;
    private boolean trySignIn;

    private GoogleFitLinksFragment fragment;
    private GoogleFitJobScheduler backHandler;

    /**
     * Creates an intent that moves to this activity if given the Google Fit info.
     * @param packageContext the context used
     * @param googleFitInfo the info containing the link and display information
     * @param rowNames a map of the display names of the rows identified by their ids
     * @param decimals a map of the number of decimals to show for certain flowsheet rows
     * @param weightUnits a map of each unit of weight by the id of the row name for weight
     * @param trySignIn whether or not we launched the activity with intent to initiate the sign-in flow
     *                  immediately
     * @return an intent that can be launched
     */
    public static Intent createIntent(Context packageContext, GoogleFitInfo googleFitInfo,
                                      HashMap<Integer, String> rowNames, HashMap<Integer, Integer> decimals,
                                      HashMap<Integer, String> weightUnits, boolean trySignIn) {
        Intent intent = new Intent(packageContext, GoogleFitLinksActivity.class);
        // Without info, no extras are added, so the activity gets null maps and trySignIn stays
        // false.
        if(googleFitInfo != null) {
            intent.putExtra(KEY_GOOGLE_FIT_INFO, googleFitInfo);
            intent.putExtra(KEY_GOOGLE_FIT_ROW_NAME, rowNames);
            intent.putExtra(KEY_GOOGLE_FIT_DECIMALS, decimals);
            intent.putExtra(KEY_GOOGLE_FIT_WEIGHT_UNIT, weightUnits);
            intent.putExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
        }
        return intent;
    }

    //region Activity overrides

    @Override
    protected void loadContent() { }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void prepareContent() {
        setTitle(R.string.wp_manage_connections_title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in the container, as after recreation, is reused rather than
        // replaced.
        fragment = (GoogleFitLinksFragment)fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (fragment == null) {
            fragment = GoogleFitLinksFragment.newInstance(
                    googleFitInfo,
                    rowNames,
                    decimals,
                    weightUnits,
                    trySignIn);
        }
        // Only adds the fragment if it is not already attached, so it is never added twice.
        if (!fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.wp_general_fragment_container, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    //endregion

    @Override
    protected boolean hasSession() { return false; }

    @Override
    protected boolean isSessionRequired() { return false; }

    @Override
    protected void showSignIn() {}

    @Override
    protected void saveState(Bundle out) {}

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle inState) {}

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }

    @Override
    public void onBackPressed() {
        backHandler = new GoogleFitJobScheduler(this);
        // If linking succeeded for the current account, back starts a sync instead of leaving;
        // otherwise the normal back behavior runs.
        if (fragment != null && fragment.isAdded() && backHandler.matchesCurrentAccount()
                && fragment.isLinkedSuccessfully()) {
            fragment.startSync(true);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read after super.onCreate; prepareContent relies on these fields when it
        // builds the fragment.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        googleFitInfo = intent.getParcelableExtra(KEY_GOOGLE_FIT_INFO);
        rowNames = (HashMap<Integer, String>) intent.getSerializableExtra(KEY_GOOGLE_FIT_ROW_NAME);
        decimals = (HashMap<Integer, Integer>) intent.getSerializableExtra(KEY_GOOGLE_FIT_DECIMALS);
        weightUnits = (HashMap<Integer, String>) intent.getSerializableExtra(
                KEY_GOOGLE_FIT_WEIGHT_UNIT);
        trySignIn = intent.getBooleanExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, false);
    }
}
