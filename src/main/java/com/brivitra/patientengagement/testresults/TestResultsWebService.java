/*
 * Declares the three test-result requests. Each method returns a configured IWebService that
 * yields a TestResultListResponse, and TestResultsWebServiceProvider supplies the default
 * implementation.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

/**
 * Calls to the web service used to fetch test result data.
 */
public interface TestResultsWebService {
    /**
     * Full result list for a patient. The trackers carry incremental-loading state forward, and
     * the two flags go along as request parameters.
     */
    @WebRequest
    IWebService<TestResultListResponse> loadTestResults(@Context PatientContext patientContext, IncrementalLoadingTracker[] incrementalLoadingTrackers, boolean showExternal, boolean loadCachedH2GData);

    /**
     * Bare test list for a patient, with no trackers or flags.
     */
    @WebRequest
    IWebService<TestResultListResponse> loadTestList(@Context PatientContext patientContext);

    /**
     * Encounter variant of loadTestResults that also sends the encounter identifiers.
     */
    @WebRequest
    IWebService<TestResultListResponse> loadEncounterTestResults(@Context EncounterContext encounterContext, IncrementalLoadingTracker[] incrementalLoadingTrackers, boolean showExternal, String nowEncounterCsn, String nowEncounterUci, boolean loadCachedH2GData);
}
