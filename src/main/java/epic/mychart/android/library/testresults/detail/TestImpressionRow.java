/*
 * Shows the result's plain impression text under an impression title. It appears only when there
 * is no HTML narrative impression and the plain impression is not blank.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * TestDetailRow that displays the Test Impression
 */
public class TestImpressionRow extends TestResultDetailSection<TestResultDetail> {

    public TestImpressionRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        section.addBodyText(detail.getImpression());
        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_impressiontitle);
    }

    @Override
    public boolean isAvailable() {
        // A non-blank HTML narrative impression hides this row even when plain impression text
        // exists. TestNarrativeRow applies the same check.
        if (!StringUtils.isBlank(detail.getHtmlNarrativeImpression())) {
            return false;
        }
        return !StringUtils.isBlank(detail.getImpression());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
