package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.graphics.Color;

/**
 * Default behavior of a patient used by the default implementation of IWPPatient.
 *
 */
public final class WPPatientDefaults {
    
    /**
     * Gets the color identification of default text color.
     * @param patient A patient to retrieve default text color.
     * @param context the context/activity to use to get the text color.
     * @return The color identification of default text color (black).
     */
    public static int getTextColor(IWPPatient patient, Context context) { 
        // Always black; neither the patient nor the context is used.
        return Color.BLACK;
    }
}
