package epic.mychart.android.library.healthsummary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for providing the fragments of the HealthSummary pages.
 */
public class HealthSummaryPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Pages are made once in the constructor; disabled types never get a fragment, so positions
     * count only enabled types.
     */
    private final List<Fragment> fragments = new ArrayList<>(3);

    public HealthSummaryPagerAdapter(FragmentManager fm, boolean rightToLeft)
    {
        super(fm);
        // The page order comes from getOrderedValues, reversed for right-to-left layouts as the
        // activity's tabs are.
        for (HealthSummaryType type : HealthSummaryType.getOrderedValues(rightToLeft)) {
            if (type.isEnabled()) {
                fragments.add(type.makeFragment());
            }
        }
    }

    @Override
    public Fragment getItem(int i)
    {
        return fragments.get(i);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }
}
