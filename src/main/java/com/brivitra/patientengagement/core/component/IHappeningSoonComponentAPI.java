/*
 * Declares an encounter-scoped access check and a fragment getter for the Happening Soon feature.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

public interface IHappeningSoonComponentAPI extends IComponentAPI {
    ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext);
    /**
     * Takes the same EncounterContext type that the access check evaluates.
     */
    Fragment getHappeningSoonFragment(EncounterContext encounterContext);
}
