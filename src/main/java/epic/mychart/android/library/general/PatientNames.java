package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A convenience class to handle the many variations of a patient's name.
 *
 */
public final class PatientNames {

    public static String getDisplayLegalName(PatientAccess accountWithLegalName) {
        // falls back to name when there is no legal name
        String legalName = accountWithLegalName.getLegalName();
        if (!StringUtils.isBlank(legalName)) {
            return legalName;
        }
        return accountWithLegalName.getName();
    }
    /**
     * Returns an empty string when the account has no allowed service areas. Otherwise builds the refusal
     * name from the patient name (the nickname, or else the legal name or name) and the patient label.
     */
    public static String getRefusalName(Context context, PatientAccess patientAccess, boolean withAllowedServiceAreasFilter) {
        // Without allowed service areas there is no refusal name, and getNickname with a prefix
        // then shows the plain nickname.
        if (!patientAccess.hasAllowedServiceAreas()) {
            return "";
        }
        String patientName;
        // With the filter the nickname, which falls back to the full name, is used; without it the
        // legal name is preferred over the name.
        if (withAllowedServiceAreasFilter) {
            patientName = patientAccess.getNickname();
        } else {
            if(!StringUtils.isBlank(patientAccess.getLegalName())) {
                patientName = patientAccess.getLegalName();
            } else {
                patientName = patientAccess.getName();
            }
        }
        String functionalGroupName = SessionUtil.getPatientLabel(context, patientAccess);
        return context.getString(R.string.wp_patient_refusal_name, patientName, functionalGroupName);
    }

    public static String getName(PatientAccess patientAccess) {
        return patientAccess.getName();
    }

    /** The patient's nickname (with the relationship suffix if withSuffix). */
    public static String getFormattedName(Context context, PatientAccess patientAccess, boolean withSuffix) {
        return patientAccess.getNickname(context, withSuffix);
    }
}
