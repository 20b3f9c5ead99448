/*
 * Builds a vertical stack of text views: title, value, any views a subclass adds, reference range
 * and comments. bind fills them from a TestComponent and hides the optional lines that have
 * nothing to show. Subclasses insert their views through addExtraViews, which runs during
 * construction.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultHelper;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * A test component shown as text: name and unit, value, reference range and comments.
 */
public class TestResultDetailItemPlainComponent extends LinearLayout {

    /**
     * These are protected so subclasses can reach and restyle the text views.
     */
    protected TextView titleText;
    protected TextView valueText;
    protected TextView rangeText;
    protected TextView commentsText;

    public TestResultDetailItemPlainComponent(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemPlainComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(margin, margin, margin, margin);
        titleText = addText(R.style.WP_Text_Body);
        valueText = addText(R.style.WP_Text_TestResultValue);
        // This runs from the constructor, before a subclass's constructor body and field
        // initializers. An override must not depend on subclass state set there.
        addExtraViews();
        rangeText = addText(R.style.WP_Text_Subhead_Secondary);
        // The order of the addText calls fixes the vertical order of the lines.
        commentsText = addText(R.style.WP_Text_Body);
    }

    /**
     * Where subclasses add their views between the value and the range.
     */
    protected void addExtraViews() {
    }

    private TextView addText(int style) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), style);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    public void bind(TestComponent component) {
        Context context = getContext();
        titleText.setText(TestResultHelper.formatComponentTitle(context, component));
        CharSequence value = TestResultHelper.getComponentValueText(context, component);
        valueText.setText(value);
        // The value line is hidden only when the helper returns null. The range and comment lines
        // are hidden whenever StringUtilities.isEmpty reports their text empty.
        valueText.setVisibility(value == null ? GONE : VISIBLE);
        String range = component.getReferenceRangeText(context);
        rangeText.setText(range);
        rangeText.setVisibility(StringUtilities.isEmpty(range) ? GONE : VISIBLE);
        String comments = component.getComponentComments();
        commentsText.setText(comments);
        commentsText.setVisibility(StringUtilities.isEmpty(comments) ? GONE : VISIBLE);
        // One content description for the whole component lets accessibility services read it as a
        // single item.
        setContentDescription(TestResultHelper.getComponentAccessibilityText(context, component));
    }
}
