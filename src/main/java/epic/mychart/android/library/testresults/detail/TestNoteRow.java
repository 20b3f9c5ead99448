/*
 * Shows the result's note text under a note title, and appears only when the note is not blank.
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
 * TestDetailRow that displays a test result's note
 */
public class TestNoteRow extends TestResultDetailSection<TestResultDetail> {

    public TestNoteRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        section.addBodyText(detail.getResultNote());
        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_notetitle);
    }

    @Override
    public boolean isAvailable() {
        // createContentView adds this same note as body text, so the row appears only when there
        // is a note to show.
        return !StringUtils.isBlank(detail.getResultNote());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
