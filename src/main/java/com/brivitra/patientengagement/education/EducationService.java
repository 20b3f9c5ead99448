package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.education.model.EducationChapterResponse;
import com.brivitra.patientengagement.education.model.EducationTitleResponse;
import com.brivitra.patientengagement.education.model.TitleStatusUpdate;

import java.util.List;

/**
 * Interface that provides methods for creating Education Service web calls. Items in this Service can be methods for getting Education details or actions
 *
 */
public interface EducationService {

    /**
     * Gets the results for Finding an Education Chapter with the given TitleID
     * @param titleID The TitleID to find.
     * @param encounterContext The EncounterContext to use for the request
     * @param nowEncounterCSN The current encounter CSN
     * @param nowEncounterId The current encounter UCI
     * @return The web service call returning an EducationChapterResponse
     */
    @WebRequest
    IWebService<EducationChapterResponse> getEducationTitle(String titleID, @Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterId);

    /**
     * Gets the results for Finding an Education Chapter with the given TitleID for a Specific patient
     * @param titleID The TitleID to find.
     * @param patientContext The Patient Context to use for the request
     * @return The web service call returning an EducationChapterResponse
     */
    @WebRequest
    IWebService<EducationChapterResponse> getEducationTitleForPatient(String titleID, @Context PatientContext patientContext);

    /**
     * Sends the completion status of the provided list of TitleStatusUpdates to the server.
     *
     * @param statusUpdates The list of TitleStatusUpdates to be marked
     * @param encounterContext The current encounter context.
     * @param nowEncounterCSN The current encounter CSN
     * @param nowEncounterId The current encounter UCI
     */
    @WebRequest
    IWebService<Void> updateEducationStatuses(List<TitleStatusUpdate> statusUpdates, @Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterId);

    /**
     * Gets the title response for one TitleId in the given patient context. The same
     * GetEducationTitles endpoint is used as for getEducationTitleForPatient, but the result is
     * parsed as an EducationTitleResponse.
     */
    @WebRequest
    IWebService<EducationTitleResponse> getEducationTopic(String titleId, @Context PatientContext patientContext);

    /**
     * Gets the title response for an encounter, identified only by its CSN and ID with no title
     * ID. The context must have a user and an organization, because their token, locale, device ID
     * and website name are read without null checks.
     */
    @WebRequest
    IWebService<EducationTitleResponse> getEducationTopicsForEncounter(@Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterId);
}
