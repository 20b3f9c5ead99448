/*
 * Builds the addenda section of a test result detail: one row per non-blank addendum, with a
 * footer naming who signed it and when, where known. When the detail reports HTML addenda, that
 * list is used and rendered as HTML; otherwise the plain addenda list is used as text. The base
 * class getView calls createContentView once, caches the result and, because hasHeader is true,
 * places a header titled by getTitle above the container.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultAddenda;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Handles the logic for presenting HTML or plain text addenda on a test result detail. This will use either HtmlAddenda or
 * Addenda as a data source depending on which one is present.
 */
public class AddendaSection extends TestResultDetailSection<TestResultDetail> {

    public AddendaSection(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_addendatitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailMultipleItemContainerView container = new TestResultDetailMultipleItemContainerView(context);
        // isHtml picks the source list and also tells every row how to render its text, so the two
        // stay in step; if both lists exist, the plain one is ignored.
        boolean isHtml = detail.hasHtmlAddenda();
        for (TestResultAddenda addenda : (isHtml ? detail.getHtmlAddenda() : detail.getAddenda()).getItems()) {
            String text = addenda.getText();
            //Skip addenda that are blank
            if (StringUtils.isBlank(text)) {
                // A blank addendum adds no row, and isAvailable does not look at item text, so a
                // list of only blank items gives a shown section with an empty container.
                continue;
            }
            StringBuilder footerText = new StringBuilder();
            if (!StringUtilities.isEmpty(addenda.getName())) {
                String addendumSignedByName = context.getString(R.string.wp_testdetail_addendumsignedby, addenda.getName());
                footerText.append(addendumSignedByName);
            }
            if (addenda.getDateTime() != null) {
                String date = DateUtil.formatDate(context, addenda.getDateTime());
                String time = DateUtil.formatDateOfType(context, addenda.getDateTime(), DateUtil.DateFormatType.TIME);
                String addendumSignedOn = context.getString(R.string.wp_testdetail_addendumsigneddatetime, date, time);
                // The newline goes in only after an existing signer line, so the footer is either
                // one line or "signed by" then "signed on", never with a leading newline.
                if (footerText.length() > 0) {
                    footerText.append("\n");
                }
                footerText.append(addendumSignedOn);
            }
            TestResultDetailItemRow addendumRow = new TestResultDetailItemRow(context);
            // The footer argument is non-null only when at least one line was appended; with no
            // name and no date, the row gets null rather than an empty string.
            if (footerText.length() > 0) {
                addendumRow.addComponentRow(text, isHtml, null, footerText.toString());
            } else {
                //If the footer text is empty, ensure a null value is passed instead
                addendumRow.addComponentRow(text, isHtml, null, null);
            }
            container.addItem(addendumRow);
        }
        return container;
    }

    @Override
    public boolean isAvailable() {
        // The section shows whenever either list is present, even if its items would all be
        // skipped as blank.
        return detail.hasHtmlAddenda() || detail.hasAddenda();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
