/*
 * Shows a centered "no information" message. Its data is an Integer count rather than a test
 * result, and the row appears only when that count is zero.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * TestDetailRow that displays a message telling the user that the test has no information
 */
public class TestNoInfoRow extends TestResultDetailSection<Integer> {

    public TestNoInfoRow(Integer count) {
        super(count);
    }

    @Override
    protected View createContentView(Context context) {
        TextView textView = new TextView(context);
        // Full width with wrapped height, so the centered gravity places the text across the whole
        // row.
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        textView.setText(context.getText(R.string.wp_testdetail_no_information));
        // accessibility
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return textView;
    }

    @Override
    public boolean isAvailable() {
        // The count is unboxed and compared: 0 shows the message, while any other value, such as
        // 3, hides it.
        return detail == 0;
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
