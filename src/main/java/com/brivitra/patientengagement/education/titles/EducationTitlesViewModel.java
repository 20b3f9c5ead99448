package com.brivitra.patientengagement.education.titles;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationProvider;
import com.brivitra.patientengagement.education.model.EducationTitleList;
import com.brivitra.patientengagement.education.model.EducationTitleResponse;

import java.util.HashMap;
import java.util.Map;

public class EducationTitlesViewModel extends ViewModel {
    public interface ErrorCallback {
        void onFailure(WebServiceFailedException e);
    }

    /**
     * One LiveData per context, created on first request and reused afterwards, so a second
     * observer gets the same instance and does not start another fetch.
     */
    private Map<PatientContext, MutableLiveData<EducationTitleList>> patientLiveDataCache = new HashMap<>();
    private Map<EncounterContext, MutableLiveData<EducationTitleList>> encounterLiveDataCache = new HashMap<>();
    /**
     * Only one callback is held; a later setErrorCallback replaces the earlier one, and failures
     * that arrive while it is null are dropped.
     */
    private ErrorCallback errorCallback;

    /**
     *  Load the encounter titles from the fetchEncounterTitles response on the given EducationProvider.
     *  The LiveData will be updated in onWebServiceComplete, or the ErrorCallback will be called in onWebServiceError.
     */
    private void loadEncounterTitles(final EncounterContext encounterContext) {
        IPEEncounter encounter = encounterContext.getEncounter();
        // Without an encounter there are no identifiers to send, so no request is made and the
        // cached LiveData is never given a value.
        if (encounter == null) {
            return;
        }
        EducationProvider.getInstance()
                .getEducationTopicsForEncounter(encounterContext, encounter.getIdentifier(), encounter.getContactId())
                .onComplete(new OnWebServiceCompleteListener<EducationTitleResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationTitleResponse response) {
                        // The LiveData is looked up again when the response arrives rather than
                        // captured when the load starts. If no entry exists for this context, the
                        // callback is told about a failure with a null exception.
                        MutableLiveData<EducationTitleList> liveData = encounterLiveDataCache.get(encounterContext);
                        if (liveData == null) {
                            if (errorCallback != null) {
                                // Receivers of onFailure must accept a null exception, because
                                // this path has no WebServiceFailedException to pass.
                                errorCallback.onFailure(null);
                            }
                        } else {
                            liveData.postValue(response.getTitleList());
                        }
                    }
                })
                .onError(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (errorCallback != null) {
                            errorCallback.onFailure(e);
                        }
                    }
                })
                .run();
    }

    /**
     *  Load the patient titles from the fetchPatientTitles response on the given EducationProvider.
     *  The LiveData will be updated in onWebServiceComplete, or the ErrorCallback will be called in onWebServiceError.
     */
    private void loadPatientTitles(final PatientContext patientContext) {
        // The first argument is always an empty string here; only the patient context varies
        // between requests.
        EducationProvider.getInstance()
                .getEducationTopic("", patientContext)
                .onComplete(new OnWebServiceCompleteListener<EducationTitleResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationTitleResponse response) {
                        // The cache is looked up again when the response arrives, the same as in
                        // the encounter load; a missing entry is reported as a failure with a null
                        // exception.
                        MutableLiveData<EducationTitleList> liveData = patientLiveDataCache.get(patientContext);
                        if (liveData == null) {
                            if (errorCallback != null) {
                                errorCallback.onFailure(null);
                            }
                        } else {
                            liveData.postValue(response.getTitleList());
                        }
                    }
                })
                .onError(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (errorCallback != null) {
                            errorCallback.onFailure(e);
                        }
                    }
                })
                .run();
    }

    /**
     *  Gets the encounter title LiveData, starting a load the first time it is requested.
     *  @param encounterContext The encounter context of the current activity to retrieve titles from.
     */
    public LiveData<EducationTitleList> getEncounterTitles(EncounterContext encounterContext) {
        // The context is the map key, so whether a cached entry is reused depends on how
        // EncounterContext defines equals and hashCode.
        MutableLiveData<EducationTitleList> liveData = encounterLiveDataCache.get(encounterContext);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            // The LiveData is stored before the load starts, so the completion callback finds it
            // in the cache. Because the entry is not removed after an error, a failed context is
            // not fetched again by later calls.
            encounterLiveDataCache.put(encounterContext, liveData);
            loadEncounterTitles(encounterContext);
        }
        return liveData;
    }

    /**
     *  Gets the patient title LiveData, starting a load the first time it is requested.
     *  @param patientContext The patient context of the current activity to retrieve titles from.
     */
    public LiveData<EducationTitleList> getPatientTitles(PatientContext patientContext) {
        // Lookup depends on how PatientContext defines equals and hashCode. The same cache-first
        // rule applies: one load per distinct context for the life of this ViewModel.
        MutableLiveData<EducationTitleList> liveData = patientLiveDataCache.get(patientContext);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            // The entry must be in the cache before loading, because onWebServiceComplete reads
            // this map to find where the result goes.
            patientLiveDataCache.put(patientContext, liveData);
            loadPatientTitles(patientContext);
        }
        return liveData;
    }

    /**
     * @param errorCallback The given callback to be called when the load fails.
     */
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }
}
