/*
 * Finds the first medication whose id equals the given string, ignoring case, and returns null
 * when none matches.
 */
package epic.mychart.android.library.medications;

import java.util.List;

/**
 * Utility class for searching for a Medication
 */
public final class MedicationFinder {
    public static Medication findByName(String name, List<Medication> medications) {
        for (Medication m : medications) {
            if (m.getMedicationId().equalsIgnoreCase(name)) {
                return m;
            }
        }

        return null;
    }
}
