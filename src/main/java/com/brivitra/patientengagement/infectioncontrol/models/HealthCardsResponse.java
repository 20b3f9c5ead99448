package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The class holds data for available health cards as a JSON-wrapped string.
 */
public class HealthCardsResponse implements Serializable
{
    /**
     * The cards arrive as one JSON string and are returned as is, without parsing.
     */
    @SerializedName("JsonWrappedHealthCards")
    private String jsonWrappedHealthCards;

    /**
     * Get health cards for vaccine id and/or test results.
     * @param pContext - The PatientContext to be fetched
     * @param includeVaccines - Flag for including vaccine health cards
     * @param vaccineHealthCardId - The vaccine health card id to be included in return results
     * @param includeTestResults - Flag for including test result health cards
     * @param testResultHealthCard - The test result health card id to be included in return results
     */
    public static WebService<HealthCardsResponse> fetchHealthCards(PatientContext pContext,
                                                                  boolean includeVaccines,
                                                                  String vaccineHealthCardId,
                                                                  boolean includeTestResults,
                                                                  String testResultHealthCard)
    {
        // Either flag may be false; the matching id is then passed through unchanged. The raw cast
        // returns the provider's result as this type.
        return (WebService) InfectionControlWebServiceProvider.getInstance()
                .getWalletExport(pContext, includeVaccines, vaccineHealthCardId,
                        includeTestResults, testResultHealthCard);
    }

    public String getJsonWrappedHealthCards()
    {
        return jsonWrappedHealthCards;
    }
}
