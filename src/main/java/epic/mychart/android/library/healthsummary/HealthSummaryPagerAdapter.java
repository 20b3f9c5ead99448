package epic.mychart.android.library.healthsummary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.j;
import androidx.fragment.app.m;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for providing the fragments of the HealthSummary pages.
 */
public class HealthSummaryPagerAdapter extends m
{
    /**
     * Pages are made once in the constructor; disabled types never get a fragment, so positions
     * count only enabled types.
     */
    private final List<Fragment> fragments = new ArrayList<>(3);

    public HealthSummaryPagerAdapter(j fm, boolean useNewSections)
    {
        super(fm);
        // The page order comes from getOrderedValues, and useNewSections picks which ordering is
        // used.
        for (HealthSummaryType type : HealthSummaryType.getOrderedValues(useNewSections)) {
            if (type.isEnabled()) {
                fragments.add(type.makeFragment());
            }
        }
    }

    @Override
    public Fragment v(int i)
    {
        return fragments.get(i);
    }

    @Override
    public int e()
    {
        return fragments.size();
    }
}
