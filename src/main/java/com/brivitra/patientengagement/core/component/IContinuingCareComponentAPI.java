/*
 * Exposes the continuing-care component: one fragment for an encounter and access checks by
 * patient or by encounter.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The public API surface for the Continuing Care Component.
 */
public interface IContinuingCareComponentAPI extends IComponentAPI {
    /**
     * ContinuingCareComponentAPI passes this third argument to the web view fragment as its launch
     * context.
     */
    Fragment getContinuingCareFragment(EncounterContext encounterContext, Context applicationContext, String encountercsn);

    ComponentAccessResult checkPatientAccess(PatientContext patient);

    ComponentAccessResult checkEncounterAccess(EncounterContext context);
}
