/*
 * Builds a padded vertical layout that holds one full-width message button. The button takes the
 * theme's link colour when a theme is available. The hosting screen attaches click handling
 * through setOnActionClickListener.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * The action at the foot of a test result detail: a button to send a message about the result.
 */
public class TestResultDetailItemAction extends LinearLayout {

    /**
     * Created in initViews from both constructors, so it already exists when a listener is set.
     */
    private Button actionButton;

    public TestResultDetailItemAction(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(margin, margin, margin, margin);
        actionButton = new Button(getContext());
        actionButton.setText(R.string.wp_testdetail_action_message);
        IPETheme theme = ContextProvider.getTheme();
        // When ContextProvider has no theme, the button keeps its default text colour.
        if (theme != null) {
            actionButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }
        addView(actionButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Passing null clears the listener, as View.setOnClickListener does.
     */
    public void setOnActionClickListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
