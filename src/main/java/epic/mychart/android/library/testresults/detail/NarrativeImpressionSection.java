/*
 * Shows the detail's HTML narrative impression as a single HTML row under a header titled from a
 * string resource, and only when that HTML is not blank.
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
 * Handles the logic for presenting the Narrative Impression HTML on a test result detail.
 */
public class NarrativeImpressionSection extends TestResultDetailSection<TestResultDetail> {

    public NarrativeImpressionSection(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_htmlnarrativeimpressiontitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // true makes the row render the body as HTML; no footer is added.
        row.addBody(detail.getHtmlNarrativeImpression(), true);
        return row;
    }

    @Override
    public boolean isAvailable() {
        // This reads the same getter the content view uses, so a shown section never has a blank
        // body.
        return !StringUtils.isBlank(detail.getHtmlNarrativeImpression());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
