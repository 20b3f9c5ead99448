/*
 * Shows the result's status text in a dedicated status view, with no title or header, and only
 * when the status is not blank. This row is built without a listener.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.views.TestResultDetailItemStatus;

/**
 * TestDetailRow that displays a test's status information
 */
public class TestStatusRow extends TestResultDetailSection<TestResultDetail> {

    public TestStatusRow(TestResultDetail detail) {
        super(detail);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemStatus section = new TestResultDetailItemStatus(context);
        section.setStatus(detail.getStatus());
        return section;
    }

    @Override
    public boolean isAvailable() {
        // setStatus receives this same status string, so the view is given a status only when this
        // check passes.
        return !StringUtils.isBlank(detail.getStatus());
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

}
