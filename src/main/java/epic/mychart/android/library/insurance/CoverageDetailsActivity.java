/*
 * Shows one insurance coverage's ID card in a single-page ViewPager, using the coverage id and,
 * when present, the card's HTML from the launching Intent. showSignIn reads both extras and calls
 * loadContent, which attaches a CoveragePagerAdapter and sets the flag that hasSession reports.
 * The coverage id is kept in the saved Bundle, while the HTML is carried as retained activity data
 * through getActivityData and handleRestoredData. When that HTML comes back, the fragment can
 * render it without fetching the card again.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * This class represents the Activity that is responsible for displaying the key
 * coverage details.
 */
public class CoverageDetailsActivity extends TitledMyChartActivity {
    // True if the view pager containing the coverage details/ID card has been set up
    private boolean pagerLoaded;

    // The id of the coverage being displayed
    private String coverageId;

    private String coverageIdCard;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_ins_coverage_details;
    }

    @Override
    protected void showSignIn() {
        Intent intent = getIntent();
        coverageId = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID");

        // May be null when the launcher had no card yet; the fragment then fetches the card itself
        // by coverageId.
        coverageIdCard = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD");

        loadContent();
    }

    @Override
    protected void loadContent() {
        CoveragePagerAdapter adapter = new CoveragePagerAdapter(getSupportFragmentManager(), coverageId, coverageIdCard);
        ViewPager pager = findViewById(R.id.wp_coverageDetailsPager);
        pager.setAdapter(adapter);

        // Set only after the adapter is attached, so hasSession stays false until the pager
        // exists.
        pagerLoaded = true;
    }

    @Override
    protected boolean hasSession() {
        return pagerLoaded;
    }

    @Override
    protected boolean isSessionRequired() {
        // True only once a coverage id is known, either from the Intent or from the saved Bundle.
        return coverageId != null;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        savedInstanceState.putString("coverageId", coverageId);
    }

    @Override
    protected Object getActivityData() {
        return coverageIdCard;
    }

    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.INSURANCE_LEGACY.getName(this));
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        coverageId = savedInstanceState.getString("coverageId");
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        boolean loadedActivityData = false;
        if (data != null) {
            coverageIdCard = (String)data;
            loadedActivityData = true;
        }
        // Returns true only when retained HTML was handed back; a null leaves coverageIdCard as it
        // was.
        return loadedActivityData;
    }
}
