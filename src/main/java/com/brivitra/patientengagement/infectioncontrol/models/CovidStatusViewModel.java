/*
 * Loads the patient's covid status through PatientCovidStatus.fetchPatientCovidStatus and
 * publishes it in a LiveData held by the view model. getCovidStatus creates that LiveData and
 * starts the first load, so it has to run before refreshCovidStatus or setCovidStatus, which both
 * write into it. Each load ends by posting either the fetched status, with its organization list
 * attached, or null on error.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Used for obtaining the patient's covid status
 */
public class CovidStatusViewModel extends ViewModel {

    private MutableLiveData<PatientCovidStatus> covidStatus;

    private void loadCovidStatus(PatientContext pContext) {
        final WebService<PatientCovidStatus> webService = PatientCovidStatus.fetchPatientCovidStatus(pContext);

        webService.setCompleteListener(new OnWebServiceCompleteListener<PatientCovidStatus>() {
            @Override
            public void onWebServiceComplete(PatientCovidStatus patientCovidStatus) {
                // The organization list has no JSON key of its own, so it is copied from the web
                // service's community links before the status is published.
                patientCovidStatus.setOrganizationInfoList(webService.getCommunityLinks());
                covidStatus.postValue(patientCovidStatus);
            }
        });

        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException pException) {
                // Posts null instead of keeping the last value, so observers must treat null as a
                // failed load.
                covidStatus.postValue(null);
            }
        });
        webService.run();
    }

    public LiveData<PatientCovidStatus> getCovidStatus(PatientContext pContext) {

        // Only the first call loads; later calls return the same LiveData and ignore their
        // pContext, so reloading goes through refreshCovidStatus.
        if (covidStatus == null) {
            covidStatus = new MutableLiveData<>();

            loadCovidStatus(pContext);

        }
        return covidStatus;
    }

    public void refreshCovidStatus(PatientContext pContext) {
        loadCovidStatus(pContext);
    }

    public void setCovidStatus(PatientCovidStatus patientCovidStatus)
    {
        this.covidStatus.postValue(patientCovidStatus);
    }

}
