package epic.mychart.android.library.springboard;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * Represents an item in the springboard menu that is associated with a particular {@link IWPPatient}.
 */
interface PatientSpringboardItem extends SpringboardItem
{
    /**
     * Tests if the provided {@link IWPPatient} is eligible to be associated with this Springboard item.
     *
     * @param ptAccess  The {@link IWPPatient} to test.
     * @return          true if the patient is eligible, or false otherwise.
     */
    boolean isEligible(IWPPatient ptAccess);
}
