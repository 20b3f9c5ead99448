/*
 * Declares the care team requests as methods that each return an unsent IWebService, together with
 * the JSON response holders they parse into. Each method takes the session context first. The
 * implementation uses that context for the server URL, the headers and the response parsing. Gson
 * fills the response fields from the named JSON keys.
 */
package com.brivitra.patientengagement.careteam;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface CareTeamWebServiceApi {
    /**
     * The two bio-details methods share their parameters and response type and differ only in the
     * endpoint version they target.
     */
    @WebRequest
    IWebService<ProviderBioDetailsResponse> getProviderBioDetails2019(@Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI, String providerID);

    @WebRequest
    IWebService<ProviderBioDetailsResponse> getProviderBioDetails2018(@Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI, String providerID);

    /**
     * The status is the only nullable parameter here. The provider id is always put into the
     * request.
     */
    @WebRequest
    IWebService<SuccessResponse> updateProviderCareTeamStatus(@Context PatientContext patientContext, String ProviderID, @Nullable ProviderCareTeamStatus providerCareTeamStatus);

    /**
     * Both arrays may be null. Parameter names may differ from the implementation's, since an
     * override binds by position.
     */
    @WebRequest
    IWebService<OutpatientProvidersResponse> getOutpatientProviders(@Context PatientContext patientContext, @Nullable String[] sources, @Nullable String[] acceptableActionTypes, boolean showExternal, boolean isPrimaryAcceptablePcpStandalone);

    /**
     * The encounter provider lists come in two versions with distinct item models, so each version
     * has its own response class.
     */
    @WebRequest
    IWebService<ListableProvidersResponse2018> getEncounterSpecificProviders2018(@Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI, boolean shouldGetRTLSProviders);

    @WebRequest
    IWebService<ListableProvidersResponse> getEncounterSpecificProviders2019(@Context EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI, boolean shouldGetRTLSProviders);

    /**
     * Maps the JSON key Provider. If the key is absent, Gson leaves the field null and getProvider
     * returns null.
     */
    class ProviderBioDetailsResponse {
        @com.google.gson.annotations.SerializedName("Provider")
        private EncounterSpecificProviderBioDetails provider;

        public EncounterSpecificProviderBioDetails getProvider() {
            return provider;
        }
    }

    /**
     * Array read from the JSON Providers key, holding the 2018 item model. It is null, not empty,
     * when the key is missing.
     */
    class ListableProvidersResponse2018 {
        @com.google.gson.annotations.SerializedName("Providers")
        private EncounterSpecificListableProvider2018[] providers;

        public EncounterSpecificListableProvider2018[] getProviders() {
            return providers;
        }
    }

    class ListableProvidersResponse {
        @com.google.gson.annotations.SerializedName("Providers")
        private EncounterSpecificListableProvider[] providers;

        public EncounterSpecificListableProvider[] getProviders() {
            return providers;
        }
    }

    /**
     * Outpatient providers from the Providers key. The array is null, not empty, when the key is
     * missing.
     */
    class OutpatientProvidersResponse {
        @com.google.gson.annotations.SerializedName("Providers")
        private OutpatientProvider[] providers;

        public OutpatientProvider[] getProviders() {
            return providers;
        }
    }

    /**
     * Holds the JSON Success flag. A missing key leaves it false.
     */
    class SuccessResponse {
        @com.google.gson.annotations.SerializedName("Success")
        private boolean success;
    }
}
