/*
 * Shows a fixed localized "more data" message under its own title. Only whether the row appears
 * depends on the result; the text it shows never does.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * TestDetailRow that displays a "more data" message if needed
 */
public class TestMoreDataRow extends TestResultDetailSection<TestResultDetail> {

    public TestMoreDataRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        section.addBodyText(context.getString(R.string.wp_testdetail_moredata));
        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_moredatatitle);
    }

    @Override
    public boolean isAvailable() {
        // Shown in three cases: plain transcriptions exist without HTML ones (TestTranscriptionRow
        // renders only HTML ones), the result is an ECG, or the result is flagged as having scans
        // but its scan list is null or empty. Example: a non-ECG result with hasScans true, two
        // scan items and no transcriptions is hidden.
        return (detail.hasTranscriptions() && !detail.hasHtmlTranscriptions())
                || !(!detail.isEcg()
                && (!detail.hasScans() || (detail.getScans() != null && !detail.getScans().getItems().isEmpty())));
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
