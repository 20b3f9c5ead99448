/*
 * Renders a single component whose value is HTML as a card. The HTML is loaded into an inline web
 * view, with optional rows below for the reference range and a comment, separated by the dividers
 * from createDividedLayout. createHeader overrides the base header to show the component name
 * followed by its unit in a secondary style, emphasized when the component is flagged. The base
 * getView builds this content first, then calls createHeader and stacks the header above it.
 * isAvailable requires a non-blank HTML value, which is what the web view loads.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

/**
 * Represents and contains the logic for presenting the top-level component information using the HTML version of the
 * component.
 */
public class HtmlComponentSection extends TestResultDetailSection<TestComponent> {

    public HtmlComponentSection(TestComponent detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    public String getTitle(Context context) {
        // The title is the component's own name rather than a resource string; createHeader uses
        // it as the leading part of the header text.
        return detail.getName();
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout layout = createDividedLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        InlineWebViewContainer inlineWebViewContainer = new InlineWebViewContainer(context);
        // The web view is added first so it sits on top, and any range and comment rows follow in
        // that order.
        layout.addView(inlineWebViewContainer, layoutParams);
        //Load the InlineWebViewContainer with the HTML Value of the component
        inlineWebViewContainer.loadHtml(detail.getHtmlValue());
        // getDimension returns pixels as a float; the cast truncates, and the same value pads all
        // four sides of the web view.
        int margin = (int) context.getResources().getDimension(R.dimen.wp_general_margin);
        inlineWebViewContainer.setPadding(margin, margin, margin, margin);

        String componentRange = detail.getRangeString();
        // A blank range adds no row, so no divider is left dangling for it.
        if (!StringUtils.isBlank(componentRange)) {
            TestResultDetailItemHtmlComponentRow rangeRow = new TestResultDetailItemHtmlComponentRow(context);
            rangeRow.setHeader(context.getString(R.string.wp_testdetail_rangeheader), componentRange);
            layout.addView(rangeRow, layoutParams);
        }

        boolean isHtmlComment = false;
        String comment = null;
        //Prefer a non-blank html comment over the plain text comment
        if (!StringUtils.isBlank(detail.getHtmlComments())) {
            isHtmlComment = true;
            comment = detail.getHtmlComments();
        }
        else if (!StringUtils.isBlank(detail.getComponentComments())) {
            comment = detail.getComponentComments();
        }
        if (comment != null) {
            TestResultDetailItemHtmlComponentRow commentRow = new TestResultDetailItemHtmlComponentRow(context);
            commentRow.setHeaderAndComment(context.getString(R.string.wp_testdetail_commentsheader), comment, isHtmlComment);
            layout.addView(commentRow, layoutParams);
        }

        // The card is set up the same way as the one ComponentSection builds, so both kinds of
        // component section look alike.
        CardView testResultsCard = new CardView(context);
        testResultsCard.setRadius(0);
        testResultsCard.setUseCompatPadding(true);
        testResultsCard.setPreventCornerOverlap(true);
        testResultsCard.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return testResultsCard;
    }

    @Override
    public boolean isAvailable() {
        return !StringUtils.isBlank(detail.getHtmlValue());
    }

    @Override
    public boolean isHeaderEmphasized() {
        // A flagged component gets an emphasized header, and createHeader passes this flag in both
        // of its branches.
        return detail.isFlagged();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public TestResultDetailSectionHeader createHeader(Context context) {
        TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getListener());
        String testName = getTitle(context);
        String componentUnit = detail.getUnit();
        // With no unit, the header is just the name, set as in the base class.
        if (StringUtils.isBlank(componentUnit)) {
            header.setSectionName(testName, isHeaderEmphasized());
        } else {
            // Example: name "Glucose" and unit "mg/dL" give "Glucose mg/dL" (13 chars). Characters
            // 0 to 7 get the header style and branded color, and 7 to 13, including the space, get
            // the secondary style.
            String fullSectionName = testName + " " + componentUnit;
            SpannableStringBuilder builder = new SpannableStringBuilder(fullSectionName);
            TextAppearanceSpan headerSpan = new TextAppearanceSpan(context, R.style.WP_Text_Callout_Header);
            TextAppearanceSpan componentUnitSpan = new TextAppearanceSpan(context, R.style.WP_Text_Subhead_Secondary);
            // The color comes from the current theme's header text color and is applied only to
            // the name span, not to the unit.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            // With exclusive-exclusive flags, text inserted at a span's boundary does not take on
            // that span's style.
            builder.setSpan(headerSpan, 0, testName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(colorSpan, 0, testName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(componentUnitSpan, testName.length(), fullSectionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            header.setSpannableSectionName(builder, isHeaderEmphasized());
        }
        return header;
    }

    /**
     * @return The unit of the component.
     */
    public String getSubtitle() {
        // This returns the raw unit, which may be blank or null; createHeader reads getUnit
        // directly rather than this method.
        return detail.getUnit();
    }
}
