/*
 * Holds one LiveData of an education chapter and fills it with a single web-service request, made
 * the first time either getter is called. The patient path asks the provider by key and patient
 * context. The encounter path also passes the encounter's identifier and UCI. Both paths post the
 * response chapter into the same LiveData and pass failures to the optional error listener, so
 * callers observe the returned LiveData for content and set the listener to learn of errors.
 */
package com.brivitra.patientengagement.education.book;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationProvider;
import com.brivitra.patientengagement.education.model.EducationChapter;
import com.brivitra.patientengagement.education.model.EducationChapterResponse;

/**
 * ViewModel caching Education chapter content.
 */
public class EducationContentViewModel extends ViewModel {

    /**
     * A generic listener for Education Content API call error events.
     */
    interface ErrorListener {
        /**
         * Called from the web service's error callback with its exception; no retry follows.
         */
        public void onError(WebServiceFailedException wex);
    }

    private MutableLiveData<EducationChapter> content;
    /**
     * Read when a failure arrives, not when the request starts, so a listener set after the getter
     * call still receives later errors; while it is null, errors are dropped.
     */
    private ErrorListener errorListener;

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Only the first getter call on this ViewModel starts a load. A later call, even with another
     * key or through getEncounterContent, returns the existing LiveData without reloading.
     */
    MutableLiveData<EducationChapter> getPatientContent(final String keyID, PatientContext patientContext) {
        if(content == null) {
            content = new MutableLiveData<>();
            loadPatientContent(keyID, patientContext);
        }
        return content;
    }

    MutableLiveData<EducationChapter> getEncounterContent(final String keyID, EncounterContext encounterContext) {
        if(content == null) {
            content = new MutableLiveData<>();
            loadEncounterContent(keyID, encounterContext);
        }
        return content;
    }

    private void loadPatientContent(final String keyID, PatientContext patientContext) {
        EducationProvider.getInstance().getEducationTitleForPatient(keyID, patientContext)
                .setCompleteListener(new OnWebServiceCompleteListener<EducationChapterResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationChapterResponse result) {
                        // postValue lets the callback run on any thread; observers receive the
                        // chapter on the main thread.
                        content.postValue(result.getChapter());
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (errorListener != null) {
                            errorListener.onError(e);
                        }
                    }
                })
                .run();
    }

    private void loadEncounterContent(final String keyID, EncounterContext encounterContext) {
        final IPEEncounter encounter = encounterContext.getEncounter();
        // With no encounter, no request is made and the LiveData gets no value, and no error is
        // reported. Since content is already non-null, later getter calls do not try again.
        if (encounter == null) {
            return;
        }

        EducationProvider.getInstance().getEducationTitle(keyID, encounterContext, encounter.getIdentifier(), encounter.getUci())
                .setCompleteListener(new OnWebServiceCompleteListener<EducationChapterResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationChapterResponse result) {
                        content.postValue(result.getChapter());
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (errorListener != null) {
                            errorListener.onError(e);
                        }
                    }
                })
                .run();
    }

}
