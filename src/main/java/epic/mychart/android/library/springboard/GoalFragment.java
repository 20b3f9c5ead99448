/*
 * Shows one goal as a card. newInstance stores the goal in the arguments bundle, and onCreate
 * reads it back. onCreateView takes the goal's first reading and turns it into text through
 * getReadingText. It colours that text by compliance and fills in the goal text and the date. It
 * then builds a spoken content description, where formatBloodPressureText rewrites any
 * systolic/diastolic pairs. Blood pressure, weight and result-component goals use a horizontal
 * layout whose reading width is capped by GoalWidthListener. Other goal types use a vertical
 * layout.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.clinical.Reading;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a single Goal within the list of goals.
 */
public class GoalFragment extends MyChartFragment
{
    private static final String ARG_GOAL = ".springboard.WPPatientGoalFragment#ARG_GOAL";
    private Goal goal;

    /**
     * Layout listener that caps the reading text's width against the root layout's width. It stays
     * registered, so the cap is worked out again on every global layout pass.
     */
    private class GoalWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private LinearLayout layout;
        private TextView readingView;

        public GoalWidthListener(LinearLayout layout, TextView readingView) {
            this.layout = layout;
            this.readingView = readingView;
        }

        @Override
        public void onGlobalLayout() {
            // The reading may take at most 35% of the root width, truncated to int. For example, a
            // 1000px root gives a 350px maximum.
            int maxWidth = (int)(0.35 * layout.getWidth());
            readingView.setMaxWidth(maxWidth);
        }
    }

    /**
     * Creates a new GoalFragment using the passed in Goal.
     * @param goal The goal to display.
     * @return The new GoalFragment instance.
     */
    public static GoalFragment newInstance(final Goal goal) {
        final GoalFragment fragment = new GoalFragment();
        final Bundle goalsArgs = new Bundle();
        goalsArgs.putParcelable(ARG_GOAL, goal);
        fragment.setArguments(goalsArgs);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            goal = args.getParcelable(ARG_GOAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When SessionUtil.B() is false, no view is created and none of the setup below runs.
        if (!SessionUtil.B()) {
            return null;
        }

        // Relies on onCreate having read goal from the arguments that newInstance always sets.
        final Goal.GoalType goalType = goal.getGoalType();
        final boolean showUnits = goalType == Goal.GoalType.BLOOD_PRESSURE
                || goalType == Goal.GoalType.WEIGHT
                || goalType == Goal.GoalType.RESULT_COMPONENT;

        View goalLayout;
        if (showUnits) {
            goalLayout = inflater.inflate(R.layout.wp_spr_patient_goals_item_fragment, container, false);

            LinearLayout rootLayout = goalLayout.findViewById(R.id.wp_fragment_pt_goals_item_root);
            TextView readingView = goalLayout.findViewById(R.id.wp_fragment_pt_goals_reading);

            GoalWidthListener resizeWatcher = new GoalWidthListener(rootLayout, readingView);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(resizeWatcher);
        } else {
            goalLayout = inflater.inflate(R.layout.wp_spr_patient_goals_vertical_item_fragment, container, false);
        }

        // Only the first reading is shown. With no readings, reading is null and getReadingText
        // returns null. The card then shows the no-reading text, black text, the no-progress date
        // text and an empty status in its description.
        final Reading reading = !goal.getReadings().isEmpty() ? goal.getReadings().get(0) : null;
        final String goalValue = getReadingText(reading);

        // The status text goes only into the accessibility description. Numeric goals use the
        // last-reading template, and other compliance types use the status template.
        final String bpStatusText;
        if (StringUtils.isBlank(goalValue)) {
            bpStatusText = "";
        } else if (goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
            bpStatusText = getContext().getString(R.string.wp_springboard_goal_status, goalValue);
        } else {
            bpStatusText = getContext().getString(R.string.wp_springboard_goal_last_reading, goalValue);
        }

        TextView readingView = goalLayout.findViewById(R.id.wp_fragment_pt_goals_reading);
        // Only a compliant reading with text gets the theme's tint colour. If no theme is
        // available, the colour stays as the layout defines it.
        if (reading != null &&
                goalValue != null &&
                Reading.ComplianceClassEnum.COMPLIANT.equals(reading.getComplianceClass())) {
            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                readingView.setTextColor(
                        theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }
        } else {
            readingView.setTextColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_Black));
        }

        readingView.setText(
                StringUtilities.formatForRtl(
                        getContext(), StringUtilities.isEmpty(goalValue) ? getString(R.string.wp_fragment_pt_goal_noreading) : goalValue));

        // The on-screen goal text keeps its original form. goalsText is reassigned below only for
        // the spoken description.
        String goalsText = goal.buildDisplayText(getContext());
        final TextView goalsTextView = goalLayout.findViewById(R.id.wp_fragment_pt_goals_text);
        goalsTextView.setText(goalsText);

        final TextView goalDateView = goalLayout.findViewById(R.id.wp_fragment_pt_goals_date);
        final String dateText;
        if (reading != null && reading.getDate() != null) {
            final String formattedDate = DateUtil.formatDateOfType(getContext(), reading.getDate(), DateUtil.DateFormatType.DATE);
            dateText = getContext().getString(R.string.wp_springboard_goal_date, formattedDate);
        } else {
            dateText = getContext().getString(R.string.wp_springboard_goal_no_progress_yet);
        }
        goalDateView.setText(dateText);

        if (goalType == Goal.GoalType.BLOOD_PRESSURE) {
            goalsText = formatBloodPressureText(goalsText);
        }

        // Set accessibility text.
        final String accessibilityFormatted = goalType != Goal.GoalType.BLOOD_PRESSURE ? bpStatusText : formatBloodPressureText(bpStatusText);
        final String accessibilityString = getContext().getString(R.string.wp_springboard_goal_accessibility_string, accessibilityFormatted, goalsText, dateText);
        goalLayout.setContentDescription(accessibilityString);

        return goalLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Replaces blood pressure readings in the text with their accessibility text.
     * @param value The text to add the formatting to.
     * @return Returns the formatted text.
     */
    private String formatBloodPressureText(String value) {
        // The matcher scans the original string while value is rewritten. For example, "Keep below
        // 130/80" matches "130/80", which splits into "130" and "80". The first occurrence of that
        // match in value is then replaced by the shared blood pressure phrase built from those two
        // numbers.
        Matcher bpMatcher = Pattern.compile("[0-9]+/[0-9]+").matcher(value);
        while (bpMatcher.find()) {
            String[] bloodPressures = bpMatcher.group().split("/");
            value = value.replaceFirst(bpMatcher.group(), getContext().getString(R.string.wp_shared_bp_accessibility_text, bloodPressures[0], bloodPressures[1]));
        }
        return value;
    }

    /**
     * Returns null when there is no reading or its value is empty. Numeric goals show the raw
     * value. Other compliance types map the codes "0" to "4" to status strings, and anything else
     * falls back to the reading's value title.
     */
    private String getReadingText(Reading reading) {
        // Determine the text to display for this goal.
        String goalString = null;
        if (reading != null && !StringUtilities.isEmpty(reading.getValue())) {
            if (goal.getComplianceType() == Goal.ComplianceType.NUMERIC) {
                goalString = reading.getValue();
            } else if (goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
                // For example, a value of "2" gives the improving string, while "7" matches no
                // code and uses getValueTitle().
                if ("0".equals(reading.getValue())) {
                    goalString = getString(R.string.wp_fragment_pt_goals_not_on_track);
                } else if ("1".equals(reading.getValue())) {
                    goalString = getString(R.string.wp_fragment_pt_goals_on_track);
                } else if ("2".equals(reading.getValue())) {
                    goalString = getString(R.string.wp_fragment_pt_goals_improving);
                } else if ("3".equals(reading.getValue())) {
                    goalString = getString(R.string.wp_fragment_pt_goals_no_change);
                } else if ("4".equals(reading.getValue())) {
                    goalString = getString(R.string.wp_fragment_pt_goals_worsening);
                } else {
                    goalString = reading.getValueTitle();
                }
            }
        }
        return goalString;
    }
}
