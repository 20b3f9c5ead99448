/*
 * Builds a vertical row with a styled header created once. setHeaderAndComment appends under it
 * either an InlineWebViewContainer loaded with the comment as HTML or a plain body TextView.
 * setHeader is the plain-text shortcut to the same method.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * A row under an HTML component: a header (Reference range, Comments) with its text, which may be
 * HTML.
 */
public class TestResultDetailItemHtmlComponentRow extends LinearLayout {

    /**
     * The only child created up front. Body views are appended after it.
     */
    private TextView headerText;

    public TestResultDetailItemHtmlComponentRow(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemHtmlComponentRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        // There is no top padding, so the row sits directly under the component above it.
        setPadding(margin, 0, margin, margin);
        headerText = new TextView(getContext());
        headerText.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        addView(headerText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows a header with plain text under it.
     */
    public void setHeader(String header, String text) {
        setHeaderAndComment(header, text, false);
    }

    /**
     * Shows a header with the comment under it, as HTML when isHtml is true.
     */
    public void setHeaderAndComment(String header, String comment, boolean isHtml) {
        // The header text is replaced on each call, but each call also appends a new body view.
        // Two calls therefore give one header over two bodies.
        headerText.setText(header);
        if (isHtml) {
            InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
            // The web view container is added to the layout first and then given the HTML.
            addView(webViewContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            webViewContainer.loadHtml(comment);
        } else {
            TextView body = new TextView(getContext());
            body.setTextAppearance(getContext(), R.style.WP_Text_Body);
            body.setText(comment);
            addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
