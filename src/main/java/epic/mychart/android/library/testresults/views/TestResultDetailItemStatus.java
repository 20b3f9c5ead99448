/*
 * A centred, padded TextView in the secondary subhead style that shows whatever status text
 * setStatus is given.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * The status line at the foot of a test result detail (for example "Final result").
 */
public class TestResultDetailItemStatus extends TextView {

    public TestResultDetailItemStatus(Context context) {
        super(context);
        init();
    }

    public TestResultDetailItemStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors share init, so the style, gravity and padding apply whether the view is
     * built in code or inflated.
     */
    private void init() {
        setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(margin, margin, margin, margin);
    }

    public void setStatus(String status) {
        setText(status);
    }
}
