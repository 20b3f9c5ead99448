package epic.mychart.android.library.insurance;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The adapter for a viewpager containing the Id Card for an insurance coverage
 */
public class CoveragePagerAdapter extends FragmentStatePagerAdapter {
    // The coverageId of the coverage to display
    private final String coverageId;
    // The HTML contents to render for the idCard
    private final String htmlContent;

    public CoveragePagerAdapter(FragmentManager fragmentManager, String coverageId, String htmlContent) {
        super(fragmentManager);
        this.coverageId = coverageId;
        this.htmlContent = htmlContent;
    }
    @Override
    public Fragment getItem(int i) {
       // The same coverage and HTML are used for every position.
       return CoverageIdCardFragment.newInstance(coverageId, htmlContent);
    }

    @Override
    public int getCount() {
        // Always one page: the ID card for the single coverage.
        return 1;
    }
}
