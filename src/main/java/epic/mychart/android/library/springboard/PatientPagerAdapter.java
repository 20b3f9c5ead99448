/*
 * Supplies one PatientFragment page per patient. The page count is fixed when the adapter is
 * built, and each page is created from the session's patient at that position.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

public class PatientPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
{
    private int pageCount;

    public PatientPagerAdapter(int numPatients, FragmentManager fm) {
        super(fm);
        pageCount = numPatients;
    }

    @Override
    public Fragment getItem(int position) {
        // The page position is used directly as the patient's index in the session.
        PatientAccess patient = Session.getPatientAccess(position);

        return PatientFragment.newInstance(patient);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
