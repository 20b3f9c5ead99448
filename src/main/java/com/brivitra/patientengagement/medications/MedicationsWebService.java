/*
 * Declares the single request that fetches encounter-specific medications, taking the encounter
 * context as the request context and typing the parsed response as EncounterSpecificMedications;
 * MedicationsWebServiceLocator supplies the implementation.
 */
package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.medications.models.encounter.EncounterSpecificMedications;

public interface MedicationsWebService {
    @WebRequest
    IWebService<EncounterSpecificMedications> createEncounterMedicationsRequest(@Context EncounterContext context);
}
