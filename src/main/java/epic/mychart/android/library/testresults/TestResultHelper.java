package epic.mychart.android.library.testresults;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.detail.TestResultDetailSection;
import epic.mychart.android.library.testresults.detail.ActionSection;
import epic.mychart.android.library.testresults.detail.AddendaSection;
import epic.mychart.android.library.testresults.detail.CommentSection;
import epic.mychart.android.library.testresults.detail.ComponentSection;
import epic.mychart.android.library.testresults.detail.HtmlComponentSection;
import epic.mychart.android.library.testresults.detail.NarrativeImpressionSection;
import epic.mychart.android.library.testresults.detail.TestImagesRow;
import epic.mychart.android.library.testresults.detail.TestImpressionRow;
import epic.mychart.android.library.testresults.detail.TestMoreDataRow;
import epic.mychart.android.library.testresults.detail.TestHeaderRow;
import epic.mychart.android.library.testresults.detail.TestNarrativeRow;
import epic.mychart.android.library.testresults.detail.TestNoInfoRow;
import epic.mychart.android.library.testresults.detail.TestNoteRow;
import epic.mychart.android.library.testresults.detail.TestStatusRow;
import epic.mychart.android.library.testresults.detail.TestTranscriptionRow;
import epic.mychart.android.library.testresults.detail.TestMoreInfoRow;
import epic.mychart.android.library.testresults.listeners.TestResultsListener;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to help represent the test results data in the UI
 */
public final class TestResultHelper {

    /**
     * Adds the passed result detail section to the ArrayList if test data exists for it.
     *
     * @param resultDetailSection The result detail section to be added.
     * @param testDetailItems     The ArrayList that will hold the result detail sections.
     * @return 1 if {@code resultDetailSection} is available and was added, 0 otherwise.
     */
    private static int addIfPresent(TestResultDetailSection resultDetailSection, List<TestResultDetailSection> testDetailItems) {
        // Only sections reporting available content are added; the return value lets callers count
        // what was added.
        if (resultDetailSection.isAvailable()) {
            testDetailItems.add(resultDetailSection);
            return 1;
        }
        return 0;
    }

    /**
     * Build specimen summary string.
     *
     * @param c      Context
     * @param detail The test result detail object for which we should build a summary
     * @return A human readable summary of the specimen information for the test
     */
    public static String buildSpecimenSummary(Context c, TestResultDetail detail) {
        ArrayList<String> values = new ArrayList<>();
        String value;
        // A null detail or specimen list gives null, while a list with no formattable specimens
        // gives an empty string.
        if (detail != null && detail.getSpecimens() != null) {
            for (TestSpecimen specimen : detail.getSpecimens().getList()) {
                value = formatSpecimen(c, specimen);
                // Specimens with no date, source or type format to null and are left out of the
                // joined lines.
                if (!StringUtilities.isEmpty(value)) {
                    values.add(value);
                }
            }
            return TextUtils.join("\n", values);
        }
        return null;
    }

    private static String formatSpecimen(Context c, TestSpecimen specimen) {
        String date = "";
        // The date only counts as present if formatting it yields a non-empty string.
        if (specimen.getCollectionInstant() != null) {
            date = DateUtil.formatDate(c, specimen.getCollectionInstant());
        }

        boolean hasDate = !StringUtils.isNullOrEmpty(date);
        boolean hasSource = !StringUtils.isNullOrEmpty(specimen.getSource());
        boolean hasType = !StringUtils.isNullOrEmpty(specimen.getType());
        // Picks the string resource for the exact combination of date, source and type present,
        // most complete first; with none present it returns null.
        if (hasDate && hasSource && hasType) {
            return c.getString(R.string.wp_test_results_collection_date_source_type, date, specimen.getSource(), specimen.getType());
        } else if (hasDate && hasSource) {
            return c.getString(R.string.wp_test_results_collection_date_source, date, specimen.getSource());
        } else if (hasDate && hasType) {
            return c.getString(R.string.wp_test_results_collection_date_type, date, specimen.getType());
        } else if (hasSource && hasType) {
            return c.getString(R.string.wp_test_results_collection_source_type, specimen.getSource(), specimen.getType());
        } else if (hasDate) {
            return c.getString(R.string.wp_test_results_collection_date, date);
        } else if (hasSource) {
            return c.getString(R.string.wp_test_results_collection_source, specimen.getSource());
        } else if (hasType) {
            return c.getString(R.string.wp_test_results_collection_type, specimen.getType());
        }
        return null;
    }

