/*
 * Vertical LinearLayout that stacks views passed to addItem, each full width with wrap-content
 * height and an 8 dp top margin on every item after the first.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.utilities.ThemeUiUtil;

public class TestResultDetailMultipleItemContainerView extends LinearLayout {

    public TestResultDetailMultipleItemContainerView(Context context) {
        super(context);

        initOrientation();
    }

    public TestResultDetailMultipleItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initOrientation();
    }

    private void initOrientation() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Adds the given view to this view, spaced from any earlier item
     */
    public void addItem(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // The first child gets no margin, so space appears only between items. The 8 dp are
        // converted to pixels for the device density.
        if (getChildCount() != 0) {
            params.topMargin = (int)ThemeUiUtil.dpToPx(getContext(), 8.0F);
        }

        addView(view, params);
    }
}
