package epic.mychart.android.library.medications;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * Pager adapter with one MedicationListFragment per community medication.
 */
public class MedicationsPagerAdapter extends FragmentStatePagerAdapter {

    private List<CommunityMedication> medicationList;
    private List<OrganizationInfo> organizationList;

    /**
     * Constructor for a MedicationsPagerAdapter
     * @param fm The FragmentManager that handles interaction between Fragments belonging to this ViewPager
     * @param medicationList The list of medications that this ViewPager will be managing
     * @param organizationList The list of failed organizations passed to each page
     */
    public MedicationsPagerAdapter(FragmentManager fm, List<CommunityMedication> medicationList, List<OrganizationInfo> organizationList) {
        super(fm);
        this.medicationList = medicationList;
        this.organizationList = organizationList;
    }

    /**
     * The number of view pages to be shown.
     *
     * @return a number equal to the size of the Medications list
     */
    @Override
    public int getCount() {
        // The count tracks the shared list that the tab fragment holds. Calling getCount after
        // that list has been changed without notifying the adapter breaks paging.
        return medicationList.size();
    }

    /**
     * Get the Fragment to be placed in the position.
     *
     * @param position the position of the page to be displayed.
     * @return A MedicationListFragment at that particular position
     */
    @Override
    public Fragment getItem(int position) {
        // Each page receives the total page count and the whole organization list.
        MedicationListFragment medicationListFragment = MedicationListFragment.newInstance(medicationList.get(position), getCount(),
                organizationList);
        return medicationListFragment;
    }

}