    /**
     * Get the text to represent a test component's value, styled appropriately.
     *
     * @param context   Context
     * @param component The test component
     * @return The component value text, styled appropriately for the component's flagged status.
     */
    public static CharSequence getComponentValueText(Context context, TestComponent component) {
        int valueAppearance =
                component.isFlagged() ?
                        R.style.WP_Text_TestResultValueAbnormal :
                        R.style.WP_Text_TestResultValue;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // An empty or null value returns null instead of an empty styled string.
        if (StringUtils.isNullOrEmpty(component.getValue())) {
            return null;
        }
        builder.append(component.getValue());
        // The style covers the whole value; flagged components use the abnormal appearance.
        builder.setSpan(new TextAppearanceSpan(context, valueAppearance), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Builds the detail sections for the given test result.
     *
     * @param detail                 The retrieved TestResultDetail object.
     * @param listener               The test results listener.
     * @param componentHost          The component host.
     * @param activity               The activity in which detail items are being built.
     * @param providerImageSource    Passed on to the header row.
     * @param patientContext         Passed on to the header row.
     * @return A List of TestResultDetailSection.
     */
    public static List<TestResultDetailSection> buildDetailItems(TestResultDetail detail,
                                                                 TestResultsListener listener, IComponentHost componentHost, FragmentActivity activity, String providerImageSource, PatientContext patientContext) {
        ArrayList<TestResultDetailSection> testDetailItems = new ArrayList<>();
        // A null detail yields an empty list rather than null, so callers can always iterate.
        if (detail == null) {
            return testDetailItems;
        }
        int numSections = 0;
        // The first two rows are not counted as content sections
        addIfPresent(new TestMoreInfoRow(detail, listener), testDetailItems);
        addIfPresent(new TestHeaderRow(detail, listener, componentHost, activity, providerImageSource, patientContext), testDetailItems);
        // Only these content sections add to numSections; that count decides whether the no-info
        // row appears below.
        numSections += addIfPresent(new TestMoreDataRow(detail, listener), testDetailItems);
        numSections += addIfPresent(new CommentSection(detail, listener), testDetailItems);
        numSections += addIfPresent(new TestNoteRow(detail, listener), testDetailItems);
        numSections += addIfPresent(new AddendaSection(detail, listener), testDetailItems);
        numSections += addIfPresent(new TestTranscriptionRow(detail, listener), testDetailItems);
        numSections += addIfPresent(new NarrativeImpressionSection(detail, listener), testDetailItems);
        numSections += addIfPresent(new TestNarrativeRow(detail, listener), testDetailItems);
        numSections += addIfPresent(new TestImpressionRow(detail, listener), testDetailItems);
        numSections += addIfPresent(new TestImagesRow(detail, listener), testDetailItems);

        // Since results might be hybrid, iterate through all components and divide into html and non-html lists then show the non html components first
        List<TestComponent> htmlComponents = new ArrayList<>();
        ArrayList<TestComponent> componentsNoHtml = new ArrayList<>();
        // A component with any HTML value goes to the HTML list; the rest are grouped into one
        // plain section.
        for (TestComponent component : detail.getComponents().getList()) {
            if (!StringUtils.isNullOrEmpty(component.getHtmlValue())) {
                htmlComponents.add(component);
            } else {
                componentsNoHtml.add(component);
            }
        }
        numSections += addIfPresent(new ComponentSection(componentsNoHtml, listener), testDetailItems);
        for (TestComponent component : htmlComponents) {
            // Each HTML component gets its own section and counts separately toward numSections.
            numSections += addIfPresent(new HtmlComponentSection(component, listener), testDetailItems);
        }
        // Receives the content count; with zero content sections this row stands in for the
        // missing data.
        addIfPresent(new TestNoInfoRow(numSections), testDetailItems);
        // The status and action rows come last and never count as content sections.
        addIfPresent(new TestStatusRow(detail), testDetailItems);
        addIfPresent(new ActionSection(detail, listener), testDetailItems);
        return testDetailItems;
    }

    /**
     * Get the name and unit text for a component title. If the component is flagged, the name will be styled as such.
     *
     * @param c         Context
     * @param component The TestComponent to be formatted
     * @return The component's name and unit, styled according to the component's flagged status
     */
    public static CharSequence formatComponentTitle(Context c, TestComponent component) {
        // Name will be styled as abnormal or normal based on the flag
        int nameValueTextStyle;
        if (component.isFlagged()) {
            nameValueTextStyle = R.style.WP_Text_Body_Abnormal;
        } else {
            nameValueTextStyle = R.style.WP_Text_Body;
        }

        // Unit always style with a secondary style
        if (c.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return StringUtilities.createSpannedText(c, component.getUnit(), R.style.WP_Text_Subhead_Secondary,
                    component.getName(), nameValueTextStyle);
        } else {
            return StringUtilities.createSpannedText(c, component.getName(), nameValueTextStyle,
                    component.getUnit(), R.style.WP_Text_Subhead_Secondary);
        }
    }

    /**
     * Accessibility string for test level components. Gets the description for (name, value, unit, reference range) portion.
     *
     * @param c         Context
     * @param component The test level component we want to get the text to speak.
     * @return String with content description associated with the value.
     */
    public static String getComponentAccessibilityText(Context c, TestComponent component) {
        // Chooses one of sixteen spoken templates from four conditions: unit present, reference
        // range present, flagged, and comments present.
        boolean componentFlagged = component.isFlagged();
        // The reference range is fetched once and used both to pick a template and as an argument
        // to it.
        String leftRange = component.getReferenceRangeText(c);
        // Show unit if available.
        if (!StringUtilities.isEmpty(component.getUnit())) {
            // Show reference range if available.
            if (!StringUtilities.isEmpty(leftRange)) {
                // Show flag if available.
                if (componentFlagged) {
                    // Show component comments if available.
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal_comments, component.getName(), component.getValue(), component.getUnit(),
                                leftRange, component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal, component.getName(), component.getValue(), component.getUnit(), leftRange);
                    }
                } else {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_range_comments, component.getName(), component.getValue(), component.getUnit(),
                                leftRange, component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_range, component.getName(), component.getValue(), component.getUnit(), leftRange);
                    }
                }
            } else {
                if (componentFlagged) {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal_comments, component.getName(), component.getValue(),
                                component.getUnit(), component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal, component.getName(), component.getValue(), component.getUnit());
                    }
                } else {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit_comments, component.getName(), component.getValue(),
                                component.getUnit(), component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_unit, component.getName(), component.getValue(), component.getUnit());
                    }
                }
            }
        } else { // If we do not have unit
            if (!StringUtilities.isEmpty(leftRange)) {
                if (componentFlagged) {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_range_abnormal_comments, component.getName(), component.getValue(), leftRange, component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_range_abnormal, component.getName(), component.getValue(), leftRange);
                    }
                } else {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_range_comments, component.getName(), component.getValue(), leftRange, component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_range, component.getName(), component.getValue(), leftRange);
                    }
                }
            } else {
                if (componentFlagged) {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_abnormal_comments, component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value_abnormal, component.getName(), component.getValue());
                    }
                } else {
                    if (!StringUtilities.isEmpty(component.getComponentComments())) {
                        return c.getString(R.string.wp_testdetail_acc_component_value_comments, component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        return c.getString(R.string.wp_testdetail_acc_component_value, component.getName(), component.getValue());
                    }
                }
            }
        }
    }
}
