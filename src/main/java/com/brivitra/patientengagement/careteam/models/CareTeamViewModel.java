/*
 * Caches care-team provider lists as LiveData, one entry per patient and one per encounter, and
 * fetches each entry from the web service only on the first request for its key.
 * getPatientCareTeam and getEncounterCareTeam put an empty MutableLiveData in the map, start the
 * fetch and return that LiveData at once. When a fetch completes, its callback wraps the providers
 * in a ProviderListManager and posts it into the same entry through postPatientResult or
 * postEncounterResult. Failures, including a null response or a null provider list, go only to the
 * caller's ErrorListener, so the LiveData gets no value. The organizations list is shared state:
 * the patient fetch sets it and getOrganizations reads it.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebServiceApi;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CareTeamViewModel extends ViewModel {
    /**
     * An entry is added before its fetch starts, so its presence means a request was already made.
     * A key whose fetch failed keeps its empty LiveData and is never fetched again. Both maps are
     * created lazily and stay null until the first request or post.
     */
    private Map<PatientContext, MutableLiveData<ProviderListManager>> patientResults;
    private Map<EncounterContext, MutableLiveData<ProviderListManager>> encounterResults;
    /**
     * Community links taken from the request of the latest successful patient fetch. The encounter
     * fetches never set it, and it stays null until a patient fetch succeeds.
     */
    private List<PEOrganizationInfo> organizations;

    /**
     * Asks for outpatient providers with two empty string arrays and two true flags, then attaches
     * the callbacks and runs the request. The cast gives the typed WebService, whose
     * getCommunityLinks the completion callback reads from the same object.
     */
    private void fetchPatientCareTeam(final Context context, final PatientContext patientContext, final ErrorListener errorListener) {
        final WebService<CareTeamWebServiceApi.OutpatientProvidersResponse> webService =
                (WebService<CareTeamWebServiceApi.OutpatientProvidersResponse>)
                        CareTeamServices.getInstance().getOutpatientProviders(patientContext,
                                new String[0], new String[0], true, true);

        webService.setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.OutpatientProvidersResponse>() {
            @Override
            public void onWebServiceComplete(CareTeamWebServiceApi.OutpatientProvidersResponse response) {
                // A successful call with no provider list counts as a failure and is reported as
                // WebUnknownError. No value is posted, so observers of this patient's LiveData
                // receive nothing.
                if (response == null || response.getProviders() == null) {
                    if (errorListener != null) {
                        errorListener.onError(new WebServiceFailedException(
                                WebServiceExceptionType.WebUnknownError));
                    }
                    return;
                }

                // The links are stored before the result is posted. postValue delivers later, so
                // an observer that calls getOrganizations on delivery already sees these links.
                organizations = webService.getCommunityLinks();
                postPatientResult(patientContext, new ProviderListManager(context, response.getProviders()));
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                if (errorListener != null) {
                    errorListener.onError(ex);
                }
            }
        });
        // Both listeners are attached before run, so the callbacks are in place when the request
        // starts.
        webService.run();
    }

    /**
     * Chooses the 2019 or the 2018 encounter providers request. Both branches handle the response
     * the same way and differ only in the response type.
     */
    private void fetchEncounterCareTeam(final Context context, final EncounterContext encounterContext, final ErrorListener errorListener) {
        // The encounter's identifier and contact id are read below, so a missing encounter is
        // rejected first with RequestParsingError and no request is sent.
        if (encounterContext.getEncounter() == null) {
            if (errorListener != null) {
                errorListener.onError(new WebServiceFailedException(
                        WebServiceExceptionType.RequestParsingError, "IPEEncounter is required."));
            }
            return;
        }

        // The 2019 request is used only when the organization is present and reports
        // TREATMENT_TEAM_2019. A null organization falls through to the 2018 request.
        if (encounterContext.getOrganization() != null && encounterContext.getOrganization().supportsFeature(SupportedFeature.TREATMENT_TEAM_2019)) {
            CareTeamServices.getInstance().getEncounterSpecificProviders2019(encounterContext,
                    encounterContext.getEncounter().getIdentifier(),
                    encounterContext.getEncounter().getContactId(), true)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.ListableProvidersResponse>() {
                        @Override
                        public void onWebServiceComplete(CareTeamWebServiceApi.ListableProvidersResponse response) {
                            if (response == null || response.getProviders() == null) {
                                if (errorListener != null) {
                                    errorListener.onError(new WebServiceFailedException(
                                            WebServiceExceptionType.WebUnknownError));
                                }
                                return;
                            }

                            postEncounterResult(encounterContext, new ProviderListManager(context, response.getProviders()));
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            if (errorListener != null) {
                                errorListener.onError(ex);
                            }
                        }
                    })
                    .run();

        } else {
            CareTeamServices.getInstance().getEncounterSpecificProviders2018(encounterContext,
                    encounterContext.getEncounter().getIdentifier(),
                    encounterContext.getEncounter().getContactId(), true)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.ListableProvidersResponse2018>() {
                        @Override
                        public void onWebServiceComplete(CareTeamWebServiceApi.ListableProvidersResponse2018 response) {
                            if (response == null || response.getProviders() == null) {
                                if (errorListener != null) {
                                    errorListener.onError(new WebServiceFailedException(
                                            WebServiceExceptionType.WebUnknownError));
                                }
                                return;
                            }

                            postEncounterResult(encounterContext, new ProviderListManager(context, response.getProviders()));
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            if (errorListener != null) {
                                errorListener.onError(ex);
                            }
                        }
                    })
                    .run();
        }
    }

    /**
     * Uses postValue, so it can be called from a callback thread. If several results are posted
     * before the main thread runs, LiveData delivers only the last one. The map and the entry are
     * created here too, in case the map was never set up.
     */
    private void postPatientResult(PatientContext context, ProviderListManager result) {
        if (patientResults == null) {
            patientResults = new HashMap<>();
        }

        if (!patientResults.containsKey(context)) {
            patientResults.put(context, new MutableLiveData<ProviderListManager>());
        }

        patientResults.get(context).postValue(result);
    }

    private void postEncounterResult(EncounterContext context, ProviderListManager result) {
        if (encounterResults == null) {
            encounterResults = new HashMap<>();
        }

        if (!encounterResults.containsKey(context)) {
            encounterResults.put(context, new MutableLiveData<ProviderListManager>());
        }

        encounterResults.get(context).postValue(result);
    }

    /**
     * For example, the first call with patient context A adds an empty LiveData for A, starts the
     * fetch and returns that LiveData. A later call with a context equal to A returns the same
     * object and sends no request, even if the first fetch failed.
     */
    public LiveData<ProviderListManager> getPatientCareTeam(Context context, PatientContext patientContext,
                                                            ErrorListener errorListener) {

        if (patientResults == null) {
            patientResults = new HashMap<>();
        }

        if (!patientResults.containsKey(patientContext)) {
            patientResults.put(patientContext, new MutableLiveData<ProviderListManager>());
            fetchPatientCareTeam(context, patientContext, errorListener);
        }

        return patientResults.get(patientContext);
    }

    /**
     * Null until a patient fetch succeeds. It reflects the most recent patient fetch, whichever
     * patient that was.
     */
    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    /**
     * Follows the same pattern as getPatientCareTeam. A context without an encounter gets an
     * immediate error and an entry that never receives a value, and later calls do not retry it.
     */
    public LiveData<ProviderListManager> getEncounterCareTeam(Context context, EncounterContext encounterContext,
                                                              ErrorListener errorListener) {

        if (encounterResults == null) {
            encounterResults = new HashMap<>();
        }

        if (!encounterResults.containsKey(encounterContext)) {
            encounterResults.put(encounterContext, new MutableLiveData<ProviderListManager>());
            fetchEncounterCareTeam(context, encounterContext, errorListener);
        }

        return encounterResults.get(encounterContext);
    }

    /**
     * Receives both request failures and the empty-response errors created in this class. Callers
     * may pass null, and every use here checks for it.
     */
    public interface ErrorListener {
        void onError(WebServiceFailedException ex);
    }
}
