package com.brivitra.patientengagement.problemlist;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

/**
 * Describes the request that loads an encounter's problems; the concrete factory is supplied by
 * ProblemListWebServiceProvider.getInstance.
 */
public interface EncounterSpecificProblemWebService {

    /**
     * Factory method to create a web service for the supplied problem list web service provider.
     * @param encounterContext - Encounter context.
     * @return IWebService - Web service object that loads the problems of the encounter.
     */
    @WebRequest
    IWebService<EncounterSpecificProblemArray> loadEncounterProblems(
            @Context EncounterContext encounterContext);

}
