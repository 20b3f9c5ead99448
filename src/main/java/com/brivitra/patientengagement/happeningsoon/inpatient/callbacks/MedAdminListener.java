/*
 * Callback through which a medication row receives everything it needs to render: the medication,
 * the encounter, whether it sits in a linked group, the theme, an action listener and a divider
 * flag.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

public interface MedAdminListener {
    void onMedAdminEvent(InpatientMedAdminEventDetails.Medication2 medication,
                         EncounterContext encounterContext,
                         Boolean isGroup,
                         IPETheme theme,
                         EventActionListener eventActionListener,
                         Boolean shouldShowDivider);
}
