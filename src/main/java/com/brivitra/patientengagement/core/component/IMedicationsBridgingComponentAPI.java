/*
 * Declares a parameterless enabled flag and a fragment getter for bridged medications.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

public interface IMedicationsBridgingComponentAPI extends IComponentAPI{
    boolean isMedicationsBridgingEnabled();
    Fragment getMedicationsBridgingFragment();
}
