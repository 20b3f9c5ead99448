/*
 * Shows the result's plain narrative text under a narrative title. It is hidden when an HTML
 * narrative impression is present or the narrative is blank.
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
 * TestDetailRow that displays a test result's narrative
 */
public class TestNarrativeRow extends TestResultDetailSection<TestResultDetail> {

    public TestNarrativeRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        section.addBodyText(detail.getNarrative());
        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_narrativetitle);
    }

    @Override
    public boolean isAvailable() {
        // A non-blank HTML narrative impression hides this row, the same check TestImpressionRow
        // makes. So plain narrative appears only for results without that HTML content.
        if (!StringUtils.isBlank(detail.getHtmlNarrativeImpression())) {
            return false;
        }
        return !StringUtils.isBlank(detail.getNarrative());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
