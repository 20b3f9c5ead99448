package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * A row of a test result detail section. Child 0 is the row's own container: every body, column
 * and item goes into it, so callers can colour or turn the whole row with it.
 */
public class TestResultDetailItemRow extends LinearLayout {

    private LinearLayout container;

    public TestResultDetailItemRow(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        container = new LinearLayout(getContext());
        container.setOrientation(VERTICAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        container.setPadding(margin, margin, margin, margin);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lays the row's content out side by side instead of one under the other.
     */
    public void makeHorizontal() {
        // Call this before adding any bodies. addBody picks its layout params from the orientation
        // at the time each body is added.
        container.setOrientation(HORIZONTAL);
    }

    /**
     * Adds a view that keeps its own width (an icon beside the text of a horizontal row).
     */
    public void addColumn(View view) {
        container.addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds plain body text.
     */
    public void addBodyText(String text) {
        addBody(text, false);
    }

    /**
     * Adds body text, shown as HTML when isHtml is true.
     */
    public void addBody(String text, boolean isHtml) {
        if (isHtml) {
            InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
            // HTML bodies always fill the width, whatever the orientation.
            container.addView(webViewContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            webViewContainer.loadHtml(text);
        } else {
            TextView body = createText(text, R.style.WP_Text_Body);
            // Width 0 with weight 1 lets the text take the space left beside fixed-width columns
            // in a horizontal row. In a vertical container, weight would share height and the zero
            // width would hide the text, so the params are replaced below.
            container.addView(body, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            if (container.getOrientation() == VERTICAL) {
                body.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adds body text with a secondary footer line under it; no footer is shown when it is empty.
     */
    public void addBodyWithFooter(String text, boolean isHtml, String footer) {
        // Same as addComponentRow with no header.
        addComponentRow(text, isHtml, null, footer);
    }

    /**
     * Adds an optional header line, the body text (HTML when isHtml is true) and an optional
     * footer line.
     */
    public void addComponentRow(String text, boolean isHtml, String header, String footer) {
        // An empty header adds no view, so no gap is left above the body.
        if (!StringUtilities.isEmpty(header)) {
            container.addView(createText(header, R.style.WP_Text_Subhead_Secondary),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addBody(text, isHtml);
        if (!StringUtilities.isEmpty(footer)) {
            TextView footerView = createText(footer, R.style.WP_Text_Subhead_Secondary);
            // 8dp of space between the body and the footer.
            footerView.setPadding(0, (int) ThemeUiUtil.dpToPx(getContext(), 8.0F), 0, 0);
            container.addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Adds a view that fills the row's width (a scan image row, a link).
     */
    public void addToRow(View view) {
        // In a horizontal row, a full-width view takes all the width it is given.
        container.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView createText(String text, int style) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), style);
        textView.setText(text);
        return textView;
    }
}
