/*
 * Displays the result's warning message in a horizontal row with an info icon, and appears only
 * when the message is not blank. The theme's warning background color is applied to the row's
 * first child. There is no title or header, so the warning sits directly in the list.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * TestDetailRow that displays the warning message
 */
public class TestMoreInfoRow extends TestResultDetailSection<TestResultDetail> {

    public TestMoreInfoRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        IPETheme theme = ContextProvider.getTheme();
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        ImageView iconImageView = new ImageView(context);
        // Padding is in raw pixels, 8 on each horizontal side. The color filter tints the icon
        // opaque black regardless of theme.
        iconImageView.setPadding(8, 0, 8, 0);
        iconImageView.setImageResource(R.drawable.wp_icon_more_info);
        iconImageView.setColorFilter(0xFF000000);
        section.addColumn(iconImageView);
        section.addBodyText(detail.getWarningMessage());
        // Colors the row's first child with the branded warning background. Which child that is
        // depends on how TestResultDetailItemRow stores the icon column and the body text added
        // above.
        section.getChildAt(0).setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        section.makeHorizontal();
        return section;
    }

    @Override
    public boolean isAvailable() {
        return !StringUtils.isBlank(detail.getWarningMessage());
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
