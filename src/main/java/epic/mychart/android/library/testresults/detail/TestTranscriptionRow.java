/*
 * Lists each of the result's HTML transcriptions as its own row inside a multi-item container,
 * under a transcriptions title. The row appears whenever HTML transcriptions exist. Results with
 * only plain transcriptions are left to TestMoreDataRow.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestTranscription;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

/**
 * A row to display the Test's transcription(s) if it has any
 */
public class TestTranscriptionRow extends TestResultDetailSection<TestResultDetail> {

    public TestTranscriptionRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailMultipleItemContainerView section = new TestResultDetailMultipleItemContainerView(context);
        TestResultDetailItemRow row;
        // Only HTML transcriptions are read, and blank entries are skipped. Three entries with one
        // blank give two rows; an all-blank list leaves an empty container under the title.
        for (TestTranscription m : detail.getHtmlTranscriptions().getItems()) {
            String text = m.getText();
          if (!StringUtils.isBlank(text)) {
              row = new TestResultDetailItemRow(context);
              row.addBody(text, true);
              section.addItem(row);
          }
        }
        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_transcriptionstitle);
    }

    @Override
    public boolean isAvailable() {
        // Availability rests on the flag alone, not on whether any transcription text is
        // non-blank.
        return detail.hasHtmlTranscriptions();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
