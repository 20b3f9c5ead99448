package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidBarcodes;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoContainer;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionLink;
import com.brivitra.patientengagement.infectioncontrol.models.ReconCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfResponse;

import java.util.List;

/**
 * Definition for the web service calls for the Infection Control feature
 */
public interface InfectionControlWebService {

    /**
     * Gets the CovidStatus object for the user
     *
     * @param context                             - PatientContext object for the current patient
     * @param recentVaccinationExternalIDTypeName - String sent as the Platform parameter
     * @param loadData                            - Boolean indicating whether external data should be loaded
     * @return IWebService<PatientCovidStatus> - WebService with the PatientCovidStatus object representing the covid status for the patient
     */
    @WebRequest
    IWebService<PatientCovidStatus> getCovidStatus(@Context PatientContext context, String recentVaccinationExternalIDTypeName, boolean loadData);

    /**
     * Gets the CovidBarcodes object for the user
     *
     * @param context                             - PatientContext object for the current patient
     * @param generateBarcodesForAllImmunizations - Boolean indicating whether barcodes should be generated
     * @param vaccinationIsExternal               - Boolean indicating whether the vaccination being requested is external
     * @param vaccinationOrganizationId           - String ID of the organization the vaccination is from
     * @param testResultsAreExternal              - Boolean indicating whether the test results being requested are external
     * @param testResultsOrganizationId           - String ID of the organization the test results are from
     * @return IWebService<CovidBarcodes> - WebService with the CovidBarcodes object for the patient
     */
    @WebRequest
    IWebService<CovidBarcodes> getCovidBarcode(@Context PatientContext context, boolean generateBarcodesForAllImmunizations, boolean vaccinationIsExternal, String vaccinationOrganizationId, boolean testResultsAreExternal, String testResultsOrganizationId);

    /**
     * Gets the VaccinePdfResponse object for the current user
     *
     * @param context                   - PatientContext object for the current patient
     * @param vaccineIsExternal         - Boolean indicating whether the vaccination being requested is external
     * @param vaccinationOrganizationId - String ID of the organization the vaccination is from
     * @return IWebService<VaccinePdfResponse> - WebService with VaccinePdfResponse object containing information representing the pdf for the patient
     */
    @WebRequest
    IWebService<VaccinePdfResponse> getCovidPdf(@Context PatientContext context, boolean vaccineIsExternal, String vaccinationOrganizationId);

    /**
     * Updates the per-user setting for whether Covid info is accessible from quick access
     *
     * @param context - PatientContext object for the current patient
     * @param hide    - Boolean indicating to hide/show Covid info in quick access
     * @return IWebService<Void> - WebService without a response object
     */
    @WebRequest
    IWebService<Void> updateDisplayOptions(@Context PatientContext context, boolean hide);

    /**
     * Gets the HealthCardsResponse object representing the covid status for the user for passing into the wallet
     *
     * @param context                   - PatientContext object for the current patient
     * @param vaccinationIsExternal     - Boolean indicating whether the vaccination being requested is external
     * @param vaccinationOrganizationId - String ID of the organization the vaccination is from
     * @param testResultsAreExternal    - Boolean indicating whether the test results being requested are external
     * @param testResultsOrganizationId - String ID of the organization the test results are from
     * @return IWebService<HealthCardsResponse> - WebService with the HealthCardsResponse object representing the covid status for the user
     */
    @WebRequest
    IWebService<HealthCardsResponse> getWalletExport(@Context PatientContext context, boolean vaccinationIsExternal, String vaccinationOrganizationId, boolean testResultsAreExternal, String testResultsOrganizationId);

    /**
     * Queries the immunization registry for the patient
     *
     * @param context            - PatientContext object for the current patient
     * @param dismissQueryBanner - Boolean indicating whether the query banner should be dismissed
     * @return IWebService<QueryInfoContainer> - WebService with the QueryInfoContainer object for the query
     */
    @WebRequest
    IWebService<QueryInfoContainer> queryImmunizationRegistry(@Context PatientContext context, boolean dismissQueryBanner);

    /**
     * Reconciles a covid vaccination for the patient
     *
     * @param context                       - PatientContext object for the current patient
     * @param vaccinationIsExternal         - Boolean indicating whether the vaccination being requested is external
     * @param vaccinationOrganizationId     - String ID of the organization the vaccination is from
     * @param reconActionLink               - The vaccine being reconciled.
     * @param reconciledImmunizationFromFeedback - Boolean indicating whether the covid status should be reloaded.
     * @param oldAdministeredImmunizations  - A list of the previously administered vaccines.
     * @return IWebService<ReconCovidStatus> - WebService with the ReconCovidStatus object for the reconciliation
     */
    @WebRequest
    IWebService<ReconCovidStatus> reconcileVaccination(@Context PatientContext context, boolean vaccinationIsExternal, String vaccinationOrganizationId, ReconActionLink reconActionLink, boolean reconciledImmunizationFromFeedback, List<AdministeredVaccine> oldAdministeredImmunizations);

}
