/*
 * Callback through which a details row reports an action on a Provider2.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

public interface EventActionListener {
    void onEventAction(Provider2 provider);
}
