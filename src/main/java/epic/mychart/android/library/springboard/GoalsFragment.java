package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.fragments.MyChartFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Fragment that displays 1 or more Goals as a swipe-able card view.
 */
public class GoalsFragment extends MyChartFragment
{
    private static final String ARG_GOALS = ".springboard.WPPatientGoalsFragment#goals";
    /**
     * This is filled only once. A retained or reused instance keeps its list, and it is not
     * reloaded from arguments.
     */
    private final ArrayList<Goal> goals = new ArrayList<>(5);

    private boolean isLeftToRight;

    /**
     * Gives accessibility text based on whether we are giving a goal card index or indicator index
     * @param indicatorIndex Index of current goal card displaying.  Because this is text given to user, it is
     *                       +1 from the actual index in our arraylist
     * @return A string of where the user currently is in the goals list.
     */
    private CharSequence getAccessibilityText(int indicatorIndex) {
        return getContext().getString(R.string.wp_fragment_goals_accessibility, indicatorIndex, goals.size());
    }

    /**
     * Creates a new instance of this fragment.
     * @param goals The goals to display, which has to be a collection that is parcelable.
     * @return The new fragment instance.
     */
    public static GoalsFragment newInstance(final Collection<Goal> goals) {
        final GoalsFragment fragment = new GoalsFragment();
        final Bundle goalsArgs = new Bundle();
        goalsArgs.putParcelableArrayList(ARG_GOALS, new ArrayList<>(goals));
        fragment.setArguments(goalsArgs);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In right-to-left layouts the goals are shown in reverse order
        isLeftToRight = !getResources().getBoolean(R.bool.wp_is_right_to_left);

        // Only fill the goals array from the arguments if it is still empty.
        if (goals.isEmpty()) {
            final Bundle args = getArguments();
            if (args != null) {
                final ArrayList<Goal> parcelables = args.getParcelableArrayList(ARG_GOALS);
                // The arguments are assumed to hold the list. newInstance always sets it, but a
                // missing key would throw here.
                goals.addAll(parcelables);

                if (!isLeftToRight) {
                    // Reversing the list and starting on the last page together mean that in
                    // right-to-left layouts the first goal is shown first and swipes in the
                    // natural direction. Example: goals A, B, C are stored as C, B, A, and page 2,
                    // which is A, is selected.
                    Collections.reverse(goals);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_spr_patient_goals_fragment, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView title = view.findViewById(R.id.wp_fragment_pt_goals_title);
        final ViewPager pager = view.findViewById(R.id.wp_fragment_pt_goals_pager);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            title.setTextColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            title.setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        final GoalsPagerAdapter adapter = new GoalsPagerAdapter(getChildFragmentManager(), goals);

        pager.setAdapter(adapter);
        if (isLeftToRight) {
            pager.setCurrentItem(0, false);
        } else {
            // Only select the last page if the adapter has any pages
            if (adapter.getCount() > 0) {
                pager.setCurrentItem(adapter.getCount() - 1, false);
            }
        }

        // A single goal shows no dots.
        if (goals.size() > 1) {
            final LinearLayout indicator = view.findViewById(R.id.wp_fragment_pt_goals_indicator);
            indicator.setVisibility(View.VISIBLE);

            // Read these values before we put them in layoutparams since LayoutParams is expecting ints
            Resources res = getResources();
            final int dotMargin = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_margin));
            final int dotSide = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_side));

            for (int i = 0; i < goals.size(); i++) {
                final ImageView dot = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSide, dotSide);
                layoutParams.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
                dot.setLayoutParams(layoutParams);

                dot.setImageResource(((isLeftToRight && i == 0) || (!isLeftToRight && i == goals.size() - 1))
                        ? R.drawable.wp_dot_indicator_full_bk
                        : R.drawable.wp_dot_indicator_empty_bk);

                if (theme != null) {
                    dot.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
                indicator.addView(dot);
            }

            // The initial description always says position 1, because both orderings open on the
            // first goal, even though in right-to-left layouts that is the last page.
            indicator.setContentDescription(getAccessibilityText(1));

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    indicator.setVisibility(View.VISIBLE);

                    for (int i = 0; i < indicator.getChildCount(); i++) {
                        // Dots follow the page position. Since the right-to-left list is reversed,
                        // the filled dot moves correctly. The spoken position, however, is
                        // position plus 1 of the reversed order.
                        if (i == position) {
                            ((ImageView) indicator.getChildAt(i)).setImageResource(R.drawable.wp_dot_indicator_full_bk);
                        } else {
                            ((ImageView) indicator.getChildAt(i)).setImageResource(R.drawable.wp_dot_indicator_empty_bk);
                        }
                    }

                    indicator.setContentDescription(getAccessibilityText(position + 1));
                }
            });
        }
    }
}
