/*
 * Supplies a view pager with one GoalFragment per goal, building each page on demand from the list
 * given at construction.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import epic.mychart.android.library.clinical.Goal;

import java.util.List;

public class GoalsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Goal> goals;


    public GoalsPagerAdapter(FragmentManager fm, List<Goal> goals) {
        super(fm);

        this.goals = goals;
    }


    @Override
    public int getCount() {
        return goals.size();
    }

    @Override
    public Fragment getItem(int pos) {
        // The pager asks only for positions below getCount(), so pos indexes the goals list
        // directly.
        return GoalFragment.newInstance(goals.get(pos));
    }
}
