package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.TaskEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.LinkedEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InstructionDetailsResponse;

import java.util.Date;

/**
 * The {@link InpatientEventService} interface contains a variety of web calls for retrieving event information.
 */
public interface InpatientEventService {
    /**
     * Retrieve inpatient task event details.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param taskEventId The task event id.
     * @return the details for the specified inpatient task event.
     */
    @WebRequest
    IWebService<TaskEventResponse> getInpatientTaskEventDetails(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, String taskEventId);

    /**
     * Retrieve inpatient surgery event details.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param surgeryEventId The surgery event id.
     * @return the details for the specified inpatient surgery event.
     */
    @WebRequest
    IWebService<EventDetailsResponse> getInpatientSurgeryEventDetails(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, String surgeryEventId);

    /**
     * Retrieve inpatient appointment event details.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param appointmentEventId The appointment event id.
     * @return the details for the specified inpatient appointment event.
     */
    @WebRequest
    IWebService<InstructionDetailsResponse> getInpatientAppointmentEventDetails(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, String appointmentEventId);

    /**
     * Retrieve inpatient user event details.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param userEventId The user event id.
     * @return the details of the specified inpatient user event.
     */
    @WebRequest
    IWebService<LinkedEventResponse> getInpatientUserEventDetails(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, String userEventId);

    /**
     * Retrieve inpatient med admin event details.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param medAdminEventId The med admin event id.
     * @return The details of the specified inpatient med admin event.
     */
    @WebRequest
    IWebService<MedAdminEventResponse> getInpatientMedAdminEventDetails(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, String medAdminEventId);

    /**
     * Get the inpatient schedule that corresponds to the specified dates.
     *
     * @param encounterContext The encounter context.
     * @param encounterId The encounter id of the visit
     * @param edgMnemonic The edg mnemonic of the visit
     * @param lowerBound   The beginning date of the schedule.
     * @param upperBound   The end date of the schedule.
     * @return The inpatient schedule that corresponds to the specified dates.
     */
    @WebRequest
    IWebService<ScheduleResponse> getInpatientSchedule(@Context EncounterContext encounterContext, String encounterId, String edgMnemonic, Date lowerBound, Date upperBound);
}
