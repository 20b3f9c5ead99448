/*
 * Callback that hands a nursing task's details, together with the encounter context, to whatever
 * displays them.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

public interface TaskListener {
    void onTaskEvent(InpatientTaskEventDetails taskEventDetails, EncounterContext context);
}
