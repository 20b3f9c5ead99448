/*
 * Builds the comments section by walking the detail's comments and skipping blank ones. A comment
 * that ImageLoader2.canLoad accepts becomes a spoken-comment view bound to the whole comment; any
 * other becomes a plain text row with a footer giving when it was viewed. createContentView reads
 * getComments() without a null check, so it expects to run only when isAvailable holds.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailItemSpoken;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Contains the logic for presenting a comment or spoken comments on a test result detail. If the comment can be
 * presented as a spoken comment, the comment will be presented using the appropriate spoken comment view.
 */
public class CommentSection extends TestResultDetailSection<TestResultDetail> {

    public CommentSection(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_commenttitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailMultipleItemContainerView container = new TestResultDetailMultipleItemContainerView(context);
        for (TestComment comment : detail.getComments().getItems()) {
            String text = comment.getText();
            //Skip comments that are blank
            if (StringUtils.isBlank(text)) {
                continue;
            }
            // A spoken view gets no footer here, so the viewed date appears only on text rows.
            if (ImageLoader2.canLoad(comment)) {
                TestResultDetailItemSpoken spokenCommentView = new TestResultDetailItemSpoken(context);
                spokenCommentView.bind(comment);
                container.addItem(spokenCommentView);
            }
            else{
                TestResultDetailItemRow commentRow = new TestResultDetailItemRow(context);
                // This stays null when there is no viewed date, and the row then gets a null
                // footer.
                String footerText = null;
                if (comment.getViewedDate() != null) {
                    String date = DateUtil.formatDate(context, comment.getViewedDate());
                    String time = DateUtil.formatDateOfType(context, comment.getViewedDate(), DateUtil.DateFormatType.TIME);
                    // The date and time are both taken from the same viewed date and filled into
                    // the resource in that order.
                    footerText = StringUtilities.getStringRtl(context, R.string.wp_testdetail_commmentviewed, date, time);
                }
                // false marks the body as plain text, unlike HTML addenda.
                commentRow.addBodyWithFooter(text, false, footerText);
                container.addItem(commentRow);
            }
        }
        return container;
    }

    @Override
    public boolean isAvailable() {
        // This applies the same blank rule as createContentView, and every non-blank comment adds
        // one item, so a true result means the container gets at least one item. For example,
        // comments "", " " and "Normal" break out on the third with true.
        boolean available = false;
        if (detail.getComments() != null && detail.getComments().hasItems()) {
            for (TestComment comment : detail.getComments().getItems()) {
                //Skip comments that are blank
                if (!StringUtils.isBlank(comment.getText())) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
