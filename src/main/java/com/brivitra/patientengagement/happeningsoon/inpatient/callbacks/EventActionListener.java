package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider;

/**
 * Called when a provider shown on an event row is acted on.
 */
public interface EventActionListener {
    void onEventAction(Provider provider);
}
