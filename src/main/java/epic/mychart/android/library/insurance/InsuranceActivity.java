/*
 * Lists the user's insurance coverages as tappable cards, each opening CoverageDetailsActivity for
 * that coverage. showSignIn starts the coverage fetch, and a successful fetch stores the list.
 * With exactly one coverage, its ID card is fetched, the details screen opens with the card's HTML
 * and this activity finishes; otherwise loadContent builds the list or shows the no-coverages
 * message. prepareContent binds the views and applies the theme background. The list and card are
 * passed across recreation as an InsuranceState through getActivityData and handleRestoredData,
 * while the Bundle hooks save nothing.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.List;

/**
 * The Activity in which the user can view all of their Insurance coverages, view details about
 * each coverage and view their ID card for each coverage.
 */
public class InsuranceActivity extends TitledMyChartActivity {
    // True if the coverages were restored from retained activity data
    private boolean restored;

    private View rootView;

    private View containerView;

    private View loadingView;

    // True if the coverages have already been loaded
    private boolean coveragesLoaded;

    private TextView noCoveragesView;

    private LinearLayout coveragesList;

    private List<CoverageEntry> coverages;

    // The ID Card of the first coverage, loaded when the user has exactly one coverage
    private epic.mychart.android.library.insurance.IdCardResponse idCard;

    private boolean contentReady;

    /**
     * Each card is inflated against coveragesList without attaching (the false argument) and then
     * added explicitly; a click passes a null card, so the details screen fetches the card itself.
     */
    private void addCoverageRows() {
        LayoutInflater inflater = getLayoutInflater();
        for (final CoverageEntry coverage : coverages) {
            CardView coverageRow = (CardView)inflater.inflate(R.layout.wp_ins_coverage_row, coveragesList, false);

            TextView coverageName = coverageRow.findViewById(R.id.wp_coverageName);
            coverageName.setText(coverage.getDisplayName());

            TextView memberId = coverageRow.findViewById(R.id.wp_memberNumber);
            // The member id fills the format argument of the wp_insurance_memberId string.
            memberId.setText(String.format(getString(R.string.wp_insurance_memberId), coverage.getMemberId()));

            coverageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeUiUtil.animatePulse(v);
                    openCoverageDetails(coverage, null);
                }
            });

            coveragesList.addView(coverageRow);
        }
    }

    private void loadCoverages() {
        CoverageService.fetchCoverages(new CoverageService.CoveragesCallback() {
            @Override
            public void onError(ServerResponse serverResponse) {
                handleErrorResult(serverResponse, true);
            }

            @Override
            public void onSuccess(CoveragesResponse coveragesResponse) {
                // coveragesLoaded is set before branching, so isSessionRequired reports true on
                // both the single-coverage path and the list path.
                coverages = coveragesResponse.getCoverages();
                coveragesLoaded = true;

                // With one coverage the list is skipped entirely; with zero, or two or more,
                // loadContent runs, and zero shows noCoveragesView.
                if (coverages.size() == 1) {
                    openSingleCoverage();
                }
                else {
                    loadContent();
                }
            }
        });
    }

    private void openSingleCoverage() {
        // Reached only when coverages has exactly one entry, so index 0 is that coverage.
        CoverageService.fetchIdCard(coverages.get(0).getCoverageId(), new CoverageService.IdCardCallback() {
            @Override
            public void onError(ServerResponse serverResponse) {
                handleErrorResult(serverResponse, true);
            }

            @Override
            public void onSuccess(IdCardResponse idCardResponse) {
                idCard = idCardResponse;
                openCoverageDetails(coverages.get(0), idCard);
                // Finishing after starting the details screen removes this list from the back
                // stack, so Back from the details does not land on a list with a single row.
                finish();
            }
        });
    }

    private void openCoverageDetails(CoverageEntry coverage, IdCardResponse idCard) {
        Intent intent = new Intent(this, CoverageDetailsActivity.class);
        intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID", coverage.getCoverageId());
        // Without a card the extra is left out, so CoverageDetailsActivity reads null and its
        // fragment fetches the card by id.
        if (idCard != null) {
            intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD", idCard.getHtmlContent());
        }
        startActivity(intent);
    }

    @Override
    protected void loadContent() {
        loadingView.setVisibility(View.GONE);
        // The loading view is hidden in both branches; contentReady is set last, after any rows
        // are added, and it is the value hasSession reports.
        if (coverages.isEmpty()) {
            noCoveragesView.setVisibility(View.VISIBLE);
        }
        else {
            containerView.setVisibility(View.VISIBLE);

            addCoverageRows();
        }

        contentReady = true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_ins_insurance;
    }

    @Override
    protected void showSignIn() {
        loadCoverages();
    }

    @Override
    protected boolean hasSession() {
        return contentReady;
    }

    @Override
    protected boolean isSessionRequired() {
        // True after a successful fetch, or after the coverages came back as retained data.
        return coveragesLoaded || restored;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected Object getActivityData() {
        // Packs the current coverages and card, each possibly null if not loaded, as the retained
        // data read back in handleRestoredData.
        InsuranceState state = new InsuranceState();
        state.coverages = coverages;
        state.idCard = idCard;
        return state;
    }

    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.INSURANCE_LEGACY.getName(this));

        rootView = findViewById(R.id.wp_insuranceRoot);
        containerView = findViewById(R.id.wp_insurance_container);
        noCoveragesView = findViewById(R.id.wp_noCoveragesView);
        coveragesList = findViewById(R.id.wp_coveragesList);
        loadingView = findViewById(R.id.wp_loading_dialog);

        // With no theme, the views keep their layout backgrounds.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int backgroundColor = theme.getBrandedColor(this, 
                    IPETheme.BrandedColor.BACKGROUND_COLOR);
            rootView.setBackgroundColor(backgroundColor);
            containerView.setBackgroundColor(backgroundColor);
            loadingView.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        // A null means nothing was retained; restored is left unchanged, so the method returns
        // false unless an earlier call set it.
        if (data != null) {
            InsuranceState state = (InsuranceState)data;
            coverages = state.coverages;
            idCard = state.idCard;
            restored = true;
        }
        return restored;
    }

    /**
     * Plain holder for the retained data; the outer class can reach its private fields because the
     * class is nested inside it.
     */
    private class InsuranceState {
        private List<CoverageEntry> coverages;
        private epic.mychart.android.library.insurance.IdCardResponse idCard;
    }
}
