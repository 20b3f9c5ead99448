/*
 * Holds one earlier screening answer from PatientCovidStatus.previousScreeningSubmissions, filled
 * by Gson. The answer date is parsed when read, and a missing non-scored status is replaced by
 * ScreenedError.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Defines the PreviousScreeningSubmission model
 */
public class PreviousScreeningSubmission implements Serializable
{
    /**
     * Raw string from the server; getAnswerDate parses it through DateUtil on each call.
     */
    @SerializedName("AnswerDateISO")
    private String answerDateIso;
    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;
    @SerializedName("AnswerID")
    private String answerId;
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;

    public Date getAnswerDate() {
        return DateUtil.parseDate(answerDateIso);
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus()
    {
        // Defaults to ScreenedError when the key is absent, the same fallback PatientCovidStatus
        // uses, so callers never see null here.
        if (nonScoredScreeningStatus == null) {
            return CovidQuestionnaireScreenStatusNoScore.ScreenedError;
        }
        return nonScoredScreeningStatus;
    }

    public String getScreeningEpicHttp() {
        return screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return screeningStatus;
    }
}
